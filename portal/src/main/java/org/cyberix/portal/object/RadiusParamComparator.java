/*
 * Orders MercuryAttribute objects by name. Cyberix-User-State comes first. Names with no positive
 * number come next, compared as strings. Names carrying a number follow, ordered by the value of
 * their first digit run, with ties broken by the full string.
 */
package org.cyberix.portal.object;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RadiusParamComparator implements Comparator<MercuryAttribute> {

    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");

    public int compare(MercuryAttribute o1, MercuryAttribute o2) {
        // Null arguments throw rather than being given a position in the order.
        if (o1 == null) throw new NullPointerException("First object is null");
        if (o2 == null) throw new NullPointerException("Second object is null");
        String s1 = o1.getName();
        String s2 = o2.getName();
        // An attribute named Cyberix-User-State always sorts ahead of every other name.
        if (s1.equals("Cyberix-User-State")) {
            return s2.equals("Cyberix-User-State") ? 0 : -1;
        } else if (s2.equals("Cyberix-User-State")) {
            return 1;
        }
        // -1 means "no usable number". find() takes only the first run of digits, so
        // "Acct-3-Foo12" yields 3.
        int num1 = -1, num2 = -1;
        Matcher matcher = NUMBER_PATTERN.matcher(s1);
        if (matcher.find()) {
            String numStr1 = matcher.group();
            try {
                num1 = Integer.parseInt(numStr1);
            } catch (Exception e) {
                // A digit run too long for an int fails to parse and is treated like no number.
                num1 = -1;
            }
        }
        matcher = NUMBER_PATTERN.matcher(s2);
        if (matcher.find()) {
            String numStr2 = matcher.group();
            try {
                num2 = Integer.parseInt(numStr2);
            } catch (Exception e) {
                num2 = -1;
            }
        }
        // Zero counts as no number, so "Attr0" sorts among the plain names, ahead of any numbered
        // name.
        if (num1 < 1 && num2 < 1) {
            return s1.compareTo(s2);
        } else if (num1 < 1) {
            return -1;
        } else if (num2 < 1) {
            return 1;
        }
        // Numeric order differs from string order: "Attr-10" against "Attr-2" gives 10 > 2 and
        // returns 1, whereas compareTo would put "Attr-10" first.
        if (num1 > num2) return 1;
        else if (num1 < num2) return -1;
        else return s1.compareTo(s2);
    }
}
