package org.cyberix.portal.exception;

import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;

/**
 * Исключение выбрасывается, если NBI вернул код ошибки в ответе на команду. Uses the code 6006,
 * like the other NBI errors.
 */
public class NbiException extends CyberixException {

    public NbiException(NbiResponse response, String commandName) {
        super(6006, String.format("Error code from nbi client. Command: '%s', code: %d, detail: [%s]",
                commandName, response.getCode(), response.getDetail()));
    }

    /**
     * Kinds of NBI SOAP faults, told apart by their text: a fault whose message contains the
     * constant's name is of that kind.
     */
    public enum Type {
        FailedAuthentication;

        /**
         * Returns null when the message is null or names no known kind.
         */
        public static Type byMsg(String message) {
            if (message != null) {
                for (Type type : values()) {
                    if (message.contains(type.name())) {
                        return type;
                    }
                }
            }
            return null;
        }
    }
}
