/*
 * Wraps the failure of an NBI command call, keeping the command name and building the message from
 * the cause.
 */
package org.cyberix.portal.exception;

/**
 * Исключение выбрасывается в случае ошибки выполнения NBI команды.
 */
public class NbiExecutionException extends CyberixException {

    private String commandName;

    public NbiExecutionException(String command, Throwable cause) {
        // A null cause throws NullPointerException here; command "x" with cause message "timeout"
        // gives "Failed to execute command 'x'. Reason: 'timeout'".
        super(String.format("Failed to execute command '%s'. Reason: '%s'", command, cause.getMessage()), cause);
        this.commandName = command;
        setCode(6006);
    }

    public String getCommandName() {
        return commandName;
    }
}
