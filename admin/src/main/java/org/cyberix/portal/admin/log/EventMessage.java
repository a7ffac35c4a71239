/*
 * Builds a one-line log text from a fixed header and key-value parameters added in a chain, such
 * as new EventMessage("Portal").addParam("id", "5"). UserActionsLogger turns it into a string with
 * toString.
 */
package org.cyberix.portal.admin.log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Event message: a header followed by key-value parameters
 */
public class EventMessage {
    private final String messageHeader;
    private final Map<String, String> messageParams;

    public EventMessage(@NotNull String messageHeader) {
        this.messageHeader = messageHeader;
        // LinkedHashMap keeps insertion order, so parameters print in the order they were added.
        // Adding a key a second time replaces its value but keeps its first position.
        messageParams = new LinkedHashMap<>();
    }

    public EventMessage addParam(@NotNull String key, @Nullable String value) {
        messageParams.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        // A header "Portal" with a=1 and b=null gives "Portal:[a:1,b:null]". With no parameters it
        // gives "Portal:[]".
        String params = messageParams.keySet().stream()
                .map(param -> param + ":" + messageParams.get(param))
                .collect(Collectors.joining(",", "[", "]"));
        return messageHeader + ":" + params;
    }
}
