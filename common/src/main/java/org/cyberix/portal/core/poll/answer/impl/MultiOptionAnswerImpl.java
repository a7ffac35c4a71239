/*
 * Immutable answer of chosen options for one question; it counts as given only when the list holds
 * at least one option.
 */
package org.cyberix.portal.core.poll.answer.impl;

import java.util.List;

import lombok.Value;
import org.cyberix.portal.core.poll.answer.MultiOptionAnswer;
import org.cyberix.portal.core.poll.answer.OptionAnswer;

/**
 * Выбор нескольких вариантов (IMAGE_CHECK).
 */
@Value
public class MultiOptionAnswerImpl implements MultiOptionAnswer {
    int questionId;
    List<OptionAnswer> optionAnswers;

    @Override
    public boolean hasValue() {
        return !optionAnswers.isEmpty();
    }
}
