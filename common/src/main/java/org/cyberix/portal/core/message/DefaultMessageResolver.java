package org.cyberix.portal.core.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Year;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.cyberix.portal.core.MessageName;
import org.cyberix.portal.core.PortalLanguage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Преобразует сохраненные значения дефолтных сообщений
 * (например с подстановкой года) в отдаваемые клиенту.
 */
public final class DefaultMessageResolver {

    private static final String YEAR_TOKEN = "@year@";

    /**
     * Anchored at the start: ©, optional whitespace, then the token or a year 2000–2099, followed
     * by whitespace or end of text. "©2023 Text" matches; "© 20234 Text" does not.
     */
    private static final Pattern DEFAULT_YEAR_PATTERN =
            Pattern.compile("^©\\s*(?:" + Pattern.quote(YEAR_TOKEN) + "|20\\d{2})(?=\\s|$)");

    /**
     * Filled lazily per language. computeIfAbsent stores nothing when the loader returns null, so
     * a missing resource is retried on every call.
     */
    private static final Map<PortalLanguage, String> DEFAULT_FOOTER_TEMPLATES = new ConcurrentHashMap<>();

    private static final Logger logger = LoggerFactory.getLogger(DefaultMessageResolver.class);

    private DefaultMessageResolver() {

    }

    /**
     * Преобразует значение сообщения из базы в значение для отдачи клиенту.
     *
     * @param name сообщение
     * @param language локаль сообщения
     * @param text значение из базы
     *
     * @return сообщение для отдачи клиенту
     */
    public static String resolve(MessageName name, PortalLanguage language, String text) {
        // Only FOOTER is transformed; any other name, and null text, pass through unchanged.
        if (text == null || name != MessageName.FOOTER) {
            return text;
        }
        return resolveFooter(language, text);
    }

    private static String resolveFooter(PortalLanguage language, String text) {
        String template = DEFAULT_FOOTER_TEMPLATES.computeIfAbsent(
                language,
                DefaultMessageResolver::loadDefaultFooterTemplate
        );
        // No default template for this language, so the stored text is returned as is.
        if (template == null) {
            return text;
        }

        String currentFooter = resolveYear(template);

        // Stored text equal to the tokenized template, e.g. "© @year@ Text", is the default
        // footer.
        if (text.equals(template)) {
            return currentFooter;
        }

        // Differs from the default only by year, e.g. "© 2021 Text" against "© @year@ Text", so it
        // is treated as default and shown with the current year.
        if (isDefaultFooterWithAnyYear(template, text)) {
            return currentFooter;
        }

        //не дефолтный
        return text;
    }

    /**
     * дефолтный футер согластно файлу messageCustom_.... Plain text, без i18n-частей.
     *
     * @param language язык футера
     *
     * @return шаблон дефолтнгого футера или null, если его не удалось загрузить
     */
    private static String loadDefaultFooterTemplate(PortalLanguage language) {
        String resourceName = "/messageCustom_" + language.getTag() + ".properties";
        try (InputStream inputStream = DefaultMessageResolver.class.getResourceAsStream(resourceName)) {

            if (inputStream == null) {
                return null;
            }
            Properties properties = new Properties();
            // UTF-8 is set explicitly. Properties.load on a bare InputStream reads ISO-8859-1 and
            // would garble ©.
            properties.load(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            String footer = properties.getProperty(MessageName.FOOTER.value());
            // Kept in tokenized form so it can be compared with footers carrying any year.
            return footer == null ? null : normalizeYearToToken(footer);
        } catch (IOException e) {
            logger.error("Failed to load default footer from {}", resourceName, e);
            return null;
        }
    }

    /**
     * приводит год после знака © в начале строки к токену @year@. Для сравнения с дефолтными сообщениями
     *
     * @param text расматриаваемое сообщение
     *
     * @return сообщение с @year@ вместо года
     */
    private static String normalizeYearToToken(String text) {
        // Only a leading © plus year is changed, and the whitespace after © becomes one space:
        // "©2024 Text" becomes "© @year@ Text".
        return DEFAULT_YEAR_PATTERN.matcher(text).replaceFirst("© " + YEAR_TOKEN);
    }

    /**
     * Совпадает ли сообщение с дефолтным с точностью до года.
     *
     * @param template дефолтное сообщение
     * @param text проверяемое сообщение
     *
     * @return true - если сообщение отличается от дефолтного не более чем годом
     */
    private static boolean isDefaultFooterWithAnyYear(String template, String text) {
        return normalizeYearToToken(template).equals(normalizeYearToToken(text));
    }

    /**
     * текущий год в @year@.
     *
     * @param template шаблон для дефолтного года
     *
     * @return сообщение для отдачи клиенту
     */
    private static String resolveYear(String template) {
        // Reads the clock on every call, so the year rolls over without reloading the cached
        // template.
        return template.replace(
                YEAR_TOKEN,
                String.valueOf(Year.now().getValue())
        );
    }
}
