package org.cyberix.portal.tools;

import java.util.function.UnaryOperator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.owasp.encoder.Encode;

/**
 * Экранирование пользовательских значений перед выводом на страницу, по месту вывода (Target).
 */
public class XssSanitizer {

    /**
     * Место вывода значения и соответствующее экранирование (OWASP encoder).
     */
    public enum Target {
        /** Text or a quoted attribute value of HTML. */
        HTML(Encode::forHtml),
        /** A CSS property value or string. */
        CSS(Encode::forCssString),
        /** The address inside a CSS url(...). */
        CSS_URL(Encode::forCssUrl),
        /** A JavaScript string literal. */
        JAVA_SCRIPT(Encode::forJavaScript);

        private final UnaryOperator<String> encoder;

        Target(UnaryOperator<String> encoder) {
            this.encoder = encoder;
        }

        /**
         * null stays null, so a missing value can still be told apart from an empty one.
         */
        public String escape(String value) {
            return value == null ? null : encoder.apply(value);
        }
    }

    /**
     * Returns a copy in which every string value, at any depth, is escaped for the target. Keys,
     * numbers, booleans and nulls are kept as they are.
     */
    public JSONObject sanitizeJSON(JSONObject json, Target target) {
        JSONObject result = new JSONObject();
        for (String key : json.keySet()) {
            result.put(key, sanitizeValue(json.get(key), target));
        }
        return result;
    }

    /**
     * Same as {@link #sanitizeJSON} for an array.
     */
    public JSONArray sanitizeJSONArray(JSONArray array, Target target) {
        JSONArray result = new JSONArray();
        for (Object value : array) {
            result.put(sanitizeValue(value, target));
        }
        return result;
    }

    private Object sanitizeValue(Object value, Target target) {
        if (value instanceof String) {
            return target.escape((String) value);
        } else if (value instanceof JSONObject) {
            return sanitizeJSON((JSONObject) value, target);
        } else if (value instanceof JSONArray) {
            return sanitizeJSONArray((JSONArray) value, target);
        }
        return value;
    }
}
