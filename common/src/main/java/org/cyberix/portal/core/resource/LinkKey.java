package org.cyberix.portal.core.resource;

import lombok.Value;
import org.cyberix.portal.core.PortalLanguage;

/**
 * Ключ ссылки на ресурс: the place (link name) of a portal page in one language.
 */
@Value
public class LinkKey {
    int portalId;
    LinkName name;
    PortalLanguage language;
}
