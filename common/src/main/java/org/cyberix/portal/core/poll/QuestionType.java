package org.cyberix.portal.core.poll;

import org.cyberix.portal.core.poll.option.ImageOption;
import org.cyberix.portal.core.poll.option.Option;
import org.cyberix.portal.core.poll.option.RateOption;
import org.cyberix.portal.core.poll.option.TextOption;
import org.jetbrains.annotations.Nullable;

/**
 * Тип вопроса и тип его вариантов ответа.
 */
public enum QuestionType {
    /** One text option, or a custom answer. */
    RADIO(TextOption.class),
    /** One text option from a list. */
    SELECT(TextOption.class),
    /** Several text options, and a custom answer. */
    CHECK(TextOption.class),
    /** A value between the two bounds. */
    RATE(RateOption.class),
    /** Free text. */
    TEXT(null),
    /** One image. */
    IMAGE_RADIO(ImageOption.class),
    /** Several images. */
    IMAGE_CHECK(ImageOption.class);

    @Nullable
    private final Class<? extends Option> optionType;

    QuestionType(@Nullable Class<? extends Option> optionType) {
        this.optionType = optionType;
    }

    public boolean hasOptions() {
        return optionType != null;
    }

    /** Class of the options, or null when the type has none. */
    @Nullable
    public Class<? extends Option> getOptionType() {
        return optionType;
    }
}
