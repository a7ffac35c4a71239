/*
 * Builds one outgoing SMS or email text from a stored template by replacing %name% placeholders
 * with values given through chainable setters, then calling format. The setters fill a shared
 * placeholder map and format reads it. The language passed to the constructor fixes both the date
 * style and the single-SMS length used to shorten the SSID when truncation is asked for. A
 * truncating format call removes the SSID entry from the map, so setSsid must be called again
 * before formatting a second time.
 */
package org.cyberix.portal.object;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.core.MessageName;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.database.dao.MessagesDao;
import org.jetbrains.annotations.NotNull;

public class MessageTemplate {

    /**
     * Non-English portals get a 24-hour date such as 05.03,14:30; English uses a 12-hour clock
     * with English month names, giving 05,Mar,02:30PM.
     */
    private static final DateTimeFormatter DATE_TIME_24H_FORMATTER =
        DateTimeFormatter.ofPattern("dd.MM,HH:mm");
    private static final DateTimeFormatter DATE_TIME_12H_FORMATTER =
        DateTimeFormatter.ofPattern("dd,MMM,hh:mma", Locale.ENGLISH);

    public static final int SMS_LENGTH_DEFAULT = 70;

    public static final int SMS_LENGTH_EN = 160;

    public static final int EMAIL_LENGTH = 1024;

    public static final int EMAIL_THEME_LENGTH = 128;

    /**
     * Template tokens are matched literally, so the template must spell them exactly, e.g.
     * %auth-url%.
     */
    private static final String PHONE_PLACEHOLDER = placeholder("phone");

    private static final String EMAIL_PLACEHOLDER = placeholder("email");

    private static final String PASSWORD_PLACEHOLDER = placeholder("password");

    private static final String LAST_DATE_PLACEHOLDER = placeholder("lastdate");

    private static final String AUTH_URL_PLACEHOLDER = placeholder("auth-url");

    private static final String SSID_PLACEHOLDER = placeholder("ssid");

    /**
     * Sized for the six placeholders so filling them never resizes the map; setting one twice
     * keeps only the last value.
     */
    private final Map<String, String> placeholders = new HashMap<>(7, 1f);

    private final String messageTemplate;

    private final DateTimeFormatter dateFormatter;

    private final int oneMessageLength;

    /**
     * Set by setSsid; when true, format shortens the SSID to fit one SMS.
     */
    private boolean truncateSsid = false;

    public MessageTemplate(String messageTemplate, PortalLanguage language) {
        this.messageTemplate = Objects.requireNonNull(messageTemplate);
        if (language.equals(PortalLanguage.ENGLISH)) {
            dateFormatter = DATE_TIME_12H_FORMATTER;
        } else {
            dateFormatter = DATE_TIME_24H_FORMATTER;
        }
        oneMessageLength = getOneMessageLength(language);
    }

    public static boolean containsPassword(String messageTemplate) {
        return messageTemplate.contains(PASSWORD_PLACEHOLDER);
    }

    /**
     * Reads the portal's stored SMS template for the language and, when it is null or empty,
     * checks the given default template instead.
     */
    public static boolean containsAuthUrl(
        Portal portal, MessagesDao messagesDao, PortalLanguage lang,
        String smsTemplateDefault
    ) {
        return StringUtils.defaultIfEmpty(
            messagesDao.getMessage(portal.getId(), lang, MessageName.SMS_TEMPLATE),
                smsTemplateDefault
        ).contains(AUTH_URL_PLACEHOLDER);
    }

    public MessageTemplate setPhone(String phone) {
        placeholders.put(PHONE_PLACEHOLDER, Objects.requireNonNull(phone));
        return this;
    }

    public MessageTemplate setEmail(String email) {
        placeholders.put(EMAIL_PLACEHOLDER, Objects.requireNonNull(email));
        return this;
    }

    public MessageTemplate setPassword(String password) {
        placeholders.put(PASSWORD_PLACEHOLDER, Objects.requireNonNull(password));
        return this;
    }

    public MessageTemplate setLastDate(ZonedDateTime lastDate) {
        placeholders.put(LAST_DATE_PLACEHOLDER, dateFormatter.format(Objects.requireNonNull(lastDate)));
        return this;
    }

    public MessageTemplate setAuthUrl(String authUrl) {
        placeholders.put(AUTH_URL_PLACEHOLDER, Objects.requireNonNull(authUrl));
        return this;
    }

    public MessageTemplate setSsid(String ssid, boolean truncate) {
        placeholders.put(SSID_PLACEHOLDER, Objects.requireNonNull(ssid));
        truncateSsid = truncate;
        return this;
    }

    @NotNull
    public String format() {
        if (messageTemplate.contains(SSID_PLACEHOLDER)) {
            if (!truncateSsid) {
                return substitute(placeholders);
            } else {
                // Taking the SSID out first leaves %ssid% in the substituted message, so the rest
                // of the message can be measured without it.
                String ssid = placeholders.remove(SSID_PLACEHOLDER);
                String message = substitute(placeholders);
                if (ssid == null) {
                    return message;
                } else {
                    // размер сообщения (без учета плейсхолдера)
                    // должен быть не более размера одного смс (семьдесят или сто шестьдесят символов)
                    // если больше, размер плейсхолдера SSID_PLACEHOLDER
                    // выделяется на не более, чем 1 символ
                    int maxSsidLength = oneMessageLength - (
                        message.length() - SSID_PLACEHOLDER.length()
                    );
                    // Example: a 70-character limit and a 50-character message, placeholder
                    // included, leave 70 - (50 - 6) = 26 characters; an 80-character message gives
                    // -4, raised to 1.
                    if (maxSsidLength < 1) {
                        maxSsidLength = 1;
                    }
                    // обрезаем SSID для сообщения
                    ssid = StringUtils.truncate(ssid, maxSsidLength);
                }
                // Every %ssid% occurrence gets the same, possibly shortened, SSID.
                return message.replace(SSID_PLACEHOLDER, ssid);
            }
        } else {
            return substitute(placeholders);
        }
    }

    /**
     * Replaces each key in turn as literal text; placeholders without a value stay in the text as
     * written.
     */
    private String substitute(Map<String, String> valueMap) {
        String s = messageTemplate;
        for (Map.Entry<String, String> val : valueMap.entrySet()) {
            s = s.replace(val.getKey(), val.getValue());
        }
        return s;
    }

    private static String placeholder(String name) {
        return StringUtils.wrap(name, "%");
    }

    public static int getOneMessageLength(PortalLanguage language) {
        if (language.equals(PortalLanguage.ENGLISH)) {
            return MessageTemplate.SMS_LENGTH_EN;
        } else {
            return MessageTemplate.SMS_LENGTH_DEFAULT;
        }
    }

}
