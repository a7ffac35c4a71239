package org.cyberix.portal.core.resource;

import lombok.Value;
import org.cyberix.portal.core.PortalLanguage;

/**
 * Ключ всех ресурсов портала на одном языке.
 */
@Value
public class PortalKey {
    int portalId;
    PortalLanguage language;
}
