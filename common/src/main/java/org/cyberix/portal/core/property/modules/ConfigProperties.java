package org.cyberix.portal.core.property.modules;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.property.Codecs;
import org.cyberix.portal.core.property.ModuleDefinition;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.property.values.PasswordType;
import org.cyberix.portal.core.property.values.UserAgreementPosition;
import org.json.JSONArray;

/**
 * Метаданные для общей конфигурации портала.
 */
public final class ConfigProperties implements ModuleDefinition {

    /** Разрешена регистрация ли нет.*/
    public static final Property<Boolean> REG_ENABLED = new Property<>("registration.enabled", Codecs.BOOLEAN, true);

    /** Разрешена авторизация по логину/паролю или нет.*/
    public static final Property<Boolean> LOGIN_ENABLED = new Property<>("login.enabled", Codecs.BOOLEAN, true);

    /** Разрешена авторизация через ПМС.*/
    public static final Property<Boolean> PMS_LOGIN_ENABLED
            = new Property<>("pms.login.enabled", Codecs.BOOLEAN, false);

    /** Исходящие уведомления sms отправка пароля по смс или нет.*/
    public static final Property<Boolean> AUTH_METHOD_OUT_SMS
            = new Property<>("notification.sms.outbound", Codecs.BOOLEAN, true);

    /** Исходящие уведомления звонка пользователю.*/
    public static final Property<Boolean> AUTH_METHOD_OUT_CALL
            = new Property<>("notification.call.outbound", Codecs.BOOLEAN, false);

    /** Входящие уведомления sms отправка пароля по смс или нет.*/
    public static final Property<Boolean> AUTH_METHOD_IN_SMS
            = new Property<>("notification.sms.inbound", Codecs.BOOLEAN, false);

    /** Входящие уведомления звонка получения пароля.*/
    public static final Property<Boolean> AUTH_METHOD_IN_CALL
            = new Property<>("notification.call.inbound", Codecs.BOOLEAN, false);

    /** Авторизация по esia или нет.*/
    public static final Property<Boolean> AUTH_METHOD_ESIA = new Property<>("auth.method.esia", Codecs.BOOLEAN, false);

    /** Авторизация по alfa_id или нет.*/
    public static final Property<Boolean> AUTH_METHOD_ALFA_ID
            = new Property<>("auth.method.alfa.id", Codecs.BOOLEAN, false);

    /** Авторизация по Sber ID или нет.*/
    public static final Property<Boolean> AUTH_METHOD_SBER_ID
            = new Property<>("auth.method.sber.id", Codecs.BOOLEAN, false);

    /** Авторизация через демонстрационный метод авторизации или нет.*/
    public static final Property<Boolean> AUTH_METHOD_DEMO = new Property<>("auth.method.demo", Codecs.BOOLEAN, true);

    /** Дополнительный метод авторизации по MobileID или нет.*/
    public static final Property<Boolean> AUTH_METHOD_MOBILE_ID
            = new Property<>("auth.method.mobileId", Codecs.BOOLEAN, false);

    /** Разрешена авторизация по почте или нет.*/
    public static final Property<Boolean> AUTH_METHOD_EMAIL
            = new Property<>("notification.email.outbound", Codecs.BOOLEAN, false);

    /** Авторизация по Fan ID или нет.*/
    public static final Property<Boolean> AUTH_METHOD_FAN_ID = new Property<>("auth.method.fanid", Codecs.BOOLEAN,
            false);

    /** Авторизация SATS или нет.*/
    public static final Property<Boolean> AUTH_METHOD_SATS = new Property<>("auth.method.sats", Codecs.BOOLEAN, false);

    /** Код страны по умолчанию, например: "Russia/7".*/
    public static final Property<String> DEFAULT_COUNTRY_CODE = new Property<>("country.code.default", Codecs.STRING,
            "Russia/7");

    /** Разрешено выбирать страну или нет.*/
    public static final Property<Boolean> ALLOW_COUNTRY_SELECTION
            = new Property<>("country.code.selection.allowed", Codecs.BOOLEAN, false);

    /** Приоритетные коды стран.*/
    public static final Property<JSONArray> PREFERRED_COUNTRY_CODES
            = new Property<>("country.code.preferred", Codecs.JSON_ARRAY, new JSONArray());

    /** Длина пароля клиента для Wi-Fi.*/
    public static final Property<Integer> PASSWORD_LENGTH = new Property<>("wifi.password.length", Codecs.INTEGER, 6);

    /** Обрезать SSID в смс или нет.*/
    public static final Property<Boolean> CUT_SSID_FOR_SMS = new Property<>("sms.cut.ssid", Codecs.BOOLEAN, false);

    /** Флаг ограничения отправки смс.*/
    public static final Property<Boolean> RESTRICT_SMS = new Property<>("sms.restrict", Codecs.BOOLEAN, false);

    /** Продолжительность запрета отправки смс в секундах.*/
    public static final Property<Integer> SMS_BAN_TIME = new Property<>("sms.ban.seconds", Codecs.INTEGER,
            24 * 60 * 60);

