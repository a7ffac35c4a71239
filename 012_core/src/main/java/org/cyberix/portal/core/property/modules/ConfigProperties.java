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
 * Module collects every public static Property field here by reflection. A new setting is
 * registered only if its field is public and static, and its name must not repeat within this
 * class, or Module construction fails. Fields reached only by reflection can look unused, which
 * the annotation silences.
 */
@SuppressWarnings("unused")
public final class ConfigProperties implements ModuleDefinition {
    /**
     * The string is the name Module uses to look up the definition. Renaming the constant is
     * harmless, but changing the string makes lookups with the old name throw.
     */
    public static final Property<Boolean> REG_ENABLED = new Property<>("registration.enabled", Codecs.BOOLEAN, true);
    public static final Property<Boolean> LOGIN_ENABLED = new Property<>("login.enabled", Codecs.BOOLEAN, true);
    /**
     * Registration and login are on by default and PMS login is off, which matches the separate
     * PMS labels in MessageName.
     */
    public static final Property<Boolean> PMS_LOGIN_ENABLED = new Property<>("pms.login.enabled", Codecs.BOOLEAN, false);

    /**
     * Of the authentication methods, only outbound SMS and demo are on by default.
     */
    public static final Property<Boolean> AUTH_METHOD_OUT_SMS = new Property<>("notification.sms.outbound", Codecs.BOOLEAN, true);
    public static final Property<Boolean> AUTH_METHOD_OUT_CALL = new Property<>("notification.call.outbound", Codecs.BOOLEAN, false);
    public static final Property<Boolean> AUTH_METHOD_IN_SMS = new Property<>("notification.sms.inbound", Codecs.BOOLEAN, false);
    public static final Property<Boolean> AUTH_METHOD_IN_CALL = new Property<>("notification.call.inbound", Codecs.BOOLEAN, false);
    public static final Property<Boolean> AUTH_METHOD_ESIA = new Property<>("auth.method.esia", Codecs.BOOLEAN, false);
    public static final Property<Boolean> AUTH_METHOD_ALFA_ID = new Property<>("auth.method.alfa.id", Codecs.BOOLEAN, false);
    public static final Property<Boolean> AUTH_METHOD_DEMO = new Property<>("auth.method.demo", Codecs.BOOLEAN, true);
    public static final Property<Boolean> AUTH_METHOD_MOBILE_ID = new Property<>("auth.method.mobileId", Codecs.BOOLEAN, false);
    /**
     * The stored key is "notification.email.outbound", which follows the SMS and call naming
     * rather than the constant name.
     */
    public static final Property<Boolean> AUTH_METHOD_EMAIL = new Property<>("notification.email.outbound", Codecs.BOOLEAN, false);
    public static final Property<Boolean> AUTH_METHOD_FAN_ID = new Property<>("auth.method.fanid", Codecs.BOOLEAN, false);
    public static final Property<Boolean> AUTH_METHOD_SATS = new Property<>("auth.method.sats", Codecs.BOOLEAN, false);

