/*
 * Reads and replaces the stored text resources of portal places through jOOQ, turning each row
 * into a PortalResource. Every query that addresses one place builds its filter through
 * keyCondition, so reads, replacement and removal agree on which rows belong to a key. Writes
 * store the link name by its value and the language by its tag, and resourceFromRecord maps them
 * back with LinkName.byValue and PortalLanguage.byTag. Replacement runs as delete-then-insert
 * inside one transaction.
 */
package org.cyberix.portal.database.impl.jooq;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.PortalResource;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.core.resource.MimeType;
import org.cyberix.portal.core.resource.PortalKey;
import org.cyberix.portal.core.resource.TextContent;
import org.cyberix.portal.database.dao.PortalResourcesDao;
import org.cyberix.portal.database.exceptions.EntityNotFoundException;
import org.cyberix.portal.database.impl.jooq.generated.tables.PortalResources;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.PortalResourcesRecord;
import org.jetbrains.annotations.NotNull;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;

/**
 * Data access for the text resources of portals, keyed by portal, link name value and language
 * tag. The resources of a key keep the order they were stored in (their ids).
 */
public class PortalResourcesDaoImpl implements PortalResourcesDao {

    private static final PortalResources PORTAL_RESOURCES = PortalResources.PORTAL_RESOURCES;

    private final DSLContext context;

    public PortalResourcesDaoImpl(DSLContext context) {
        this.context = context;
    }

    @Override
    @NotNull
    public PortalResource get(int id) {
        // An unknown id gives an empty Optional, which becomes an EntityNotFoundException rather
        // than a null result.
        return context
                .selectFrom(PORTAL_RESOURCES)
                .where(PORTAL_RESOURCES.ID.eq(id))
                .fetchOptional()
                .map(PortalResourcesDaoImpl::resourceFromRecord)
                .orElseThrow(() -> new EntityNotFoundException("Portal resource not found by id: " + id));
    }

    @Override
    @NotNull
    public List<PortalResource> get(LinkKey key) {
        // A key with no rows gives an empty list, not an exception, because jOOQ's fetch never
        // returns null.
        return context
                .selectFrom(PORTAL_RESOURCES)
                .where(keyCondition(key))
                .orderBy(PORTAL_RESOURCES.ID)
                .fetch(PortalResourcesDaoImpl::resourceFromRecord);
    }

    @Override
    @NotNull
    public List<PortalResource> getAll(PortalKey key) {
        // Only portal and language are matched here, not the link name, so resources of every
        // place of that portal and language come back in one id-ordered list.
        return context
                .selectFrom(PORTAL_RESOURCES)
                .where(PORTAL_RESOURCES.PORTAL_ID.eq(key.getPortalId()))
                .and(PORTAL_RESOURCES.LANG.eq(key.getLanguage().getTag()))
                .orderBy(PORTAL_RESOURCES.ID)
                .fetch(PortalResourcesDaoImpl::resourceFromRecord);
    }

    @Override
    public void set(LinkKey key, List<Pair<Integer, TextContent>> contentBySchedule) {
        // Deleting first and inserting in the same transaction makes set a full replacement: an
        // empty list removes every resource of the key, and a failed insert rolls the delete back
        // too.
        context.transaction(configuration -> {
            DSLContext txContext = DSL.using(configuration);
            txContext.deleteFrom(PORTAL_RESOURCES).where(keyCondition(key)).execute();
            // Each pair holds the schedule id on the left and the content on the right; the
            // content is split into its MIME type string and its raw bytes.
            for (Pair<Integer, TextContent> pair : contentBySchedule) {
                txContext
                        .insertInto(PORTAL_RESOURCES)
                        .set(new PortalResourcesRecord()
                                .setPortalId(key.getPortalId())
                                .setLinkName(key.getName().value())
                                .setLang(key.getLanguage().getTag())
                                .setScheduleId(pair.getLeft())
                                .setMimeType(pair.getRight().getType().getValue())
                                .setContent(pair.getRight().getBytes()))
                        .execute();
            }
        });
    }

    @Override
    public void remove(LinkKey key) {
        // Removes the rows of every schedule under the key in one statement, without a transaction
        // of its own.
        context.deleteFrom(PORTAL_RESOURCES).where(keyCondition(key)).execute();
    }

    private static Condition keyCondition(LinkKey key) {
        return PORTAL_RESOURCES.PORTAL_ID.eq(key.getPortalId())
                .and(PORTAL_RESOURCES.LINK_NAME.eq(key.getName().value()))
                .and(PORTAL_RESOURCES.LANG.eq(key.getLanguage().getTag()));
    }

    private static PortalResource resourceFromRecord(PortalResourcesRecord record) {
        // Rebuilds the key from the stored strings; the update time is read from the row, which
        // set never writes, so it is whatever the database stored.
        LinkKey key = new LinkKey(
                record.getPortalId(),
                LinkName.byValue(record.getLinkName()),
                PortalLanguage.byTag(record.getLang()));
        return new PortalResource(
                record.getId(),
                key,
                record.getScheduleId(),
                new TextContent(MimeType.parse(record.getMimeType()), record.getContent()),
                record.getUpdated().toInstant());
    }
}
