/*
 * Request body for the phone check, serialized as a single "phone" field.
 */
package org.cyberix.portal.objectpool.smart.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SmartPhoneRequest {

  @JsonProperty("phone")
  private final String phone;

  public SmartPhoneRequest(String phone) {
    this.phone = phone;
  }

  public String getPhone() {
    return phone;
  }
}
