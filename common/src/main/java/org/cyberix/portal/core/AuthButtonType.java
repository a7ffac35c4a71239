package org.cyberix.portal.core;

import java.util.Locale;
import java.util.Map;

import org.cyberix.portal.core.util.EnumUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Тип кнопки авторизации.
 */
public enum AuthButtonType {
    PHONE("phone"),
    EMAIL("email"),
    LOGIN("login"),
    PMS_LOGIN("pms_login"),
    ESIA("esia"),
    ALFA_ID("alfa_id"),
    SBER_ID("sber_id"),
    FAN_ID("fan_id"),
    MOBILE_ID("mobile_id"),
    SMS_AUTH("sms_auth"),
    CALL_AUTH("call_auth");

    /**
     * Keys are the lower-case values, and byValue lower-cases its input first, so every value here
     * must stay lower case or it can never be found.
     */
    private static final Map<String, AuthButtonType> BY_VALUE = EnumUtils.collectToMap(values(), AuthButtonType::value);

    /** Значение типа кнопки авторизации.*/
    private final String value;

    AuthButtonType(String value) {
        this.value = value;
    }

    /**
     * Возвращает значение Тип кнопки авторизации.
     *
     * @return значение.
     */
    public String value() {
        return value;
    }

    /**
     * Returns the constant name, e.g. SBER_ID, not the value "sber_id"; use value() for the
     * external form.
     */
    @Override
    public String toString() {
        return name();
    }

    /**
     * Позволяет найти тип кнопки авторизации по его значению.
     *
     * @param value Значение типа кнопки авторизации.
     *
     * @return кнопка авторизации {@link AuthButtonType}, или null, если таковой не является.
     */
    @SuppressWarnings("java:S1168")
    @Nullable
    public static AuthButtonType byValue(String value) {
        // Если значение отсутвует, тогда вернем null для обработки снаружи.
        if (value == null) {
            return null;
        }
        // Locale.ROOT keeps case mapping independent of the server locale, so "PHONE" finds PHONE;
        // an unknown value gives null.
        return BY_VALUE.get(value.toLowerCase(Locale.ROOT));
    }
}
