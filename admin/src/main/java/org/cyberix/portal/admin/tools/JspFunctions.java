/*
 * Stateless static helpers that substitute defaults for null or empty values, convert durations to
 * whole units, look up media resolution metadata and escape strings for JavaScript.
 */
package org.cyberix.portal.admin.tools;

import java.time.Duration;

import org.cyberix.portal.core.resource.MetaData;
import org.cyberix.portal.management.content.MediaProcessor;
import org.owasp.encoder.Encode;

public final class JspFunctions {

    public static Object defaultIfEmpty(Object object, Object defaultObject) {
        // The empty test uses toString, so any object whose string form is empty, not only "",
        // gets the default.
        return object == null || object.toString().isEmpty() ? defaultObject : object;
    }

    public static Long toMinutes(Duration duration, long defaultValue) {
        // toMinutes truncates, so 90 seconds gives 1, and a null duration gives defaultValue boxed
        // as a Long.
        return duration != null ? duration.toMinutes() : defaultValue;
    }

    public static Long toSeconds(Duration duration, long defaultValue) {
        // getSeconds drops any fractional part, so 1.5 seconds gives 1.
        return duration != null ? duration.getSeconds() : defaultValue;
    }

    public static MetaData getResolution(int resolution) {
        return MediaProcessor.getResolution(resolution);
    }

    public static String escapeJs(String input) {
        return Encode.forJavaScript(input);
    }

    private JspFunctions() {
        throw new UnsupportedOperationException();
    }
}
