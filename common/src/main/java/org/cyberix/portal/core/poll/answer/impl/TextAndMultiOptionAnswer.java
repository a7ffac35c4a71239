/*
 * Immutable answer that pairs chosen options with optional free text for one question; it counts
 * as given when either part is present.
 */
package org.cyberix.portal.core.poll.answer.impl;

import java.util.List;

import lombok.Value;
import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.core.poll.answer.MultiOptionAnswer;
import org.cyberix.portal.core.poll.answer.OptionAnswer;
import org.cyberix.portal.core.poll.answer.TextAnswer;
import org.jetbrains.annotations.Nullable;

/**
 * Выбор нескольких вариантов и свой ответ текстом (CHECK).
 */
@Value
public class TextAndMultiOptionAnswer implements MultiOptionAnswer, TextAnswer {
    int questionId;
    List<OptionAnswer> optionAnswers;
    @Nullable
    String text;

    @Override
    public boolean hasValue() {
        // StringUtils.isNotEmpty treats both null and "" as no text, so an empty list with empty
        // text gives false.
        return !optionAnswers.isEmpty() || StringUtils.isNotEmpty(text);
    }
}
