/*
 * Static helpers for random passwords drawn from one shared SecureRandom, for backslash escaping,
 * and for the small JSON replies that signal a redirect or an error to the client.
 */
package org.cyberix.portal.tools;

import java.security.SecureRandom;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONObject;

public final class Utils {

  private static final SecureRandom RANDOM = new SecureRandom();

  public static String generatePassword(int pwdLength) {
    // numeric password from a cryptographically strong source
    return RandomStringUtils.random(pwdLength, 0, 0, false, true, null, RANDOM);
  }

  /**
   * A password of the enabled kinds of characters; digits only when no kind is enabled.
   */
  public static String generatePassword(int pwdLength, boolean letters, boolean numbers, boolean specCharacters) {
    // Letters alone give 52 characters and all three kinds give 75 (52 letters, 10 digits and 13
    // specials).
    String chars = (letters ? "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" : "")
        + (numbers || !letters && !specCharacters ? "0123456789" : "")
        + (specCharacters ? "!#$%&*+-=?@^_" : "");
    // Characters are picked by index from the whole alphabet, range 0 to chars.length() minus 1.
    return RandomStringUtils.random(pwdLength, 0, chars.length(), false, false, chars.toCharArray(), RANDOM);
  }

  public static String escapeSlashes(String element) {
    // Each backslash is doubled, so a\b becomes a\\b.
    return element.replace("\\", "\\\\");
  }

  public static String jsonRedirect(String redirect) {
    return new JSONObject()
        .put("success", true)
        .put("redirect", redirect)
        .toString();
  }

  public static String showError(String message) {
    return new JSONObject()
        .put("success", false)
        .put("error", message)
        .toString();
  }

  private Utils() {
    throw new UnsupportedOperationException();
  }
}
