package org.cyberix.portal.core;

import java.time.Instant;

import lombok.Value;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.TextContent;
import org.jetbrains.annotations.Nullable;

/**
 * Текстовый ресурс портала (page, style, redirect URL) in one place of the portal.
 */
@Value
public class PortalResource implements ContentLink {
    int id;
    LinkKey key;
    @Nullable
    Integer scheduleId;
    TextContent content;
    Instant updated;
}
