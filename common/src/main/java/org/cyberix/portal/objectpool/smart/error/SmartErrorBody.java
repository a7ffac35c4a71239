/*
 * Holds the error part of a SMART answer, which Jackson builds through the annotated constructor.
 * Either field is null when the JSON leaves it out. Two bodies are equal when both their codes and
 * their messages are equal.
 */
package org.cyberix.portal.objectpool.smart.error;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The "error" object of a SMART API answer: its code and message.
 */
public class SmartErrorBody {

    @JsonProperty("code")
    private final Integer code;

    @JsonProperty("message")
    private final String message;

    @JsonCreator
    public SmartErrorBody(@JsonProperty("code") Integer code, @JsonProperty("message") String message) {
        this.code = code;
        this.message = message;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SmartErrorBody that = (SmartErrorBody) o;
        return Objects.equals(code, that.code) && Objects.equals(message, that.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, message);
    }

    @Override
    public String toString() {
        // A code of 404 with the message x prints as SmartErrorBody{code=404, message='x'}, and a
        // null message prints as 'null'.
        return "SmartErrorBody{code=" + code + ", message='" + message + "'}";
    }
}
