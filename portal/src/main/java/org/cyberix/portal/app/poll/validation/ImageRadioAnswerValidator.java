package org.cyberix.portal.app.poll.validation;

import org.cyberix.portal.core.poll.Question;
import org.cyberix.portal.core.poll.answer.impl.SingleOptionAnswer;

/**
 * Validates a single-option image answer: a chosen option id must match one of the question's
 * options, and an absent id passes.
 */
public class ImageRadioAnswerValidator implements AnswerValidator<SingleOptionAnswer> {

	@Override
	public void validate(SingleOptionAnswer answer, Question question) throws AnswerValidationException {
		ValidationUtils.checkOption(answer, question);
	}

}
