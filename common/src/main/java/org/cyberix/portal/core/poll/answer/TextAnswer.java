package org.cyberix.portal.core.poll.answer;

import org.jetbrains.annotations.Nullable;

/**
 * Ответ текстом.
 */
public interface TextAnswer extends Answer {

    /** The text, or null when none was given. */
    @Nullable
    String getText();
}
