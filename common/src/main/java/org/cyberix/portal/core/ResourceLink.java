package org.cyberix.portal.core;

import java.time.Instant;

import lombok.Value;
import org.cyberix.portal.core.resource.LinkKey;
import org.jetbrains.annotations.Nullable;

/**
 * Ссылка места страницы на общий ресурс (image, video). Params is a JSON object of display
 * parameters, such as crop settings.
 */
@Value
public class ResourceLink implements ContentLink {
    int id;
    LinkKey key;
    int resourceId;
    @Nullable
    Integer scheduleId;
    String params;
    Instant updated;
}
