/*
 * Enumerates the portal's text messages, binding each constant to a dotted message key such as
 * "site.title". A static map built from values() lets byValue turn a key back into its constant.
 * toString returns the constant name rather than the key, so callers that need the stored key must
 * use value().
 */
package org.cyberix.portal.core;

import java.util.Map;

import org.cyberix.portal.core.util.EnumUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Названия текстовых сообщений.
 */
public enum MessageName {
    TITLE("site.title"),
    FOOTER("site.descr"),
    SMS_TEMPLATE("sms.msg.template"),
    EMAIL_TEMPLATE("email.msg.template"),
    EMAIL_THEME_TEMPLATE("email.theme.template"),
    INDEX_AUTHENTICATE_BUTTON("portal.index.auth_button.label"),
    INDEX_PMS_AUTHENTICATE_BUTTON("portal.index.pms_auth_button.label"),
    INDEX_MOBILE_ID_BUTTON("portal.index.mobileId_button.label"),
    INDEX_REGISTRATION_BUTTON("portal.index.register_button"),
    INDEX_LOGIN_FIELD_LABEL("portal.index.name_field.label"),
    INDEX_PMS_LOGIN_FIELD_LABEL("portal.index.pms_name_field.label"),
    INDEX_PASSWORD_FIELD_LABEL("portal.index.password_field.label"),
    INDEX_PMS_PASSWORD_FIELD_LABEL("portal.index.pms_password_field.label"),
    INDEX_ADVERTISING_APPROVAL("site.index.advertising.approval"),
    INDEX_CUSTOM_APPROVAL("site.index.custom.approval"),
    INDEX_ESIA_BUTTON("portal.index.esia_button.label"),
    INDEX_ALFA_ID_BUTTON("portal.index.alfa_id_button.label"),
    INDEX_SBER_ID_BUTTON("portal.index.sber_button.label"),
    INDEX_FAN_ID_BUTTON("portal.index.fan_button.label"),
    INDEX_SMS_AUTH_BUTTON("portal.index.sms_auth_button.label"),
    INDEX_CALL_AUTH_BUTTON("portal.index.call_auth_button.label");

    /**
     * Filled once during class initialisation from every constant, keyed on value(); lookups must
     * match these constructor strings exactly.
     */
    private static final Map<String, MessageName> BY_VALUE = EnumUtils.collectToMap(values(), MessageName::value);

    /** Значение текстового сообщения.*/
    private final String value;

    MessageName(String value) {
        this.value = value;
    }

    /**
     * Возвращает значение {@link MessageName}.
     *
     * @return значение, например "site.title".
     */
    public String value() {
        return value;
    }


    /**
     * Returns name(), e.g. FOOTER rather than its key "site.descr".
     */
    @Override
    public String toString() {
        return name();
    }

    /**
     * Позволяет найти {@link MessageName} по его значению.
     *
     * @param value Значение {@link MessageName}.
     *
     * @return {@link MessageName} или null, если таковой нет.
     */
    @SuppressWarnings("java:S1168")
    @Nullable
    public static MessageName byValue(String value) {
        // Exact, case-sensitive lookup with no lowercasing, unlike AuthButtonType.byValue:
        // "site.title" gives TITLE, while "Site.Title" or an unknown key gives null.
        return BY_VALUE.get(value);
    }
}
