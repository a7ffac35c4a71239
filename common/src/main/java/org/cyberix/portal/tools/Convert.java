/*
 * Static formatting helpers for timing log lines, byte counts, durations, MAC addresses and money
 * amounts.
 */
package org.cyberix.portal.tools;

import org.cyberix.portal.core.PortalLanguage;

public final class Convert {

  private Convert() {
    throw new UnsupportedOperationException();
  }

  public static String time(String cmd, long workTime, Object addInfo) {
    return "[" + cmd + "; time (ms) = " + workTime + "; " + addInfo + "].";
  }

  public static String bytesToStr(Long bytes) {
    final int unit = 1024;
    if (bytes == null) {
      return "0";
    }
    if (bytes < unit) {
      return String.valueOf(bytes);
    }
    // The exponent is the whole part of the base-1024 logarithm: 1536 gives exp 1, prefix 'K' and
    // "1.5 K".
    int exp = (int) (Math.log(bytes) / Math.log(unit));
    char pre = ("KMGTPE").charAt(exp - 1);
    // String.format uses the default locale, so the decimal separator may be a comma.
    return String.format("%.1f %s", bytes / Math.pow(unit, exp), pre);
  }

  public static String secondsToStr(Long seconds, PortalLanguage language) {
    if (seconds == null) {
      return "0";
    }
    // Example: 90061 seconds splits into 1 day, 1 hour, 1 minute and 1 second; zero yields an
    // empty string and null yields "0".
    final int days = (int) (long) seconds / (3600 * 24);
    seconds -= days * 3600 * 24;
    final int hours = (int) (long) seconds / 3600;
    seconds -= hours * 3600;
    final int mins = (int) (long) seconds / 60;
    seconds -= mins * 60;
    final int secs = seconds.intValue();
    // Any language other than ENGLISH gets the Russian abbreviations.
    final boolean english = language == PortalLanguage.ENGLISH;
    final String dayStr = english ? " d. " : " д. ";
    final String hourStr = english ? " h. " : " ч. ";
    final String minStr = english ? " min. " : " мин. ";
    final String secStr = english ? " sec. " : " сек. ";
    return (days > 0 ? days + dayStr : "") + (hours > 0 ? hours + hourStr : "") +
        (mins > 0 ? mins + minStr : "") + (secs > 0 ? secs + secStr : "");
  }

  public static String normalizeMac(String input) {
    // "aa-bb-cc" becomes "AA:BB:CC".
    return input.replaceAll("-", ":").toUpperCase();
  }

  public static int convertRublesToKopecks(float rubles) {
    // Multiplies by 100 and rounds to the nearest kopeck, so 12.5 rubles becomes 1250.
    return (int) Math.round(rubles * Math.pow(10, 2));
  }
}
