/*
 * Reads, lists, creates, clones, renames and deletes portals with jOOQ. Access is limited by
 * scope: every list and count starts from DaoUtils.getScopeListSameOrBelowCondition on the scope
 * column. Paged reads go through fetchPage, which takes a ready condition and order and returns
 * the page together with the total count; getList builds that condition from the query, and
 * sortOrder turns the optional sort into an order. Creation goes through insert, which takes a
 * DSLContext so that createClone can run it and PortalCloning in the same transaction.
 */
package org.cyberix.portal.database.impl.jooq;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.portal.PortalQuery;
import org.cyberix.portal.core.portal.PortalSortField;
import org.cyberix.portal.core.queries.FetchPage;
import org.cyberix.portal.core.queries.FetchResult;
import org.cyberix.portal.core.queries.Sort;
import org.cyberix.portal.database.dao.PortalsDao;
import org.cyberix.portal.database.exceptions.EntityNotFoundException;
import org.cyberix.portal.database.impl.jooq.generated.tables.Portals;
import org.cyberix.portal.database.impl.jooq.generated.tables.TariffLinks;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.PortalsRecord;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.OrderField;
import org.jooq.TableField;
import org.jooq.impl.DSL;

/**
 * Data access for portals. Lists are ordered by name unless a sort is given.
 */
public class PortalsDaoImpl implements PortalsDao {

    private static final Portals PORTALS = Portals.PORTALS;
    private static final TariffLinks TARIFF_LINKS = TariffLinks.TARIFF_LINKS;

    private final DSLContext context;

    public PortalsDaoImpl(DSLContext context) {
        this.context = context;
    }

    @Override
    @NotNull
    public Portal get(int id) {
        // A missing id throws EntityNotFoundException, while findByName below returns null for a
        // missing name.
        return context
                .selectFrom(PORTALS)
                .where(PORTALS.ID.eq(id))
                .fetchOptional()
                .map(PortalsDaoImpl::portalFromRecord)
                .orElseThrow(() -> new EntityNotFoundException("Portal not found by id: " + id));
    }

    @Override
    @Nullable
    public Portal findByName(String name) {
        // jOOQ's fetchOptional throws when more than one row matches the name.
        return context
                .selectFrom(PORTALS)
                .where(PORTALS.NAME.eq(name))
                .fetchOptional()
                .map(PortalsDaoImpl::portalFromRecord)
                .orElse(null);
    }

    @Override
    @NotNull
    public List<Portal> getAll(List<AccessScope> scopes) {
        return context
                .selectFrom(PORTALS)
                .where(DaoUtils.getScopeListSameOrBelowCondition(scopes, PORTALS.SCOPE))
                .orderBy(PORTALS.NAME)
                .fetch(PortalsDaoImpl::portalFromRecord);
    }

    @Override
    public int count(List<AccessScope> scopes) {
        // Uses the same scope condition as getAll, so the count equals the size of that list.
        return context.fetchCount(PORTALS, DaoUtils.getScopeListSameOrBelowCondition(scopes, PORTALS.SCOPE));
    }

    @Override
    @NotNull
    public List<String> getNames(List<Integer> ids) {
        // Names come back sorted by name, not in the order of the ids; an id with no portal adds
        // nothing.
        return context
                .select(PORTALS.NAME)
                .from(PORTALS)
                .where(PORTALS.ID.in(ids))
                .orderBy(PORTALS.NAME)
                .fetch(PORTALS.NAME);
    }

    @Override
    @NotNull
    public FetchResult<Portal> getList(FetchPage page, PortalQuery query, @Nullable Sort<PortalSortField> sort) {
        // Conditions are collected and joined with AND; the scope condition is always added first,
        // so the combined condition is never empty.
        List<Condition> conditions = new ArrayList<>();
        conditions.add(DaoUtils.getScopeListSameOrBelowCondition(query.getScopes(), PORTALS.SCOPE));
        // A search string matches as a case-insensitive substring of the name, e.g. "lab" matches
        // "Main Lab"; null and empty strings add no filter.
        if (StringUtils.isNotEmpty(query.getSearchString())) {
            conditions.add(PORTALS.NAME.containsIgnoreCase(query.getSearchString()));
        }
        if (StringUtils.isNotEmpty(query.getNameRegexp())) {
            // The pattern is handed to the database as a regular expression; null or empty adds no
            // filter.
            conditions.add(PORTALS.NAME.likeRegex(query.getNameRegexp()));
        }
        // An empty exclusion list adds no NOT IN filter.
        if (!query.getExcludedNames().isEmpty()) {
            conditions.add(PORTALS.NAME.notIn(query.getExcludedNames()));
        }
        return fetchPage(DSL.and(conditions), page, sortOrder(sort));
    }

