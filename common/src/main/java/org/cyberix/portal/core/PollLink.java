package org.cyberix.portal.core;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Value;
import org.cyberix.portal.core.poll.Poll;
import org.jetbrains.annotations.Nullable;

/**
 * Привязка опроса к порталу, for the languages of the poll, active while its schedule is, or
 * always when it has none. A link not yet stored has no id.
 */
@Value
@AllArgsConstructor
public class PollLink {
    @Nullable
    Integer id;
    int pollId;
    int portalId;
    @Nullable
    Integer scheduleId;
    PollData pollData;
    Instant updated;

    /** New link of a stored poll. */
    public PollLink(Poll poll, int portalId, @Nullable Integer scheduleId, Instant updated) {
        this(null, poll.getId(), portalId, scheduleId,
                new PollData(poll.getName(), poll.getScope(), poll.getLanguage()), updated);
    }
}
