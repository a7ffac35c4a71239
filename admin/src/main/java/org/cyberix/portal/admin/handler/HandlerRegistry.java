/*
 * Keeps one ConstructorHandler per action string in a Spring component, filled through
 * registerHandler and read by exact action key.
 */
package org.cyberix.portal.admin.handler;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.portal.admin.handler.spec.ConstructorHandler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class HandlerRegistry {

    private final Map<String, ConstructorHandler> handlers = new HashMap<>();

    public void registerHandler(@NotNull String action, @NotNull ConstructorHandler handler) {
        // A duplicate action throws instead of replacing, so the first handler registered stays;
        // the message names the rejected handler's class.
        if (handlers.containsKey(action)) {
            throw new IllegalArgumentException("Handler registry already contains handler with an action " +
                    "\"" + action + "\": " + handler.getClass().getName());
        }
        handlers.put(action, handler);
    }

    @Nullable
    public ConstructorHandler getHandler(@NotNull String action) {
        // Null means no handler was registered for this action.
        return handlers.get(action);
    }
}
