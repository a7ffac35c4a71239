/*
 * Holds the outcome of registering a user: the Mercury attributes produced and whether the account
 * was newly created. Only code in the auth package can construct one.
 */
package org.cyberix.portal.auth;

import java.util.List;

import org.cyberix.portal.object.MercuryAttribute;

public class Registration {

  private final List<MercuryAttribute> attributes;
  private final boolean newUser;

  Registration(List<MercuryAttribute> attributes, boolean newUser) {
    this.attributes = attributes;
    this.newUser = newUser;
  }

  public List<MercuryAttribute> getAttributes() {
    return attributes;
  }

  public boolean isNewUser() {
    return newUser;
  }
}