    /**
     * Формат указания в настройках: {@code Russia/7}.
     */
    public static final Property<String> DEFAULT_COUNTRY_CODE = new Property<>("country.code.default", Codecs.STRING, "Russia/7");
    /**
     * Разрешён ли выбор кода страны.
     */
    public static final Property<Boolean> ALLOW_COUNTRY_SELECTION = new Property<>("country.code.selection.allowed", Codecs.BOOLEAN, false);
    /**
     * Список стран выбора кода страны. Это массив строк, каждая строка - наименование страны:
     * {@code ["Russia", "Israel"]}
     */
    public static final Property<JSONArray> PREFERRED_COUNTRY_CODES = new Property<>("country.code.preferred", Codecs.JSON_ARRAY, new JSONArray());
    /**
     * Read with the plain INTEGER codec, so no range is enforced here; the default is six
     * characters. The "Сложность пароля" flags further down choose which character kinds may
     * appear.
     */
    public static final Property<Integer> PASSWORD_LENGTH = new Property<>("wifi.password.length", Codecs.INTEGER, 6);
    /**
     * Шлем ли мы в СМС только пароль и не отсылаем SSID.
     */
    public static final Property<Boolean> CUT_SSID_FOR_SMS = new Property<>("sms.cut.ssid", Codecs.BOOLEAN, false);
    /**
     * Флаг включения черного списка отправки смс.
     */
    public static final Property<Boolean> RESTRICT_SMS = new Property<>("sms.restrict", Codecs.BOOLEAN, false);
    /**
     * Запрет на отправку смс сообщений на номер, в секундах.
     */
    public static final Property<Integer> SMS_BAN_TIME = new Property<>("sms.ban.seconds", Codecs.INTEGER, 60 * 60 * 24);
    /**
     * Общее количество попыток ввода пароля из смс.
     */
    public static final Property<Integer> SMS_MAX_ATTEMPTS = new Property<>("sms.attempts.max", Codecs.INTEGER, 10);
    /**
     * Время между попытками отправки сообщения (в секундах).
     */
    public static final Property<Integer> SMS_EMAIL_ATTEMPTS_PERIOD = new Property<>("sms.email.seconds.between.attempts", Codecs.INTEGER, 60);
    /**
     * Таймаут ожидания звонка, в секундах.
     */
    public static final Property<Duration> CALL_TIMEOUT = new Property<>("outbound.call.timeout", Codecs.TIME_SECONDS, Duration.ofSeconds(30));
    /**
     * Флаг: Запоминать ли браузеру пользователя данные в cookies.
     */
    public static final Property<Boolean> COOKIE_ENABLED = new Property<>("cookie.enabled", Codecs.BOOLEAN, true);
    /**
     * Показывать детальные уведомления пользователю на сайте.
     */
    public static final Property<Boolean> HELP_ENABLED = new Property<>("help.enabled", Codecs.BOOLEAN, false);
    /**
     * Если включено то показываем сообщение после успешной авторизации.
     */
    public static final Property<Boolean> SUCCESS_ENABLED = new Property<>("success.enabled", Codecs.BOOLEAN, false);
    /**
     * Включение/отключение страницы приветствия.
     */
    public static final Property<Boolean> WELCOME_ENABLED = new Property<>("welcome.enabled", Codecs.BOOLEAN, true);
    /**
     * Список страниц на которые можно выполнить redirect.
     */
    public static final Property<List<String>> REDIRECT_PAGES = new Property<>("redirect.pages", Codecs.JSON_ARRAY_STRING, new ArrayList<>());
    /**
     * Дополнительные данные для авторизации в портале.
     */
    public static final Property<Boolean> ADDITIONAL_AUTH_PARAMS = new Property<>("auth.params.additional", Codecs.BOOLEAN, false);
    /**
     * Имя пользователя для авторизации в портале.
     */
    public static final Property<Boolean> AUTH_PARAM_NAME = new Property<>("auth.params.name", Codecs.BOOLEAN, false);
    /**
     * Параметр "Имя пользователя" обязателен для заполнения.
     */
    public static final Property<Boolean> AUTH_PARAM_NAME_REQUIRED = new Property<>("auth.params.name.required", Codecs.BOOLEAN, false);
    /**
     * Фамилия пользователя.
     */
    public static final Property<Boolean> AUTH_PARAM_FAMILY = new Property<>("auth.params.family", Codecs.BOOLEAN, false);
    /**
     * Параметр "Фамилия пользователя" обязателен для заполнения.
     */
    public static final Property<Boolean> AUTH_PARAM_FAMILY_REQUIRED = new Property<>("auth.params.family.required", Codecs.BOOLEAN, false);
    /**
     * E-mail пользователя.
     */
    public static final Property<Boolean> AUTH_PARAM_EMAIL = new Property<>("auth.params.email", Codecs.BOOLEAN, false);
    /**
     * Параметр "E-mail пользователя" обязателен для заполнения.
     */
    public static final Property<Boolean> AUTH_PARAM_EMAIL_REQUIRED = new Property<>("auth.params.email.required", Codecs.BOOLEAN, false);
    /**
     * Показывать ли услугу по показу рекламы.
     */
    public static final Property<Boolean> ALLOW_ADVERTISING = new Property<>("advertising.allowed", Codecs.BOOLEAN, false);
    /**
     * Обязательно ли согласие пользователя на показ рекламы.
     */
    public static final Property<Boolean> ADVERTISING_REQUIRED = new Property<>("advertising.required", Codecs.BOOLEAN, false);
    /**
     * Включение/отключение подтверждения возраста.
     */
    public static final Property<Boolean> AGE_CONFIRMATION_ENABLED = new Property<>("age.confirm.enabled", Codecs.BOOLEAN, false);
    /**
     * Обязательное подтверждение возраста.
     */
    public static final Property<Boolean> AGE_CONFIRMATION_REQUIRED = new Property<>("age.confirm.required", Codecs.BOOLEAN, false);
    /**
     * Возраст подтверждения возраста на портале.
     */
    public static final Property<Integer> AGE_CONFIRMATION_VALUE = new Property<>("age.confirm.value", Codecs.INTEGER, 18);
    /**
     * Управление встроенным placeholder-ом для поля ввода мобильного телефона.
     */
    public static final Property<Boolean> PLACEHOLDER_PHONE_ENABLED = new Property<>("placeholder.phone.enabled", Codecs.BOOLEAN, true);
    /**
     * Способ хранения и отображения пароля в конфигурации.
     */
    public static final Property<PasswordType> PASSWORD_TYPE = new Property<>(
            "password.type", Codecs.ofEnum(PasswordType.class), PasswordType.ClearText
    );