    /** Максимальное количество попыток по sms.*/
    public static final Property<Integer> SMS_MAX_ATTEMPTS = new Property<>("sms.attempts.max", Codecs.INTEGER, 10);

    /** Интервал между попытками отправки смс или email в секундах.*/
    public static final Property<Integer> SMS_EMAIL_ATTEMPTS_PERIOD
            = new Property<>("sms.email.seconds.between.attempts", Codecs.INTEGER, 60);

    /** Максимального количество попыток ввода пароля пользователем.*/
    public static final Property<Integer> AUTH_USER_MAX_ATTEMPTS
            = new Property<>("auth.user.attempts.max", Codecs.INTEGER, 3);

    /** Продолжительность однократного запрета авторизации пользователю.*/
    public static final Property<Integer> AUTH_USER_BAN_TIME = new Property<>("auth.user.ban.seconds",
            Codecs.INTEGER, 30);

    /** Ожидание звонка.*/
    public static final Property<Duration> CALL_TIMEOUT = new Property<>("outbound.call.timeout",
            Codecs.TIME_SECONDS, Duration.ofSeconds(30L));

    /** Включение использование куки или нет.*/
    public static final Property<Boolean> COOKIE_ENABLED = new Property<>("cookie.enabled", Codecs.BOOLEAN, true);

    /** Включение или отключение страницы помощи.*/
    public static final Property<Boolean> HELP_ENABLED = new Property<>("help.enabled", Codecs.BOOLEAN, false);

    /** Включение или отключение страницы успешной авторизации.*/
    public static final Property<Boolean> SUCCESS_ENABLED = new Property<>("success.enabled", Codecs.BOOLEAN, false);

    /** Включение или отключение страницы начального экрана портала.*/
    public static final Property<Boolean> WELCOME_ENABLED = new Property<>("welcome.enabled", Codecs.BOOLEAN, true);

    /** Редирект страницы.*/
    public static final Property<List<String>> REDIRECT_PAGES = new Property<>("redirect.pages", Codecs.JSON_ARRAY_STRING,
            new ArrayList<>());

    /** Нужно ли добавить дополнительные параметры к авторизации.*/
    public static final Property<Boolean> ADDITIONAL_AUTH_PARAMS
            = new Property<>("auth.params.additional", Codecs.BOOLEAN, false);

    /** Показывать ли имя пользователя.*/
    public static final Property<Boolean> AUTH_PARAM_NAME
            = new Property<>("auth.params.name", Codecs.BOOLEAN, false);

    /** Обязательно имя.*/
    public static final Property<Boolean> AUTH_PARAM_NAME_REQUIRED
            = new Property<>("auth.params.name.required", Codecs.BOOLEAN, false);

    /** Показывать ли фамилию.*/
    public static final Property<Boolean> AUTH_PARAM_FAMILY
            = new Property<>("auth.params.family", Codecs.BOOLEAN, false);

    /** Обязательно ли фамилия.*/
    public static final Property<Boolean> AUTH_PARAM_FAMILY_REQUIRED
            = new Property<>("auth.params.family.required", Codecs.BOOLEAN, false);

    /** Показывать ли email.*/
    public static final Property<Boolean> AUTH_PARAM_EMAIL
            = new Property<>("auth.params.email", Codecs.BOOLEAN, false);

    /** Обязателен ли email.*/
    public static final Property<Boolean> AUTH_PARAM_EMAIL_REQUIRED
            = new Property<>("auth.params.email.required", Codecs.BOOLEAN, false);

    /** Разрешено ли использование рекламы как доп.параметра.*/
    public static final Property<Boolean> ALLOW_ADVERTISING
            = new Property<>("advertising.allowed", Codecs.BOOLEAN, false);

    /** Обязательно ли использовать рекламу как доп.параметр.*/
    public static final Property<Boolean> ADVERTISING_REQUIRED
            = new Property<>("advertising.required", Codecs.BOOLEAN, false);

    /** Включена ли проверка возраста пользователя.*/
    public static final Property<Boolean> AGE_CONFIRMATION_ENABLED
            = new Property<>("age.confirm.enabled", Codecs.BOOLEAN, false);

    /** Обязательно ли подтверждение возраста пользователя.*/
    public static final Property<Boolean> AGE_CONFIRMATION_REQUIRED
            = new Property<>("age.confirm.required", Codecs.BOOLEAN, false);

    /** Проверочное значение возраста, например, 18+ или 16+ возрасты.*/
    public static final Property<Integer> AGE_CONFIRMATION_VALUE
            = new Property<>("age.confirm.value", Codecs.INTEGER, 18);

    /** Показывать ли подсказку в поле телефона.*/
    public static final Property<Boolean> PLACEHOLDER_PHONE_ENABLED
            = new Property<>("placeholder.phone.enabled",  Codecs.BOOLEAN, true);

    /** Показывать ли чекбокс согласие на обработку перс.данных.*/
    public static final Property<Boolean> PERSONAL_DATA_ENABLED
            = new Property<>("personalData.confirm.enabled", Codecs.BOOLEAN, false);

