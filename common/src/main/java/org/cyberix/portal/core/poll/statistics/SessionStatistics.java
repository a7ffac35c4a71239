package org.cyberix.portal.core.poll.statistics;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import lombok.Value;

/**
 * Ответы одного прохождения опроса: when it was taken and, per question id, the texts of the
 * chosen options and the text answers.
 */
@Value
public class SessionStatistics {
    Instant timestamp;
    Map<Integer, List<String>> answers;
}
