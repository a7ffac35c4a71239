/*
 * Builds an SMS text by replacing %name% placeholders in a template with values stored through
 * chained setters, and picks the date format and one-message length from the portal language:
 * 12-hour English dates and 160 characters for English, 24-hour dates and 70 characters otherwise.
 * Each setter puts its value into one map keyed by the full placeholder text, and format() applies
 * the whole map. When SSID truncation is requested, format() fills in everything else first and
 * then cuts the SSID so the text fits one message. Static helpers test whether a template holds
 * the password or auth-url placeholder.
 */
package org.cyberix.portal.object;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.cyberix.portal.core.MessageName;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.database.dao.MessagesDao;
import org.jetbrains.annotations.NotNull;

import static org.apache.commons.lang3.StringUtils.defaultIfEmpty;
import static org.apache.commons.lang3.StringUtils.truncate;
import static org.apache.commons.lang3.StringUtils.wrap;

public class MessageTemplate {

    /**
     * Examples: the 24h form gives "05.03,14:07". The 12h month and AM/PM text are in
     * English.
     */
    private static final DateTimeFormatter DATE_TIME_24H_FORMATTER = DateTimeFormatter.ofPattern("dd.MM,HH:mm");
    private static final DateTimeFormatter DATE_TIME_12H_FORMATTER = DateTimeFormatter.ofPattern("dd,MMM,hh:mma", Locale.ENGLISH);
    public static final int SMS_LENGTH_DEFAULT = 70;
    public static final int SMS_LENGTH_EN = 160;

    private static final String PHONE_PLACEHOLDER = placeholder("phone");
    private static final String PASSWORD_PLACEHOLDER = placeholder("password");
    private static final String LAST_DATE_PLACEHOLDER = placeholder("lastdate");
    private static final String AUTH_URL_PLACEHOLDER = placeholder("auth-url");
    private static final String SSID_PLACEHOLDER = placeholder("ssid");

    /**
     * Capacity 6 with load factor 1 holds the five placeholders without resizing.
     */
    private final Map<String, String> placeholders = new HashMap<>(6, 1);
    private final String messageTemplate;
    private final DateTimeFormatter dateFormatter;
    private final int oneMessageLength;
    /**
     * Read only by format(); setSsid is the only place that sets it.
     */
    private boolean truncateSsid = false;

    public MessageTemplate(String messageTemplate, PortalLanguage language) {
        this.messageTemplate = Objects.requireNonNull(messageTemplate);
        if (language.equals(PortalLanguage.ENGLISH)) {
            this.dateFormatter = DATE_TIME_12H_FORMATTER;
            this.oneMessageLength = SMS_LENGTH_EN;
        } else {
            this.dateFormatter = DATE_TIME_24H_FORMATTER;
            this.oneMessageLength = SMS_LENGTH_DEFAULT;
        }
    }

    public static boolean containsPassword(String messageTemplate) {
        return messageTemplate.contains(PASSWORD_PLACEHOLDER);
    }

    public static boolean containsAuthUrl(Portal portal, MessagesDao messagesDao, PortalLanguage lang,
                                          String smsTemplateDefault) {
        // A stored template that is null or empty falls back to the given default before the
        // %auth-url% check.
        return defaultIfEmpty(
                messagesDao.getMessage(portal.getId(), lang, MessageName.SMS_TEMPLATE),
                smsTemplateDefault)
                .contains(AUTH_URL_PLACEHOLDER);
    }

    public MessageTemplate setPhone(String phone) {
        placeholders.put(PHONE_PLACEHOLDER, Objects.requireNonNull(phone));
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
        this.truncateSsid = truncate;
        return this;
    }

    @NotNull
    public String format() {
        if (messageTemplate.contains(SSID_PLACEHOLDER)) {
            if (!truncateSsid) {
                return substitute(placeholders);
            }

            // Taking the SSID out of the map makes substitute leave the literal %ssid% in place so
            // its length can be measured. The removal persists, so a second format() without
            // another setSsid keeps %ssid% unreplaced.
            String ssid = placeholders.remove(SSID_PLACEHOLDER);
            String message = substitute(placeholders);

            if (ssid == null) {
                return message;
            }

            // Room left for the SSID is the message length minus everything except the 6-character
            // %ssid%. Example: a 50-character result with a 70-character limit gives 70 - (50 - 6)
            // = 26. A result already over the limit is clamped to 1 character. The sum assumes
            // %ssid% occurs once.
            int maxSsidLength = oneMessageLength - (message.length() - SSID_PLACEHOLDER.length());
            if (maxSsidLength < 1) {
                maxSsidLength = 1;
            }

            ssid = truncate(ssid, maxSsidLength);
            // String.replace swaps every occurrence, so each copy of %ssid% gets the same
            // truncated value.
            return message.replace(SSID_PLACEHOLDER, ssid);
        }

        return substitute(placeholders);
    }

    /**
     * Each key is replaced everywhere with String.replace, in the map's iteration order.
     * Placeholders with no stored value stay in the text as they are.
     */
    private String substitute(Map<String, String> placeholders) {
        String message = this.messageTemplate;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            message = message.replace(entry.getKey(), entry.getValue());
        }

        return message;
    }

    private static String placeholder(String name) {
        // For example, "phone" becomes "%phone%".
        return wrap(name, "%");
    }
}
