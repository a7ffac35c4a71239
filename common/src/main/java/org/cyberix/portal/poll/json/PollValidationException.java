package org.cyberix.portal.poll.json;

/**
 * Exception to determine format violation of
 * JSON representation of the survey.
 * It contains some unsuccessful scenarios of processing:
 * <li>different type of inputs</li>
 * <li>The repetitive response options</li>
 * <li>Two text fields for rates that are match</li>
 *
 */
public class PollValidationException extends RuntimeException {

    public PollValidationException(String message) {
        super(message);
    }

    public PollValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
