package org.cyberix.portal.app.poll.validation;

/**
 * Unchecked exception raised for any rejected poll answer, carrying only a message.
 */
public class AnswerValidationException extends RuntimeException {

	public AnswerValidationException(String message) {
		super(message);
	}
}
