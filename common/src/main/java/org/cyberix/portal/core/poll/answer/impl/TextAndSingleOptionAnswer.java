package org.cyberix.portal.core.poll.answer.impl;

import lombok.Value;
import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.core.poll.answer.OptionAnswer;
import org.cyberix.portal.core.poll.answer.TextAnswer;
import org.jetbrains.annotations.Nullable;

/**
 * Выбор одного варианта или свой ответ текстом (RADIO); a TEXT answer has the text only.
 */
@Value
public class TextAndSingleOptionAnswer implements OptionAnswer, TextAnswer {
    int questionId;
    @Nullable
    Integer optionId;
    @Nullable
    String text;

    @Override
    public boolean hasValue() {
        return optionId != null || StringUtils.isNotEmpty(text);
    }
}