    /** Включен ли кастомный чекбокс.*/
    public static final Property<Boolean> CUSTOM_REQUIRED_ENABLED
            = new Property<>("customData.confirm.enabled", Codecs.BOOLEAN, false);

    /** Включен ли значение определенное по умолчанию (checked), подтверждения кастомного чекбокса.*/
    public static final Property<Boolean> CUSTOM_REQUIRED_CHECKED
            = new Property<>("customData.confirm.checked", Codecs.BOOLEAN, false);

    /** Тип пароля.*/
    public static final Property<PasswordType> PASSWORD_TYPE
            = new Property<>("password.type", Codecs.ofEnum(PasswordType.class), PasswordType.ClearText);

    /** Необходимость включения использования captcha.*/
    public static final Property<Boolean> CAPTCHA_ENABLED = new Property<>("captcha.enabled", Codecs.BOOLEAN, false);

    /** Длина captcha.*/
    public static final Property<Integer> CAPTCHA_LENGTH = new Property<>("captcha.length", Codecs.INTEGER, 6);

    /** Время открытого доступа при авторизации.*/
    public static final Property<Duration> OPEN_TIMEOUT = new Property<>("open.timeout", Codecs.TIME_SECONDS,
            Duration.ofHours(1L));

    /** Период хранения записей mac.*/
    public static final Property<Duration> MAC_PERIOD = new Property<>("mac.store.period", Codecs.TIME_MINUTES,
            Duration.ofDays(30L));

    /** Поддержка букв в пароле для вебки и генератора паролей.*/
    public static final Property<Boolean> PASSWORD_LETTERS_ENABLED
            = new Property<>("password.letters.enabled", Codecs.BOOLEAN, false);

    /** Поддержка цифр в пароле для вебки и генератора паролей.*/
    public static final Property<Boolean> PASSWORD_NUMBERS_ENABLED
            = new Property<>("password.numbers.enabled", Codecs.BOOLEAN, true);

    /** Поддержка спецсимволов в пароле для вебки и генератора паролей.*/
    public static final Property<Boolean> PASSWORD_SPECIAL_CHARACTERS_ENABLED
            = new Property<>("password.special.characters.enabled", Codecs.BOOLEAN, false);

    /** Домены email для проверки безопасности.*/
    public static final Property<String> EMAIL_SECURITY_DOMAINS
            = new Property<>("email.security.domains", Codecs.STRING, "");

    /** Язык локализации по умолчанию.*/
    public static final Property<PortalLanguage> DEFAULT_LANGUAGE
            = new Property<>("locale.default", Codecs.LANGUAGE, PortalLanguage.RUSSIAN);

    /** Основное расписание работы.*/
    public static final Property<Integer> WORK_SCHEDULE
            = new Property<>("schedule.main", Codecs.INTEGER, null);

    /** Рабочий тариф BRAS.*/
    public static final Property<String> BRAS_WORK_TARIFF
            = new Property<>("bras.work.tariff", Codecs.STRING, null);

    /**
     * Разрешена ли перезапись тарифа.
     */
    public static final Property<Boolean> REWRITE_TARIFF_ALLOWED
            = new Property<>("tariff.rewrite.allowed", Codecs.BOOLEAN, false);

    /** Флаг добавления в текущий редрект параметра session-id.*/
    public static final Property<Boolean> ADD_REDIRECT_SESSION_ID
            = new Property<>("redirect.param.session.id", Codecs.BOOLEAN, false);

    /** Позиция лейбла с ссылкой на пользовательское соглашение.*/
    public static final Property<UserAgreementPosition> USER_AGREEMENT_POSITION
            = new Property<>("user.agreement.position", Codecs.ofEnum(UserAgreementPosition.class),
            UserAgreementPosition.CENTER);

    /** Таймаут перед началом воспроизведения промо видео.*/
    public static final Property<Integer> PROMO_START_TIMEOUT
            = new Property<>("promo.start.timeout", Codecs.INTEGER, 10);

    /** Таймаут перед закрытием окна промо видео.*/
    public static final Property<Integer> PROMO_FINAL_TIMEOUT
            = new Property<>("promo.final.timeout", Codecs.INTEGER, 10);

    /** Таймаут автоклика для страницы /success.*/
    public static final Property<Integer> SUCCESS_AUTO_CLICK_TIMEOUT =
            new Property<>("success.autoclick.timeout", Codecs.INTEGER, 30);

    /** Включение автоклика на страничке /success.*/
    public static final Property<Boolean> SUCCESS_AUTO_CLICK_ENABLED =
            new Property<>("success.autoclick.enabled", Codecs.BOOLEAN, false);

    /** Автоклик после закрытия промо.*/
    public static final Property<Boolean> AUTO_CLICK_AFTER_PROMO_CLOSE_ENABLED
            = new Property<>("autoclick.after.promo.close.enabled", Codecs.BOOLEAN, false);

    private ConfigProperties() {
        throw new UnsupportedOperationException();
    }
}
