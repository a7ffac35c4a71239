/*
 * Turns the text of a CSS file into a flat JSON object of design settings. First, regexes split
 * the text into a map from selector to its property/value pairs. Then convert reads chosen
 * properties from known selectors and normalises each value. Colors become hex strings without
 * '#', sizes become integers, font stacks become their first family, and button gradients become a
 * pair of top and bottom colors. Each helper returns null for a missing or unreadable value, and
 * org.json's put with a null value leaves that key out of the result.
 */
package org.cyberix.portal.management.content;

import static java.lang.String.format;
import static java.util.Collections.emptyMap;
import static java.util.Collections.unmodifiableMap;
import static java.util.Locale.ROOT;
import static java.util.regex.Pattern.DOTALL;
import static java.util.regex.Pattern.compile;
import static org.apache.commons.lang3.ObjectUtils.defaultIfNull;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * Парсер css-файла для formcustom
 */
public class CustomCssConverter {

    /**
     * A section is one whitespace-free token, then '{' and a line break, then a body that DOTALL
     * lets span lines, ending lazily at the first line break followed by '}'. Single-line blocks
     * are not matched, and for "a, b {" only "b" becomes the key.
     */
    private static final Pattern PATTERN_SECTION = compile("(\\S+)\\s*\\{\r?\n(.*?)\r?\n\\}", DOTALL);
    /**
     * The value runs verbatim up to the semicolon, so a space before ';' stays in it. A
     * declaration without a closing semicolon is skipped.
     */
    private static final Pattern PATTERN_ATTRIBUTE = compile("([\\w\\-]+)\\s*:\\s*([^;]+);");
    /**
     * Exactly six hex digits; the helpers use matches(), so three-digit forms give null.
     */
    private static final Pattern PATTERN_HEX_COLOR = compile("#([\\dA-Fa-f]{6})");
    private static final Pattern PATTERN_RGB_COLOR = compile("rgb\\((\\d+),\\s*(\\d+),\\s*(\\d+)\\)");
    /**
     * The alpha needs a leading digit: "0.5" matches but ".5" does not.
     */
    private static final Pattern PATTERN_RGBA_COLOR = compile("rgba\\((\\d+),\\s*(\\d+),\\s*(\\d+),\\s*(\\d(?:\\.\\d+)?)\\)");
    /**
     * An optional "px" suffix is allowed; "1.5px" or "2em" fail and give null.
     */
    private static final Pattern PATTERN_SIZE = compile("(\\d+)(?:px)?");
    /**
     * Each stop is text without commas, optionally followed by one parenthesised group, so an
     * rgb(...) stop with inner commas can still match through backtracking.
     */
    private static final Pattern PATTERN_GRADIENT = compile("linear-gradient\\(to (\\w+),\\s*([^,]+(?:\\([^)]+\\))?),\\s*([^,]+(?:\\([^)]+\\))?)\\)");
    /**
     * A single-quoted first name goes to group 1; otherwise text up to the first comma or quote
     * goes to group 2. Anything after a comma is ignored.
     */
    private static final Pattern PATTERN_FONT = compile("(?:'([^']+)'|([^,']+))(?:,.+)?");

    /**
     * Only these four names are recognised; any other color name parses to null.
     */
    private static final Map<String, String> NAMED_COLORS;
    static {
        final Map<String, String> colors = new HashMap<>();
        colors.put("black", "000000");
        colors.put("gray", "808080");
        colors.put("silver", "c0c0c0");
        colors.put("white", "ffffff");
        NAMED_COLORS = unmodifiableMap(colors);
    }

