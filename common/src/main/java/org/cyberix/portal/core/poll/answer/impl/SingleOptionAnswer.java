package org.cyberix.portal.core.poll.answer.impl;

import lombok.Value;
import org.cyberix.portal.core.poll.answer.OptionAnswer;
import org.jetbrains.annotations.Nullable;

/**
 * Выбор одного варианта (SELECT, RATE, IMAGE_RADIO, and each option of a multiple choice).
 */
@Value
public class SingleOptionAnswer implements OptionAnswer {
    int questionId;
    @Nullable
    Integer optionId;

    @Override
    public boolean hasValue() {
        return optionId != null;
    }
}
