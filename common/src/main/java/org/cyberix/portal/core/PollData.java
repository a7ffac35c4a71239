package org.cyberix.portal.core;

import lombok.Value;

/**
 * Ключевые данные опроса, carried by its links: name, scope and language.
 */
@Value
public class PollData {
    String name;
    AccessScope scope;
    PortalLanguage language;
}
