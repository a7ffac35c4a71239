/*
 * Holds the JSON reply of the spar account-status check: the boolean "result" and an optional
 * "error" body, filled by Jackson through the @JsonCreator constructor. Null fields are dropped
 * when the object is written, so a reply without an error serializes only "result". Callers read
 * the raw flag through getStatus or the mapped SparAppStatus through getSparAppStatus.
 */
package org.cyberix.portal.objectpool.spar.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.cyberix.portal.objectpool.spar.error.SparErrorBody;

/**
 * Класс сериализации ответа от spar об обозначении состояний счета
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SparAccountStatusResponse {

  @JsonProperty(value = "result")
  private final boolean status;

  @JsonProperty(value = "error")
  private final SparErrorBody sparErrorBody;

  /**
   * The no-argument form gives a false result with no error body.
   */
  public SparAccountStatusResponse() {
    this.status = false;
    this.sparErrorBody = null;
  }

  public SparAccountStatusResponse(boolean status) {
    this.status = status;
    this.sparErrorBody = null;
  }

  /**
   * Jackson builds instances only through this constructor; an absent "error" key leaves the body
   * null.
   */
  @JsonCreator
  public SparAccountStatusResponse(
      @JsonProperty(value = "result") boolean status,
      @JsonProperty(value = "error") SparErrorBody sparErrorBody) {
    this.status = status;
    this.sparErrorBody = sparErrorBody;
  }

  public boolean getStatus() {
    return status;
  }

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
    // Objects.equals lets two replies that both lack an error body compare equal.
    return status == that.status && Objects.equals(sparErrorBody, that.sparErrorBody);
  }

  @Override
  public int hashCode() {
    return Objects.hash(status, sparErrorBody);
  }

  @Override
  public String toString() {
    return "SparAccountStatusResponse{" +
        " status=" + status +
        ", sparErrorBody=" + sparErrorBody +
        '}';
  }
}
