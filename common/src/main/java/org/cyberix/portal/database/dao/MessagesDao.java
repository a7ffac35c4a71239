package org.cyberix.portal.database.dao;

import java.util.Map;

import org.cyberix.portal.core.MessageName;
import org.cyberix.portal.core.PortalLanguage;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Тексты портала, one per portal, language and message name.
 */
public interface MessagesDao {

    @NotNull
    Map<MessageName, String> getAllMessages(int portalId, PortalLanguage language);

    @Nullable
    String getMessage(int portalId, PortalLanguage language, MessageName name);

    void setMessage(int portalId, PortalLanguage language, MessageName name, String text);

    /**
     * Stores each given message; the others keep their texts.
     */
    void setMessages(int portalId, PortalLanguage language, Map<MessageName, String> messages);
}
