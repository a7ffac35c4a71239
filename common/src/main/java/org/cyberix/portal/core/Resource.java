package org.cyberix.portal.core;

import java.time.Instant;

import lombok.Value;
import org.cyberix.portal.core.resource.MetaData;
import org.cyberix.portal.core.resource.MimeType;

/**
 * Общий ресурс галереи (image, video, file); its content is kept in chunks apart from this
 * description.
 */
@Value
public class Resource {
    int id;
    AccessScope scope;
    String fileName;
    String description;
    MimeType type;
    long size;
    MetaData metaData;
    Instant createdAt;
}