    /**
     * Сформировать настройки дизайна
     *
     * @param cssContent содержимое css-файла
     * @return настройки дизайна
     */
    public JSONObject convert(final String cssContent) {
        // A missing selector falls back to an empty map, so every lookup below yields null instead
        // of throwing.
        final Map<String, Map<String, String>> sections = parseCss(cssContent);

        final JSONObject json = new JSONObject();
        Map<String, String> section;

        // общие настройки
        section = sections.getOrDefault(".color-background", emptyMap());
        json.put("backgroundColor", parseColor(section.get("background-color")));

        // фоновое изображение
        section = sections.getOrDefault(".custom-wrap", emptyMap());
        // Only the presence of the property counts, not its value. When it is absent, the key is
        // not written at all rather than set to false.
        if (section.containsKey("background-image")) {
            json.put("showBackgroundImage", true);
        }

        // контентная область
        section = sections.getOrDefault(".custom-main", emptyMap());
        json.put("contentBackground", parseColor(section.get("background-color")));

        // шапка страницы
        section = sections.getOrDefault(".custom-top", emptyMap());
        json.put("headerBackground", parseColor(section.get("background-color")));
        // True only when display is exactly "none"; a missing section gives false.
        json.put("hiddenHeader", "none".equals(section.get("display")));

        // основной шрифт
        section = sections.getOrDefault(".custom-font", emptyMap());
        json.put("textColor", parseColor(section.get("color")));
        json.put("textFontFamily", parsePrimaryFont(section.get("font-family")));

        // шрифт заголовка
        section = sections.getOrDefault(".custom-header", emptyMap());
        json.put("titleColor", parseColor(section.get("color")));
        json.put("titleFontFamily", parsePrimaryFont(section.get("font-family")));

        // вводимые поля
        section = sections.getOrDefault(".custom-input", emptyMap());
        json.put("inputTextColor", parseColor(section.get("color")));
        json.put("inputBackground", parseColor(section.get("background-color")));
        json.put("inputFontFamily", parsePrimaryFont(section.get("font-family")));
        json.put("inputBorderWidth", parseSize(section.get("border-width")));
        json.put("inputBorderRadius", parseSize(section.get("border-radius")));
        json.put("inputBorderColor", parseColor(section.get("border-color")));

        // основные кнопки
        section = sections.getOrDefault(".primary-button", emptyMap());
        json.put("buttonBorderWidth", parseSize(section.get("border-width")));
        json.put("buttonBorderRadius", parseSize(section.get("border-radius")));
        json.put("buttonBorderColor", parseColor(section.get("border-color")));
        json.put("buttonPrimaryTextColor", parseColor(section.get("color")));
        // The gradient is used only when both colors parsed. Otherwise the plain background color
        // is used and no gradient color key is written.
        final Pair<String, String> gradient = parseGradient(section.get("background-image"));
        if ((gradient.getLeft() != null) && (gradient.getRight() != null)) {
            json.put("buttonPrimaryBackground", gradient.getLeft());
            json.put("buttonPrimaryGradient", true);
            json.put("buttonPrimaryGradientColor", gradient.getRight());
        } else {
            json.put("buttonPrimaryBackground", parseColor(section.get("background-color")));
            json.put("buttonPrimaryGradient", false);
        }

        // дополнительные кнопки
        section = sections.getOrDefault(".slave-button", emptyMap());
        json.put("buttonSecondaryTextColor", parseColor(section.get("color")));
        final Pair<String, String> gradient1 = parseGradient(section.get("background-image"));
        if ((gradient1.getLeft() != null) && (gradient1.getRight() != null)) {
            json.put("buttonSecondaryBackground", gradient1.getLeft());
            json.put("buttonSecondaryGradient", true);
            json.put("buttonSecondaryGradientColor", gradient1.getRight());
        } else {
            json.put("buttonSecondaryBackground", parseColor(section.get("background-color")));
            json.put("buttonSecondaryGradient", false);
        }

        // боковой баннер
        section = sections.getOrDefault(".custom-banner", emptyMap());
        // Unlike hiddenHeader, this is inverted: a missing section or property still gives true.
        json.put("showLeftBanner", !"none".equals(section.get("display")));

        // логотип
        section = sections.getOrDefault(".custom-logo", emptyMap());
        json.put("showLogo", !"none".equals(section.get("display")));

        return json;
    }

    /**
     * Извлечь секции css
     *
     * @param cssContent содержимое css-файла
     * @return секции css
     */
    protected static Map<String, Map<String, String>> parseCss(final String cssContent) {
        final Map<String, Map<String, String>> result = new HashMap<>();
        final Matcher sectionMatcher = PATTERN_SECTION.matcher(cssContent);
        // Sections with the same key replace earlier ones wholesale instead of merging.
        while (sectionMatcher.find()) {
            final String sectionName = sectionMatcher.group(1);
            final String sectionContent = sectionMatcher.group(2);
            final Map<String, String> section = new HashMap<>();

            // извлекаем аттрибуты css для секции
            final Matcher attributeMatcher = PATTERN_ATTRIBUTE.matcher(sectionContent);
            while (attributeMatcher.find()) {
                final String attrName = attributeMatcher.group(1);
                final String attrValue = attributeMatcher.group(2);
                // A repeated property inside one section keeps its last value.
                section.put(attrName, attrValue);
            }

            result.put(sectionName, section);
        }
        return result;
    }

