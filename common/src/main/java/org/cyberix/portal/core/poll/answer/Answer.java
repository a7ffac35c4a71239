package org.cyberix.portal.core.poll.answer;

/**
 * Ответ пользователя на вопрос опроса.
 */
public interface Answer {

    int getQuestionId();

    /** False when the user gave no answer (no option chosen and no text). */
    boolean hasValue();
}
