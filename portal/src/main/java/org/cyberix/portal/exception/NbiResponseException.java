/*
 * Turns an NBI response that carries an error code into an exception, copying the response code
 * and detail alongside the command name.
 */
package org.cyberix.portal.exception;

import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;

/**
 * Исключение выбрасывается, если NBI клиент вернул код ошибки в ответе на команду.
 */
public class NbiResponseException extends CyberixException {

    private String commandName;

    /**
     * Holds the response's own code, which is separate from the 6006 passed to the base class;
     * getNbiResponseCode returns this one.
     */
    private int code;

    private String detail;

    public NbiResponseException(NbiResponse response, String commandName) {
        // The response is read before any field is set, so a null response throws
        // NullPointerException; the formatted text is the only parameter.
        super(6006, new Object[]{String.format("Error code from nbi client. Command: '%s', code: %d, detail: [%s]", commandName, response.getCode(), response.getDetail())});
        this.commandName = commandName;
        this.code = response.getCode();
        this.detail = response.getDetail();
    }

    public int getNbiResponseCode() {
        return code;
    }

    public String getCommandName() {
        return commandName;
    }

    public String getDetail() {
        return detail;
    }
}
