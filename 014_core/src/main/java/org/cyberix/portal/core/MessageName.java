package org.cyberix.portal.core;

import java.util.Map;

import org.cyberix.portal.core.util.EnumUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Перечисление с ключами сообщений
 */
public enum MessageName {

    /** Заголовок сайта */
    TITLE("site.title"),

    /** Подвал сайта */
    FOOTER("site.descr"),

    /** Шаблон смс-сообщения */
    SMS_TEMPLATE("sms.msg.template"),
    
    /** Заголовок кнопки входа на главной форме */
    INDEX_AUTHENTICATE_BUTTON("portal.index.auth_button.label"),

    /** Заголовок кнопки входа через PMS на главной форме */
    INDEX_PMS_AUTHENTICATE_BUTTON("portal.index.pms_auth_button.label"),

    /** Заголовок кнопки входа по mobileId на главной форме */
    INDEX_MOBILE_ID_BUTTON("portal.index.mobileId_button.label"),

    /** Заголовок кнопки регистрации на главной форме */
    INDEX_REGISTRATION_BUTTON("portal.index.register_button"),

    /** Заголовок поля логина на главной форме */
    INDEX_LOGIN_FIELD_LABEL("portal.index.name_field.label"),

    /** Заголовок поля логина на главной форме для входа через PMS */
    INDEX_PMS_LOGIN_FIELD_LABEL("portal.index.pms_name_field.label"),

    /** Заголовок поля пароля на главной форме */
    INDEX_PASSWORD_FIELD_LABEL("portal.index.password_field.label"),

    /** Заголовок поля пароля на главной форме для входа через PMS */
    INDEX_PMS_PASSWORD_FIELD_LABEL("portal.index.pms_password_field.label"),

    /** Сообщение подтверждения согласия на рекламную рассылку */
    INDEX_ADVERTISING_APPROVAL("site.index.advertising.approval");

    /**
     * Static fields of an enum are initialized after all its constants are created, so values()
     * already holds every constant here. The map is built once and serves every byValue lookup;
     * each key should appear on only one constant.
     */
    private static final Map<String, MessageName> BY_VALUE = EnumUtils.collectToMap(values(), MessageName::value);

    private final String value;

    MessageName(String value) {
        this.value = value;
    }

    /** Ключ сообщения */
    public String value() {
        return value;
    }

    /**
     * Найти перечисление по ключу
     * @param key ключ
     * @return перечисление или null, если ключ не найден
     */
    public static @Nullable MessageName byValue(String key) {
        // A key not declared on any constant gives null, so callers must handle the null result.
        return BY_VALUE.get(key);
    }

}
