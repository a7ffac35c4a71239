/*
 * Immutable JSON request body carrying one phone number, serialized by Jackson as {"phone": ...}.
 */
package org.cyberix.portal.objectpool.spar.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SparPhoneRequest {

    @JsonProperty("phone")
    private final String phone;

    public SparPhoneRequest(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }
}
