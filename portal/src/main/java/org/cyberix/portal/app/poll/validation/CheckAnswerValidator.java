package org.cyberix.portal.app.poll.validation;

import org.cyberix.portal.core.poll.Question;
import org.cyberix.portal.core.poll.answer.impl.TextAndMultiOptionAnswer;

/**
 * Validates a multi-choice answer with optional text: each chosen option id must exist in the
 * question, text is rejected unless the question is custom, and text length is capped by the
 * shared limit.
 */
public class CheckAnswerValidator implements AnswerValidator<TextAndMultiOptionAnswer> {

	@Override
	public void validate(TextAndMultiOptionAnswer answer, Question question) {
		ValidationUtils.checkOptions(answer, question);

		if (answer.getText() != null && !question.isCustom()) {
			throw new AnswerValidationException(
					"Unexpected custom answer for question with id " + question.getId());
		}

		ValidationUtils.checkText(answer);
	}
}
