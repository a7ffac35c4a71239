package org.cyberix.portal.core.poll.statistics;

import java.util.Map;

import lombok.Value;

/**
 * Статистика вопроса: how many users answered it, how many answered in text, and how many chose
 * each option, keyed by option id.
 */
@Value
public class QuestionStatistics {
    int questionId;
    int totalAnswered;
    int textAnswers;
    Map<Integer, Integer> optionAnswers;
}