    @Override
    @NotNull
    public FetchResult<Portal> getAllWithoutTariffs(List<AccessScope> scopes, int rowLimit) {
        // The NOT EXISTS subquery is correlated through PORTALS.ID, so a portal passes only if no
        // tariff link row points at it.
        Condition condition = DaoUtils.getScopeListSameOrBelowCondition(scopes, PORTALS.SCOPE)
                .andNotExists(DSL.selectOne().from(TARIFF_LINKS).where(TARIFF_LINKS.PORTAL_ID.eq(PORTALS.ID)));
        // The result is always the first rowLimit portals by name, but its count covers every
        // match, e.g. 250 matches with rowLimit 100 give 100 portals and a count of 250.
        return fetchPage(condition, FetchPage.withOffset(0, rowLimit), PORTALS.NAME.asc());
    }

    @Override
    @NotNull
    public Portal createEmpty(String name, AccessScope scope) {
        // A single insert runs on the shared context without a transaction.
        return insert(context, name, scope);
    }

    @Override
    @NotNull
    public Portal createClone(int srcPortalId, String name, AccessScope scope) {
        // The new portal and its copied rows are stored together or not at all.
        return context.transactionResult(configuration -> {
            DSLContext txContext = DSL.using(configuration);
            Portal portal = insert(txContext, name, scope);
            new PortalCloning(txContext, srcPortalId, portal.getId()).execute();
            return portal;
        });
    }

    @Override
    public void edit(Portal portal) {
        // Only name and scope are written; the id selects the row.
        int updated = context
                .update(PORTALS)
                .set(PORTALS.NAME, portal.getName())
                .set(PORTALS.SCOPE, portal.getScope().value())
                .where(PORTALS.ID.eq(portal.getId()))
                .execute();
        // updated is 0 when no portal has the id.
        DaoUtils.assertNotZero(updated, portal.getId());
    }

    @Override
    public boolean delete(int id) {
        // The rows of the portal in other tables go with it by their foreign keys.
        return context
                .deleteFrom(PORTALS)
                .where(PORTALS.ID.eq(id))
                .execute() > 0;
    }

    /**
     * The count uses the condition alone, without the limit, so it is the total across all pages
     * while the list holds only the rows from offset to offset plus size.
     */
    private FetchResult<Portal> fetchPage(Condition condition, FetchPage page, OrderField<?> order) {
        // The count and the page are read in one transaction, so the total belongs to the page.
        return context.transactionResult(configuration -> {
            DSLContext txContext = DSL.using(configuration);
            int count = txContext.fetchCount(PORTALS, condition);
            List<Portal> portals = txContext
                    .selectFrom(PORTALS)
                    .where(condition)
                    .orderBy(order)
                    .limit(page.getOffset(), page.getSize())
                    .fetch(PortalsDaoImpl::portalFromRecord);
            return new FetchResult<>(portals, count);
        });
    }

    private static OrderField<?> sortOrder(@Nullable Sort<PortalSortField> sort) {
        if (sort == null) {
            return PORTALS.NAME.asc();
        }
        // Only SCOPE selects the scope column; every other sort field falls back to the name, e.g.
        // SCOPE descending orders by scope desc and a null sort by name asc.
        TableField<PortalsRecord, String> field = sort.getField() == PortalSortField.SCOPE ? PORTALS.SCOPE : PORTALS.NAME;
        return sort.isAscending() ? field.asc() : field.desc();
    }

    private static Portal insert(DSLContext context, String name, AccessScope scope) {
        // returning fetches the generated id; the Portal is then built from the arguments rather
        // than read back.
        int id = context
                .insertInto(PORTALS, PORTALS.NAME, PORTALS.SCOPE)
                .values(name, scope.value())
                .returning(PORTALS.ID)
                .fetchOne()
                .getId();
        return new Portal(id, name, scope);
    }

    private static Portal portalFromRecord(PortalsRecord record) {
        // The scope string is wrapped back into AccessScope, the reverse of the scope.value() used
        // on writes.
        return new Portal(record.getId(), record.getName(), new AccessScope(record.getScope()));
    }
}
