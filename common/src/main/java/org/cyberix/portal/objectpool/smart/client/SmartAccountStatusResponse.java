/*
 * Holds the JSON body returned by the phone check, with "result" mapped to status and "error"
 * mapped to an optional SmartErrorBody. Jackson builds it through the two-argument creator, and
 * NON_NULL leaves "error" out when it is null on output. getSmartAppStatus is marked JsonIgnore,
 * so it is never written as a property. Equality and hash cover both fields.
 */
package org.cyberix.portal.objectpool.smart.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.cyberix.portal.objectpool.smart.error.SmartErrorBody;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SmartAccountStatusResponse {

  @JsonProperty(value = "result")
  private final boolean status;

  @JsonProperty(value = "error")
  private final SmartErrorBody smartErrorBody;

  /**
   * Gives status false and no error, which is the same state as a body that carries neither field.
   */
  public SmartAccountStatusResponse() {
    this.status = false;
    this.smartErrorBody = null;
  }

  public SmartAccountStatusResponse(boolean status) {
    this.status = status;
    this.smartErrorBody = null;
  }

  @JsonCreator
  public SmartAccountStatusResponse(@JsonProperty(value = "result") boolean status,
                                    @JsonProperty(value = "error") SmartErrorBody smartErrorBody) {
    this.status = status;
    this.smartErrorBody = smartErrorBody;
  }

  public boolean getStatus() {
    return status;
  }

  @JsonIgnore
  public SmartAppStatus getSmartAppStatus() {
    return SmartAppStatus.getByResult(status);
  }

  public SmartErrorBody getSmartErrorBody() {
    return smartErrorBody;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SmartAccountStatusResponse that = (SmartAccountStatusResponse) o;
    return status == that.status
        && Objects.equals(smartErrorBody, that.smartErrorBody);
  }

  @Override
  public int hashCode() {
    return Objects.hash(status, smartErrorBody);
  }

  @Override
  public String toString() {
    return "SmartAccountStatusResponse{"
        + "status=" + status
        + ", smartErrorBody=" + smartErrorBody
        + '}';
  }

}
