package org.cyberix.portal.app.poll.validation;

import org.cyberix.portal.core.poll.Question;
import org.cyberix.portal.core.poll.answer.impl.TextAndSingleOptionAnswer;

/**
 * Validates a single-choice answer with optional free text: the option id, if present, must belong
 * to the question, text is rejected unless the question is custom, and the text length is capped.
 */
public class RadioAnswerValidator implements AnswerValidator<TextAndSingleOptionAnswer> {

	@Override
	public void validate(TextAndSingleOptionAnswer answer, Question question) throws AnswerValidationException {
		ValidationUtils.checkOption(answer, question);

		if (answer.getText() != null && !question.isCustom()) {
			throw new AnswerValidationException(
					"Unexpected custom answer for question with id " + question.getId());
		}

		ValidationUtils.checkText(answer);
	}

}
