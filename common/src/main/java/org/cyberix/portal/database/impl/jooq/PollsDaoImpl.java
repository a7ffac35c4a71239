/*
 * Stores polls and their portal links in SQL tables through jOOQ. Poll rows become domain objects
 * in pollFromRecord, which decodes the questions from JSON. save writes a poll back with an
 * upsert, after checking in the same transaction that no other poll holds its (name, scope,
 * language) key. findAll turns a PollFilter into one WHERE condition and one sort column, and runs
 * the count and the page query in one transaction. saveLinks replaces a portal's links as a whole,
 * and getLinks reads them back joined with their polls.
 */
package org.cyberix.portal.database.impl.jooq;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.PollData;
import org.cyberix.portal.core.PollLink;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.poll.Poll;
import org.cyberix.portal.core.poll.PollFilter;
import org.cyberix.portal.core.poll.PollKey;
import org.cyberix.portal.core.poll.Question;
import org.cyberix.portal.core.queries.FetchPage;
import org.cyberix.portal.core.queries.FetchResult;
import org.cyberix.portal.database.dao.PollsDao;
import org.cyberix.portal.database.exceptions.EntityAlreadyExistsException;
import org.cyberix.portal.database.exceptions.EntityNotFoundException;
import org.cyberix.portal.database.impl.jooq.generated.tables.PollLinks;
import org.cyberix.portal.database.impl.jooq.generated.tables.Polls;
import org.cyberix.portal.database.impl.jooq.generated.tables.Portals;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.PollLinksRecord;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.PollsRecord;
import org.cyberix.portal.database.json.PollJsonUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.OrderField;
import org.jooq.Record2;
import org.jooq.Result;
import org.jooq.TableField;
import org.jooq.impl.DSL;

public class PollsDaoImpl implements PollsDao {

    private static final Polls POLLS = Polls.POLLS;
    private static final PollLinks POLL_LINKS = PollLinks.POLL_LINKS;
    private static final Portals PORTALS = Portals.PORTALS;

    /**
     * Maps each sortable filter field to its column. filterOrder uses the id column for any field
     * not in this map, including a null field.
     */
    private static final Map<PollFilter.SortField, TableField<PollsRecord, ?>> SORT_MATCHING = new HashMap<>();

    static {
        SORT_MATCHING.put(PollFilter.SortField.NAME, POLLS.NAME);
        SORT_MATCHING.put(PollFilter.SortField.SCOPE, POLLS.SCOPE);
        SORT_MATCHING.put(PollFilter.SortField.LANGUAGE, POLLS.LANG);
        SORT_MATCHING.put(PollFilter.SortField.UPDATED, POLLS.UPDATED);
    }

    /**
     * Shared jOOQ context. Methods that issue several statements open a transaction on it and run
     * them on a context bound to that transaction.
     */
    private final DSLContext context;

    public PollsDaoImpl(DSLContext context) {
        this.context = context;
    }

    @Override
    @NotNull
    public Poll get(int id) {
        // Delegates to the private overload so the same lookup can also run on a transaction
        // context. Throws PollNotFoundException when no row has this id.
        return get(id, context);
    }

    @Override
    @NotNull
    public List<Poll> getAll(@NotNull Collection<Integer> ids) {
        // One IN query for all ids. Rows come back in database order, not in the order of ids.
        List<Poll> polls = context
                .selectFrom(POLLS)
                .where(POLLS.ID.in(ids))
                .fetch()
                .map(this::pollFromRecord);

        // Every requested id that was not found is reported at once. Example: ids [1, 2, 5] with
        // rows only for 1 and 2 leave [5], so the exception names 5. removeAll drops every copy of
        // a found id, so a repeated requested id is not reported as missing.
        List<Integer> foundIds = polls.stream().map(it -> it.getId()).collect(Collectors.toList());
        ArrayList<Integer> missingIds = new ArrayList<>(ids);
        missingIds.removeAll(foundIds);
        if (!missingIds.isEmpty()) {
            throw new PollNotFoundException(missingIds);
        }
        return polls;
    }

    @Override
    @NotNull
    public Optional<Poll> find(int id) {
        // Empty when no row matches. Unlike get, this never throws for a missing id.
        return find(idCondition(id), context);
    }

    @Override
    @NotNull
    public FetchResult<Poll> findAll(@NotNull PollFilter filter) {
        return context.transactionResult(configuration -> {
            DSLContext txContext = DSL.using(configuration);
            Condition condition = filterCondition(filter);

            // Total of all rows matching the filter, ignoring pagination. It is returned with the
            // page so callers can work out the page count.
            Integer count = txContext
                .selectCount()
                .from(POLLS)
                .where(condition)
                .fetchOne()
                .value1();

            // A filter without pagination fetches every matching row through FetchPage.all().
            FetchPage pagination = Optional.ofNullable(filter.getPagination())
                    .orElse(FetchPage.all());

            // Uses the same condition as the count, sorted by one column (see filterOrder) and
            // then cut to the page's offset and size.
            List<Poll> polls = txContext
                    .selectFrom(POLLS)
                    .where(condition)
                    .orderBy(filterOrder(filter))
                    .limit(pagination.getOffset(), pagination.getSize())
                    .fetch()
                    .map(this::pollFromRecord);

            return new FetchResult<>(polls, count);
        });
    }