    /**
     * Включена ли капча.
     */
    public static final Property<Boolean> CAPTCHA_ENABLED = new Property<>("captcha.enabled", Codecs.BOOLEAN, false);
    /**
     * Длина капчи.
     */
    public static final Property<Integer> CAPTCHA_LENGTH = new Property<>("captcha.length", Codecs.INTEGER, 6);

    /**
     * The codec fixes the stored unit. This one and outbound.call.timeout use TIME_SECONDS, while
     * mac.store.period uses TIME_MINUTES, so equal Durations are stored as different numbers. If
     * the codecs store whole units, this one-hour default is 3600 and the 30-day MAC period is
     * 43200.
     */
    public static final Property<Duration> OPEN_TIMEOUT = new Property<>("open.timeout", Codecs.TIME_SECONDS, Duration.ofHours(1));
    /**
     * Период хранения mac-адреса пользователя.
     */
    public static final Property<Duration> MAC_PERIOD = new Property<>("mac.store.period", Codecs.TIME_MINUTES, Duration.ofDays(30));

    /**
     * "Сложность пароля". Буквы в пароле.
     */
    public static final Property<Boolean> PASSWORD_LETTERS_ENABLED = new Property<>("password.letters.enabled", Codecs.BOOLEAN, false);
    /**
     * "Сложность пароля". Цифры в пароле.
     */
    public static final Property<Boolean> PASSWORD_NUMBERS_ENABLED = new Property<>("password.numbers.enabled", Codecs.BOOLEAN, true);
    /**
     * "Сложность пароля". Спец.символы в пароле.
     */
    public static final Property<Boolean> PASSWORD_SPECIAL_CHARACTERS_ENABLED =
            new Property<>("password.special.characters.enabled", Codecs.BOOLEAN, false);
    /**
     * Домены для поля "email".
     */
    public static final Property<String> EMAIL_SECURITY_DOMAINS = new Property<>("email.security.domains", Codecs.STRING, "");
    /**
     * Язык портала по умолчанию.
     */
    public static final Property<PortalLanguage> DEFAULT_LANGUAGE = new Property<>("locale.default", Codecs.LANGUAGE, PortalLanguage.RUSSIAN);
    /**
     * Основное расписание (номер).
     */
    public static final Property<Integer> WORK_SCHEDULE = new Property<>("schedule.main", Codecs.INTEGER, null);
    /**
     * Рабочий тариф для BRAS.
     */
    public static final Property<String> BRAS_WORK_TARIFF = new Property<>("bras.work.tariff", Codecs.STRING, null);
    /**
     * Разрешена ли смена тарифа.
     */
    public static final Property<Boolean> REWRITE_TARIFF_ALLOWED = new Property<>("tariff.rewrite.allowed", Codecs.BOOLEAN, false);
    /**
     * Передавать ли идентификатор сессии в параметрах redirect.
     */
    public static final Property<Boolean> ADD_REDIRECT_SESSION_ID = new Property<>("redirect.param.session.id", Codecs.BOOLEAN, false);

    /**
     * Позиция соглашения.
     */
    public static final Property<UserAgreementPosition> USER_AGREEMENT_POSITION = new Property<>(
            "user.agreement.position", Codecs.ofEnum(UserAgreementPosition.class), UserAgreementPosition.CENTER);

    /**
     * Задержка перед промо баннером.
     */
    public static final Property<Integer> PROMO_START_TIMEOUT = new Property<>("promo.start.timeout", Codecs.INTEGER, 10);
    /**
     * Время для финального авто-клика.
     */
    public static final Property<Integer> PROMO_FINAL_TIMEOUT = new Property<>("promo.final.timeout", Codecs.INTEGER, 10);
    /**
     * Счетчик на странице успеха.
     */
    public static final Property<Integer> SUCCESS_AUTO_CLICK_TIMEOUT = new Property<>("success.autoclick.timeout", Codecs.INTEGER, 30);
    /**
     * Включение автоматического перехода после успеха.
     */
    public static final Property<Boolean> SUCCESS_AUTO_CLICK_ENABLED = new Property<>("success.autoclick.enabled", Codecs.BOOLEAN, false);
    /**
     * Включение авто-клика после закрытия промо.
     */
    public static final Property<Boolean> AUTO_CLICK_AFTER_PROMO_CLOSE_ENABLED = new Property<>("autoclick.after.promo.close.enabled", Codecs.BOOLEAN, false);

    /**
     * Throwing, not just being private, also stops instantiation through reflection. The class is
     * only a holder for its static Property fields.
     */
    private ConfigProperties() {
        throw new UnsupportedOperationException();
    }
}