    /**
     * Получить значение цвета, либо null при ошибке
     *
     * @param input строковое представление цвета
     * @return цвет, либо null при ошибке
     */
    protected static @Nullable String parseColor(@Nullable final String input) {
        if (input == null) {
            return null;
        }

        // именованные цвета
        final String namedColor = NAMED_COLORS.get(input.toLowerCase(ROOT));
        if (namedColor != null) {
            return namedColor;
        }

        // #FF1122 -> FF1122
        final Matcher hexMatcher = PATTERN_HEX_COLOR.matcher(input);
        // The original letter case is kept, so "#FF1122" returns "FF1122".
        if (hexMatcher.matches()) {
            return hexMatcher.group(1);
        }

        // rgb(10, 20, 30) -> 0a141e
        final Matcher rgbMatcher = PATTERN_RGB_COLOR.matcher(input);
        if (rgbMatcher.matches()) {
            final int r = Integer.parseInt(rgbMatcher.group(1));
            final int g = Integer.parseInt(rgbMatcher.group(2));
            final int b = Integer.parseInt(rgbMatcher.group(3));
            // Each component is printed as at least two lowercase hex digits: 10, 20, 30 gives
            // 0a141e.
            return format(ROOT, "%02x%02x%02x", r, g, b);
        }

        // rgba(10, 20, 30, 0.1) -> 190a141e
        final Matcher rgbaMatcher = PATTERN_RGBA_COLOR.matcher(input);
        if (rgbaMatcher.matches()) {
            final int r = Integer.parseInt(rgbaMatcher.group(1));
            final int g = Integer.parseInt(rgbaMatcher.group(2));
            final int b = Integer.parseInt(rgbaMatcher.group(3));
            final float a = Float.parseFloat(rgbaMatcher.group(4));
            // Alpha goes first and is truncated after scaling: 0.1 × 255 = 25.5 becomes 25 = 0x19,
            // so rgba(10, 20, 30, 0.1) gives 190a141e. An alpha of 1 gives ff.
            return format(ROOT, "%02x%02x%02x%02x", (int) (a * 255f), r, g, b);
        }

        return null;
    }

    /**
     * Извлечь основной и дополнительный цвета градиента для кнопок
     *
     * @param input css градиента
     * @return основной и дополнительный цвета градиента, либо {@code null, null} при ошибке
     */
    protected static Pair<String, String> parseGradient(@Nullable final String input) {
        if (input == null) {
            return Pair.of(null, null);
        }

        // linear-gradient(to top, #f369d2, #d81ce0) -> d81ce0, f369d2
        final Matcher matcher = PATTERN_GRADIENT.matcher(input);
        if (matcher.matches()) {
            final String direction = matcher.group(1);
            final String firstColor = parseColor(matcher.group(2));
            final String secondColor = parseColor(matcher.group(3));
            // The left color is always the one at the top edge. "to bottom" starts with the first
            // stop at the top, while "to top" puts the second stop at the top, so the pair is
            // swapped.
            switch (direction) {
                case "bottom":
                    return Pair.of(firstColor, secondColor);
                case "top":
                    return Pair.of(secondColor, firstColor);
                // Any other direction, such as left or right, falls through to the null pair. A
                // stop that parseColor rejects also leaves a null side.
                default:
            }
        }

        return Pair.of(null, null);
    }

    /**
     * Извлечь основной шрифт
     *
     * @param input css семейства шрифтов
     * @return основной шрифт, либо null при ошибке
     */
    protected static @Nullable String parsePrimaryFont(@Nullable final String input) {
        if (input == null) {
            return null;
        }

        // 'Montserrat', 'Arial', sans-serif -> Montserrat
        // Verdana -> Verdana
        final Matcher matcher = PATTERN_FONT.matcher(input);
        if (matcher.matches()) {
            // The quoted name wins; otherwise the unquoted text is used as is, so a double-quoted
            // name keeps its quotes.
            return defaultIfNull(matcher.group(1), matcher.group(2));
        }

        return null;
    }

    /**
     * Извлечь размер в пикселах
     *
     * @param input css размера
     * @return размер в пикселах, либо null при ошибке
     */
    protected static @Nullable Integer parseSize(@Nullable final String input) {
        if (input == null) {
            return null;
        }

        // 16px -> 16
        final Matcher matcher = PATTERN_SIZE.matcher(input);
        if (matcher.matches()) {
            // Only the digits are kept: "16px" and "16" both give 16.
            return Integer.parseInt(matcher.group(1));
        }

        return null;
    }
}
