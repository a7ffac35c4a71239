package org.cyberix.portal.app.poll.validation;

import org.cyberix.portal.core.poll.Question;
import org.cyberix.portal.core.poll.answer.impl.MultiOptionAnswerImpl;

/**
 * Validates a multi-option image answer by requiring each chosen option id to exist among the
 * question's options; text is not checked.
 */
public class ImageCheckAnswerValidator implements AnswerValidator<MultiOptionAnswerImpl> {

	@Override
	public void validate(MultiOptionAnswerImpl answer, Question question) throws AnswerValidationException {
		ValidationUtils.checkOptions(answer, question);
	}

}
