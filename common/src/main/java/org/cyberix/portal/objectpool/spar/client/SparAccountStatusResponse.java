/*
 * JSON model of an account check reply, holding a boolean "result" and an optional "error" body.
 * NON_NULL inclusion drops "error" on serialization when it is null. Jackson builds instances
 * through the two-argument creator, and the derived SparAppStatus maps the boolean for callers
 * without appearing in JSON.
 */
package org.cyberix.portal.objectpool.spar.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.cyberix.portal.objectpool.spar.error.SparErrorBody;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SparAccountStatusResponse {

    @JsonProperty("result")
    private final boolean status;

    @JsonProperty("error")
    private final SparErrorBody sparErrorBody;

    /**
     * Default state is a false result with no error, which maps to SparAppStatus.UNKNOWN.
     */
    public SparAccountStatusResponse() {
        this.status = false;
        this.sparErrorBody = null;
    }

    public SparAccountStatusResponse(boolean status) {
        this.status = status;
        this.sparErrorBody = null;
    }

    @JsonCreator
    public SparAccountStatusResponse(@JsonProperty("result") boolean status, @JsonProperty("error") SparErrorBody sparErrorBody) {
        this.status = status;
        this.sparErrorBody = sparErrorBody;
    }

    public boolean getStatus() {
        return status;
    }

    /**
     * JsonIgnore keeps this derived value out of serialized JSON, so only "result" and "error" are
     * written.
     */
    @JsonIgnore
    public SparAppStatus getSparAppStatus() {
        return SparAppStatus.getByResult(status);
    }

    public SparErrorBody getSparErrorBody() {
        return sparErrorBody;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SparAccountStatusResponse that = (SparAccountStatusResponse) o;
        // Value equality on both fields; the error comparison relies on SparErrorBody's own
        // equals.
        return status == that.status && Objects.equals(sparErrorBody, that.sparErrorBody);
    }

    @Override
    public int hashCode() {
        return Objects.hash(status, sparErrorBody);
    }

    @Override
    public String toString() {
        return "SparAccountStatusResponse{" +
                "status=" + status +
                ", sparErrorBody=" + sparErrorBody +
                '}';
    }
}