    @Override
    public int save(@NotNull Poll poll) {
        // A null id marks a poll that has never been stored. Any id that is given must be
        // positive.
        boolean isNew = Objects.isNull(poll.getId());

        DaoUtils.check(isNew || poll.getId() > 0, "Poll id must be greater than 0");

        return context.transactionResult(configuration -> {
            DSLContext txContext = DSL.using(configuration);

            // Looks up the row that holds this poll's key. It runs inside the transaction, so the
            // check and the write share it.
            Optional<Poll> existingPoll = find(keyCondition(PollKey.of(poll)), txContext);

            // A new poll may not reuse a key that is already taken. An existing poll may keep its
            // own key but may not take one held by a different row. Example: updating poll 7 to a
            // name, scope and language already stored under poll 9 fails.
            if (existingPoll.isPresent()) {
                if (isNew) {
                    throw new PollAlreadyExistsException(poll.getName(), poll.getScope(), poll.getLanguage().getTag());
                } else if (!poll.getId().equals(existingPoll.get().getId())) {
                    throw new IllegalStateException("Modification of the poll key (name, scope, language) not allowed");
                }
            }

            // A new poll's record carries no id. An existing poll's record carries its id, so the
            // upsert updates that row.
            PollsRecord pollsRecord = new PollsRecord()
                    .setQuestions(PollJsonUtils.questionsToJson(poll.getQuestions()))
                    .setName(poll.getName())
                    .setScope(poll.getScope().value())
                    .setLang(poll.getLanguage().getTag())
                    .setGreeting(StringUtils.defaultString(poll.getGreeting()))
                    .setUpdated(Timestamp.from(Instant.now()));

            if (!isNew) {
                pollsRecord.setId(poll.getId());
            }

            // Inserts the record, or on a duplicate key updates the row with the same values. The
            // updated timestamp is set to now on both paths. RETURNING asks for the id so that a
            // newly generated one can be handed back.
            Result<PollsRecord> result = txContext
                    .insertInto(POLLS)
                    .set(pollsRecord)
                    .onDuplicateKeyUpdate()
                    .set(pollsRecord)
                    .returning(POLLS.ID)
                    .fetch();

            // When the database returns no row, the caller's own id is returned instead.
            if (result.size() > 0) {
                return result.get(0).getId();
            } else {
                return poll.getId();
            }
        });
    }

    @Override
    public void delete(int id) {
        // Throws PollNotFoundException when no row had this id, so deleting the same id twice
        // fails the second time.
        int affected = context
            .deleteFrom(POLLS)
            .where(idCondition(id))
            .execute();

        if (affected == 0)
            throw new PollNotFoundException(id);
    }

    @Override
    public void saveLinks(@NotNull Portal portal, @Nullable List<PollLink> links) {
        // Deletes all of the portal's existing links and then inserts the new list, both in one
        // transaction, so an exception during the insert rolls back the delete.
        context.transaction(configuration -> {
            DSLContext txContext = DSL.using(configuration);

            txContext
                .deleteFrom(POLL_LINKS)
                .where(POLL_LINKS.PORTAL_ID.eq(portal.getId()))
                .execute();

            // A null or empty list only clears the portal's links. Each record takes its language
            // from the link's poll data, not from the poll row.
            if (links != null && !links.isEmpty()) {
                List<PollLinksRecord> records = links
                        .stream()
                        .map(link -> new PollLinksRecord()
                                    .setPollId(link.getPollId())
                                    .setPortalId(portal.getId())
                                    .setLang(link.getPollData().getLanguage().getTag())
                                    .setScheduleId(link.getScheduleId()))
                        .collect(Collectors.toList());

                txContext.batchInsert(records).execute();
            }
        });
    }

    @Override
    @NotNull
    public List<PollLink> getLinks(@NotNull Portal portal) {
        // An inner join, so only links whose poll row exists are returned. Each joined record is
        // split back into its link part and its poll part.
        return context
                .selectFrom(
                        POLL_LINKS
                                .join(POLLS)
                                .on(POLL_LINKS.POLL_ID.eq(POLLS.ID))
                )
                .where(POLL_LINKS.PORTAL_ID.eq(portal.getId()))
                .fetch()
                .map(record -> pollLinkFromRecord(record.into(POLL_LINKS), record.into(POLLS)));
    }

    @Override
    @NotNull
    public Map<Integer, List<String>> getLinkedPortals(List<Integer> pollIds) {
        // Distinct (poll id, portal name) pairs, grouped by poll id. A poll with no links gets no
        // entry in the map, not an empty list.
        return context
                .selectDistinct(POLL_LINKS.POLL_ID, PORTALS.NAME)
                .from(
                        POLL_LINKS
                                .innerJoin(PORTALS)
                                    .on(POLL_LINKS.PORTAL_ID.eq(PORTALS.ID))
                )
                .where(POLL_LINKS.POLL_ID.in(pollIds))
                .fetch()
                .stream()
                .collect(
                        Collectors.groupingBy(
                                Record2::value1,
                                Collectors.mapping(Record2::value2, Collectors.toList())
                        )
                );
    }

