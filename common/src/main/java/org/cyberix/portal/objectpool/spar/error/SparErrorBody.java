/*
 * Holds the error part of a SPAR answer, which Jackson fills through the annotated constructor. A
 * field missing from the JSON stays null. Equality and the hash compare code and message together.
 */
package org.cyberix.portal.objectpool.spar.error;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The "error" object of a SPAR API answer: its code and message.
 */
public class SparErrorBody {

    @JsonProperty("code")
    private final Integer code;

    @JsonProperty("message")
    private final String message;

    @JsonCreator
    public SparErrorBody(@JsonProperty("code") Integer code, @JsonProperty("message") String message) {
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
        SparErrorBody that = (SparErrorBody) o;
        return Objects.equals(code, that.code) && Objects.equals(message, that.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, message);
    }

    @Override
    public String toString() {
        // A code of 500 with the message y prints as SparErrorBody{code=500, message='y'}, and a
        // null message prints as 'null'.
        return "SparErrorBody{code=" + code + ", message='" + message + "'}";
    }
}
