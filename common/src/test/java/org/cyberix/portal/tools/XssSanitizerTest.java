/*
 * Escapes one string for each output target and pins the exact escaped text, then checks that
 * sanitizing JSON escapes strings at every nesting level.
 */
package org.cyberix.portal.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.cyberix.portal.tools.XssSanitizer.Target;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class XssSanitizerTest {

    /**
     * Closes a quoted value, ends a style block and opens a script, so each target has characters
     * it must escape.
     */
    private static final String ATTACK = "x\"</style><script>alert('1')</script>";

    @Test
    void eachTargetEscapesForItsPlace() {
        assertEquals("x&#34;&lt;/style&gt;&lt;script&gt;alert(&#39;1&#39;)&lt;/script&gt;", Target.HTML.escape(ATTACK));
        // CSS writes a backslash and hex code, followed by a space only when the next character is
        // a hex digit. That is why \3e alert and \27 1 have a space and \2fstyle has none.
        assertEquals("x\\22\\3c\\2fstyle\\3e\\3cscript\\3e alert(\\27 1\\27)\\3c\\2fscript\\3e", Target.CSS.escape(ATTACK));
        assertEquals("a\\28 b\\29", Target.CSS_URL.escape("a(b)"));
        // JavaScript escapes quotes as \x22 and \x27 and / as \/, while leaving < and > as they
        // are.
        assertEquals("x\\x22<\\/style><script>alert(\\x271\\x27)<\\/script>", Target.JAVA_SCRIPT.escape(ATTACK));
        // Plain style values stay usable, a missing value stays missing
        assertEquals("rgba(0,0,0,0.5)", Target.CSS.escape("rgba(0,0,0,0.5)"));
        assertNull(Target.HTML.escape(null));
    }

    @Test
    void jsonStringsAreEscapedAtAnyDepth() {
        JSONObject json = new JSONObject("{\"a\":\"<b>\",\"n\":5,\"o\":{\"l\":[\"<i>\",true]}}");

        // The number and the boolean are untouched, while the string in the nested object's array
        // is escaped.
        JSONObject result = new XssSanitizer().sanitizeJSON(json, Target.HTML);

        assertEquals("{\"a\":\"&lt;b&gt;\",\"n\":5,\"o\":{\"l\":[\"&lt;i&gt;\",true]}}", result.toString());
    }
}
