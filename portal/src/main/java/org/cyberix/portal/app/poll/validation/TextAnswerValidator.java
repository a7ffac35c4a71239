package org.cyberix.portal.app.poll.validation;

import org.cyberix.portal.core.poll.Question;
import org.cyberix.portal.core.poll.answer.TextAnswer;

/**
 * Validates a free-text answer only against the shared maximum length; null text passes.
 */
public class TextAnswerValidator implements AnswerValidator<TextAnswer> {

	@Override
	public void validate(TextAnswer answer, Question question) {
		ValidationUtils.checkText(answer);
	}

}
