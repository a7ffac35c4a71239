/*
 * Reads and writes portal message texts stored one row per portal, language tag and message name.
 * getAllMessages gathers a portal's texts in one language into an EnumMap, and getMessage reads
 * one text. Both setters go through upsert, which inserts a row or, on a duplicate key, replaces
 * only its text; setMessages runs all its upserts in one transaction.
 */
package org.cyberix.portal.database.impl.jooq;

import java.util.EnumMap;
import java.util.Map;

import org.cyberix.portal.core.MessageName;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.database.dao.MessagesDao;
import org.cyberix.portal.database.impl.jooq.generated.tables.Messages;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.MessagesRecord;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;

/**
 * Data access for portal messages, keyed by portal, language tag and message name value.
 */
public class MessagesDaoImpl implements MessagesDao {

    private static final Messages MESSAGES = Messages.MESSAGES;

    private final DSLContext context;

    public MessagesDaoImpl(DSLContext context) {
        this.context = context;
    }

    @Override
    @NotNull
    public Map<MessageName, String> getAllMessages(int portalId, PortalLanguage language) {
        // An EnumMap keeps the messages in the declaration order of MessageName.
        Map<MessageName, String> messages = new EnumMap<>(MessageName.class);
        context
                .selectFrom(MESSAGES)
                .where(MESSAGES.PORTAL_ID.eq(portalId))
                .and(MESSAGES.LANG.eq(language.getTag()))
                .forEach(record -> {
                    // Rows of names this version does not know are left out.
                    MessageName name = MessageName.byValue(record.getName());
                    if (name != null) {
                        messages.put(name, record.getText());
                    }
                });
        return messages;
    }

    @Override
    @Nullable
    public String getMessage(int portalId, PortalLanguage language, MessageName name) {
        // fetchOne gives null when the portal has no such message.
        return context
                .select(MESSAGES.TEXT)
                .from(MESSAGES)
                .where(MESSAGES.PORTAL_ID.eq(portalId))
                .and(MESSAGES.LANG.eq(language.getTag()))
                .and(MESSAGES.NAME.eq(name.value()))
                .fetchOne(MESSAGES.TEXT);
    }

    @Override
    public void setMessage(int portalId, PortalLanguage language, MessageName name, String text) {
        upsert(context, portalId, language, name, text);
    }

    @Override
    public void setMessages(int portalId, PortalLanguage language, Map<MessageName, String> messages) {
        context.transaction(configuration -> {
            // Statements must use this context to run inside the transaction. If any upsert fails,
            // all of them are rolled back, and an empty map commits nothing.
            DSLContext txContext = DSL.using(configuration);
            messages.forEach((name, text) -> upsert(txContext, portalId, language, name, text));
        });
    }

    private static void upsert(DSLContext context, int portalId, PortalLanguage language, MessageName name, String text) {
        MessagesRecord record = new MessagesRecord()
                .setPortalId(portalId)
                .setLang(language.getTag())
                .setName(name.value())
                .setText(text);
        // The duplicate-key branch relies on a unique key of the table; it leaves portal, language
        // and name as they are and changes only the text.
        context
                .insertInto(MESSAGES)
                .set(record)
                .onDuplicateKeyUpdate()
                .set(MESSAGES.TEXT, text)
                .execute();
    }
}
