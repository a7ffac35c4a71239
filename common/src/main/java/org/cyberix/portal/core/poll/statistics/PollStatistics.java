package org.cyberix.portal.core.poll.statistics;

import java.time.Instant;
import java.util.List;

import lombok.Value;

/**
 * Сводная статистика опроса: how many users took it since the statistics were last reset, and the
 * statistics of each question.
 */
@Value
public class PollStatistics {
    int pollId;
    int totalPolled;
    Instant actualSince;
    List<QuestionStatistics> questions;
}