    @Override
    public void removeAll() {
        // Deletes every poll row, since there is no condition.
        context
            .deleteFrom(POLLS)
            .execute();
    }

    @NotNull
    private Poll get(int id, DSLContext txContext) {
        return find(idCondition(id), txContext).orElseThrow(() -> new PollNotFoundException(id));
    }

    @NotNull
    private Optional<Poll> find(Condition condition, DSLContext txContext) {
        // fetchOptional throws if more than one row matches. Callers therefore pass a condition on
        // the id or on the (name, scope, language) key.
        return txContext
                .selectFrom(POLLS)
                .where(condition)
                .fetchOptional()
                .map(this::pollFromRecord);
    }

    private Poll pollFromRecord(PollsRecord record) {
        // Questions are stored as JSON text and are decoded here. This is the reverse of
        // questionsToJson in save.
        List<Question> questions = PollJsonUtils.questionsFromJson(record.getQuestions());
        Instant updated = record.getUpdated().toInstant();
        return new Poll(
                record.getId(),
                record.getName(),
                new AccessScope(record.getScope()),
                PortalLanguage.byTag(record.getLang()),
                questions,
                record.getGreeting(),
                updated
        );
    }

    private PollLink pollLinkFromRecord(PollLinksRecord linksRecord, PollsRecord pollsRecord) {
        // Name, scope and language come from the joined poll row. Id, schedule and update time
        // come from the link row.
        return new PollLink(
                linksRecord.getId(),
                linksRecord.getPollId(),
                linksRecord.getPortalId(),
                linksRecord.getScheduleId(),
                new PollData(
                        pollsRecord.getName(),
                        new AccessScope(pollsRecord.getScope()),
                        PortalLanguage.byTag(pollsRecord.getLang())
                ),
                linksRecord.getUpdated().toInstant()
        );
    }

    private static Condition idCondition(int id) {
        return POLLS.ID.eq(id);
    }

    /**
     * The same key that save uses to detect duplicates: the name, the scope value and the language
     * tag must all be equal.
     */
    private static Condition keyCondition(@NotNull PollKey key) {
        return POLLS.NAME.eq(key.getName())
                .and(POLLS.SCOPE.eq(key.getScope().value()))
                .and(POLLS.LANG.eq(key.getLanguage().getTag()));
    }

    private static Condition filterCondition(@NotNull PollFilter filter) {
        // Each part of the filter is added only when it is set. With no parts, DSL.and of an empty
        // list adds no restriction, so every row matches.
        List<Condition> conditions = new ArrayList<>(3);

        if (StringUtils.isNotEmpty(filter.getNameFilter())) {
            // The name filter is used as a regular expression, not as a plain substring or LIKE
            // pattern.
            conditions.add(POLLS.NAME.likeRegex(filter.getNameFilter()));
        }

        List<AccessScope> scopeFilter = filter.getScopeFilter();
        if (scopeFilter != null && !scopeFilter.isEmpty()) {
            conditions.add(DaoUtils.getScopeListSameOrBelowCondition(
               scopeFilter,
               POLLS.SCOPE
            ));
        }

        List<PortalLanguage> languageFilter = filter.getLanguageFilter();
        if (languageFilter != null && !languageFilter.isEmpty()) {
            // Languages are joined with OR: two languages A and B give lang = A OR lang = B. The
            // list is non-empty here, so the trueCondition fallback is never used.
            conditions.add(languageFilter
                .stream()
                .map(PortalLanguage::getTag)
                .map(POLLS.LANG::eq)
                .reduce(Condition::or)
                .orElse(DSL.trueCondition())
            );
        }

        return DSL.and(conditions);
    }

    @NotNull
    private static OrderField<?> filterOrder(@NotNull PollFilter filter) {
        // A null sort field or a field missing from SORT_MATCHING sorts by id.
        TableField<PollsRecord, ?> field = SORT_MATCHING.getOrDefault(filter.getSortField(), POLLS.ID);

        // A null order flag counts as true, which means ascending.
        if (BooleanUtils.toBooleanDefaultIfNull(filter.getOrder(), true)) {
            return field.asc();
        } else {
            return field.desc();
        }
    }

    /**
     * Thrown by get, getAll and delete. One constructor takes a single missing id and the other
     * takes the list of missing ids.
     */
    public static class PollNotFoundException extends EntityNotFoundException {
        PollNotFoundException(int id) {
            super("Poll not found by id: " + id);
        }

        PollNotFoundException(List<Integer> ids) {
            super("Polls not found by ids: " + ids);
        }
    }

    public static class PollAlreadyExistsException extends EntityAlreadyExistsException {
        PollAlreadyExistsException(String name, AccessScope scope, String language) {
            super(String.format("Poll already exists with name = \"%s\", scope = \"%s\", language = \"%s\"",
                    name, scope, language));
        }
    }
}
