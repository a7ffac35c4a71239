package org.cyberix.portal.app.poll.validation;

import org.cyberix.portal.core.poll.Question;
import org.cyberix.portal.core.poll.answer.Answer;

/**
 * Правило валидации ответа
 *
 * @param <T> тип ответа
 */
@FunctionalInterface
public interface AnswerValidator<T extends Answer> {

	/**
	 * Проверить соответствие ответа вопросу
	 *
	 * @param answer   ответ
	 * @param question вопрос
	 * @throws AnswerValidationException ошибка валидации вопроса
	 */
	void validate(T answer, Question question) throws AnswerValidationException;

}
