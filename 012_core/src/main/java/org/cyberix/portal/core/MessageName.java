/*
 * Pairs each message constant with a dotted key string and supports the reverse lookup through one
 * static map that is built from every constant when the enum initializes. The key and the constant
 * name are kept apart: value() gives the key and toString() gives the name.
 */
package org.cyberix.portal.core;

import java.util.Map;

import org.cyberix.portal.core.util.EnumUtils;
import org.jetbrains.annotations.Nullable;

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

    /**
     * Текст-согласие перед показом рекламы
     */
    INDEX_ADVERTISING_APPROVAL("site.index.advertising.approval");

    private static final Map<String, MessageName> BY_VALUE = EnumUtils.collectToMap(values(), MessageName::value);

    private final String value;

    MessageName(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    @Override
    public String toString() {
        return name();
    }

    @Nullable
    public static MessageName byValue(String value) {
        return BY_VALUE.get(value);
    }
}
