/*
 * One end of a rating scale: the value is the number at that bound, and the text, which may be
 * null, labels it.
 */
package org.cyberix.portal.core.poll.option;

import org.jetbrains.annotations.Nullable;

/**
 * Граница шкалы оценки: its value and an optional label.
 */
public class RateOption extends Option {

    private final int value;
    @Nullable
    private final String text;

    public RateOption(int id, int value, @Nullable String text) {
        super(id);
        this.value = value;
        this.text = text;
    }

    public int getValue() {
        return value;
    }

    @Nullable
    public String getText() {
        return text;
    }

    /**
     * A missing label prints as "null".
     */
    @Override
    public String toString() {
        return "RateOption{id=" + getId() + ", value=" + value + ", text=" + text + '}';
    }
}
