/*
 * An immutable option carrying a text; its toString with id and text is what Question puts in its
 * error message.
 */
package org.cyberix.portal.core.poll.option;

/**
 * Текстовый вариант ответа.
 */
public class TextOption extends Option {

    private final String text;

    public TextOption(int id, String text) {
        super(id);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "TextOption{id=" + getId() + ", text=" + text + '}';
    }
}
