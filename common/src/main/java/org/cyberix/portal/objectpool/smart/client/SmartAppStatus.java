/*
 * Turns the boolean result of the phone check into a named status.
 */
package org.cyberix.portal.objectpool.smart.client;

import java.util.Arrays;

public enum SmartAppStatus {

  UNKNOWN(false),
  AUTHORIZED(true);

  private final boolean result;

  SmartAppStatus(boolean result) {
    this.result = result;
  }

  public boolean getResult() {
    return result;
  }

  /**
   * Every boolean matches exactly one constant, so the orElse fallback is never reached.
   */
  public static SmartAppStatus getByResult(boolean result) {
    return Arrays.stream(values())
        .filter(smartAppStatus -> smartAppStatus.result == result)
        .findFirst()
        .orElse(UNKNOWN);
  }

}
