/*
 * Builds CSS text from a JSON design object. The color, size and font helpers check and format
 * each setting, and put stores the result under its selector only when it is not null, so invalid
 * or missing settings add nothing. Sections and their properties keep the order of their first
 * put. generateCss then prints each section as one rule block.
 */
package org.cyberix.portal.css;

import static java.lang.String.format;
import static java.util.Locale.ROOT;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * Генератор CSS портала из настроек дизайна: обратное преобразование к CustomCssConverter, те же
 * секции и свойства. Цвета хранятся как "rrggbb" или "aarrggbb", размеры в пикселах, шрифты по
 * имени. Отсутствующая настройка не попадает в CSS.
 */
@Component
public class CssGenerator {

    /**
     * Сформировать CSS по настройкам дизайна
     *
     * @param style настройки дизайна
     * @return содержимое css-файла
     */
    public String generateCss(JSONObject style) {
        // Insertion order decides output order, and a selector whose values are all null never
        // gets an entry, so no empty block is printed.
        final Map<String, Map<String, String>> sections = new LinkedHashMap<>();

        put(sections, ".color-background", "background-color", color(style, "backgroundColor"));
        // With the default true, a missing key keeps the background image; only an explicit false
        // writes background-image: none.
        if (!style.optBoolean("showBackgroundImage", true)) {
            put(sections, ".custom-wrap", "background-image", "none");
        }
        put(sections, ".custom-main", "background-color", color(style, "contentBackground"));
        put(sections, ".custom-top", "background-color", color(style, "headerBackground"));
        put(sections, ".custom-top", "display", style.optBoolean("hiddenHeader") ? "none" : null);
        put(sections, ".custom-font", "color", color(style, "textColor"));
        put(sections, ".custom-font", "font-family", font(style, "textFontFamily"));
        put(sections, ".custom-header", "color", color(style, "titleColor"));
        put(sections, ".custom-header", "font-family", font(style, "titleFontFamily"));
        put(sections, ".custom-input", "color", color(style, "inputTextColor"));
        put(sections, ".custom-input", "background-color", color(style, "inputBackground"));
        put(sections, ".custom-input", "font-family", font(style, "inputFontFamily"));
        put(sections, ".custom-input", "border-width", size(style, "inputBorderWidth"));
        put(sections, ".custom-input", "border-radius", size(style, "inputBorderRadius"));
        put(sections, ".custom-input", "border-color", color(style, "inputBorderColor"));
        put(sections, ".primary-button", "border-width", size(style, "buttonBorderWidth"));
        put(sections, ".primary-button", "border-radius", size(style, "buttonBorderRadius"));
        put(sections, ".primary-button", "border-color", color(style, "buttonBorderColor"));
        put(sections, ".primary-button", "color", color(style, "buttonPrimaryTextColor"));
        button(sections, ".primary-button", style, "buttonPrimary");
        put(sections, ".slave-button", "color", color(style, "buttonSecondaryTextColor"));
        button(sections, ".slave-button", style, "buttonSecondary");
        // A true or missing flag maps to null, which adds nothing; only false hides the element.
        put(sections, ".custom-banner", "display", style.optBoolean("showLeftBanner", true) ? null : "none");
        put(sections, ".custom-logo", "display", style.optBoolean("showLogo", true) ? null : "none");

        final StringBuilder css = new StringBuilder();
        sections.forEach((selector, attributes) -> {
            css.append(selector).append(" {\n");
            // Each property goes on its own line with four spaces of indent, so a hidden header
            // prints ".custom-top {", "    display: none;", "}".
            attributes.forEach((name, value) -> css.append("    ").append(name).append(": ").append(value).append(";\n"));
            css.append("}\n");
        });
        return css.toString();
    }

    /**
     * Кнопка с градиентом сверху вниз либо со сплошным фоном.
     */
    private static void button(Map<String, Map<String, String>> sections, String selector, JSONObject style,
                               String prefix) {
        final String background = color(style, prefix + "Background");
        final String gradientColor = color(style, prefix + "GradientColor");
        // The gradient needs the flag and both colors to be valid; otherwise the solid background
        // is used and the gradient color is dropped, so buttonPrimaryGradient true with an invalid
        // buttonPrimaryGradientColor yields only background-color.
        if (style.optBoolean(prefix + "Gradient") && background != null && gradientColor != null) {
            put(sections, selector, "background-image",
                    format(ROOT, "linear-gradient(to bottom, %s, %s)", background, gradientColor));
        } else {
            put(sections, selector, "background-color", background);
        }
    }

    private static void put(Map<String, Map<String, String>> sections, String selector, String name,
                            @Nullable String value) {
        if (value != null) {
            sections.computeIfAbsent(selector, key -> new LinkedHashMap<>()).put(name, value);
        }
    }

    /**
     * Six or eight hex digits; matches() requires the whole string to fit, so a leading "#" fails
     * and the setting is skipped.
     */
    private static final Pattern COLOR = Pattern.compile("[\\dA-Fa-f]{6}([\\dA-Fa-f]{2})?");

    /**
     * "ff1122" -> #ff1122, "190a141e" -> rgba(10, 20, 30, 0.1)
     */
    private static @Nullable String color(JSONObject style, String key) {
        final String value = style.optString(key, null);
        if (value == null || !COLOR.matcher(value).matches()) {
            return null;
        }
        if (value.length() == 6) {
            return "#" + value;
        }
        // Eight hex digits can exceed int range, so they are parsed as long and cast to int,
        // keeping the low 32 bits; >>> reads alpha without sign extension, so "ff000000" gives
        // opacity 1.0. For "190a141e": alpha 0x19 = 25, 25/255 = 0.098, rounded to 0.1; red 10,
        // green 20, blue 30.
        final int argb = (int) Long.parseLong(value, 16);
        return format(ROOT, "rgba(%d, %d, %d, %s)", (argb >> 16) & 0xff, (argb >> 8) & 0xff, argb & 0xff,
                Float.toString(Math.round(((argb >>> 24) / 255f) * 100) / 100f));
    }

    private static @Nullable String size(JSONObject style, String key) {
        // isNull is true for a missing key or JSON null; otherwise optInt reads the value, so 2
        // becomes "2px".
        return style.isNull(key) ? null : style.optInt(key) + "px";
    }

    private static @Nullable String font(JSONObject style, String key) {
        final String value = style.optString(key, null);
        // An empty name counts as missing; "Roboto" becomes "'Roboto', sans-serif", with
        // sans-serif as the fallback.
        return value == null || value.isEmpty() ? null : "'" + value + "', sans-serif";
    }
}
