package org.cyberix.portal.core.poll.option;

/**
 * Вариант ответа на вопрос, identified within its question.
 */
public abstract class Option {

    private final int id;

    protected Option(int id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }
}
