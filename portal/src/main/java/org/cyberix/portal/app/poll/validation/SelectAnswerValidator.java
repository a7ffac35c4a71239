package org.cyberix.portal.app.poll.validation;

import org.cyberix.portal.core.poll.Question;
import org.cyberix.portal.core.poll.answer.impl.SingleOptionAnswer;

/**
 * Validates a single-option answer only by checking that its option id, if given, belongs to the
 * question.
 */
public class SelectAnswerValidator implements AnswerValidator<SingleOptionAnswer> {

	@Override
	public void validate(SingleOptionAnswer answer, Question question) {
		ValidationUtils.checkOption(answer, question);
	}

}
