package org.cyberix.portal.core.poll.answer;

import org.jetbrains.annotations.Nullable;

/**
 * Ответ выбором одного варианта; for a RATE question the option id is the chosen value.
 */
public interface OptionAnswer extends Answer {

    /** Id of the chosen option, or null when none was chosen. */
    @Nullable
    Integer getOptionId();
}
