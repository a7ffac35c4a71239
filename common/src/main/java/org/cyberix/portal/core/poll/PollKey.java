package org.cyberix.portal.core.poll;

import lombok.Value;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.PortalLanguage;

/**
 * Ключ опроса: name, scope and language, unique among polls.
 */
@Value
public class PollKey {
    String name;
    AccessScope scope;
    PortalLanguage language;

    public static PollKey of(Poll poll) {
        return new PollKey(poll.getName(), poll.getScope(), poll.getLanguage());
    }
}
