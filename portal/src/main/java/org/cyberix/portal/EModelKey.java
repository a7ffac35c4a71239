package org.cyberix.portal;

/**
 * <p/>
 * Ключи для атрибутов модели.
 *
 */
public final class EModelKey {

    /**
     * Локаль
     */
    public static final String LOCALE = "locale";

    /**
     * Version string
     */
    public static final String VERSION = "version";

    /**
     * Путь к сгенерированным css
     */
    public static final String GENERATED_CSS = "generatedCss";

    /**
     * Ссылка для сгенерированным css загружаемым напрямую
     */
    public static final String GENERATED_CSS_URL = "generatedCssUrl";

    /**
     * Ссылка для выгруженных css
     */
    public static final String CUSTOM_CSS_URL = "customCssUrl";

    /**
     * Ссылка для выгруженных js
     */
    public static final String CUSTOM_JS_URL = "customJsUrl";


    /**
     *  Путь к favicon
     */
    public static final String FAVICON = "favicon";

    /**
     *  ссылка для загрузки фоновой картинки
     */
    public static final String BACKGROUND_IMAGE = "bgImage";

    /**
     *  ссылка для загрузки логотипа
     */
    public static final String TOP_IMAGE = "topImage";
    /**
     *  ссылка для загрузки промо страницы
     */
    public static final String PROMO_IMAGE = "promoImage";
    /**
     *  Таймаут показа промо-страницы
     */
    public static final String PROMO_IMAGE_TIMEOUT = "promoImageTimeout";

    /**
     *  Нужно ли показывать рекламную страницу
     */
    public static final String NEED_PROMO = "needPromo";

    /**
     * Нужно ли перенаправлять после промо-страницы
     */
    public static final String PROMO_REDIRECT_ENABLED = "promoRedirectEnabled";

    /**
     *  Описание портала
     */
    public static final String SITE_DESCR = "siteDescr";

    /**
     *  Заголовок портала
     */
    public static final String SITE_TITLE = "siteTitle";


    /**
     * Разрешён ли выбор страны
     */
    public static final String ALLOW_COUNTRY_SELECTION = "allowCountrySelection";

    /**
     * Every value here is a constant expression, so the compiler copies it into each class that
     * uses it. Changing a string therefore needs those classes rebuilt, and every template that
     * reads the old attribute name changed to match. Renaming only the Java constant touches no
     * template. The strings must also stay distinct from one another: putting two keys with the
     * same string into one model makes the later value replace the earlier.
     */
    public static final String DEFAULT_COUNTRY_CODE = "defaultCountryCode";
    /**
     * Plural counterpart of DEFAULT_COUNTRY_CODE, kept under its own string so both can be present
     * in one model at once.
     */
    public static final String PREFERRED_COUNTRY_CODES = "preferredCountryCodes";

    public static final String USERNAME_REGEX = "usernameRegex";

    /**
     * Сообщение
     */
    public static final String MESSAGE = "message";



    /**
     * Использование дополнительных параметров на портале
     */
    public static final String USE_ADDITIONAL_PARAMS = "useAdditionalParams";
    /**
     * Использование имени на портале
     */
    public static final String USE_NAME = "useParamName";

    /**
     * Обязательность заполнения поля "имя" на портале
     */

    public static final String REQUIRED_NAME = "requiredParamName";

    /**
     * Использование фамилии на портале
     */
    public static final String USE_FAMILY = "useParamFamily";

    /**
     * Обязательность заполнения поля "фамилия" на портале
     */

    public static final String REQUIRED_FAMILY = "requiredParamFamily";

    /**
     * Использование EMail на портале
     */
    public static final String USE_EMAIL = "useParamEmail";

    /**
     * Обязательность заполнения поля с EMail на портале
     */

    public static final String REQUIRED_EMAIL = "requiredParamEmail";

    /**
     * Путь к ресурсу с картинкой капчи
     */
    public static final String CAPTCHA_SRC = "captchaSrc";

    /**
     * Флаг "включена ли регистрация пользователей"
     */
    public static final String REG_ENABLED = "regEnabled";

    /**
     * Флаг "включена ли авторизация пользователей"
     */
    public static final String AUTH_ENABLED = "authEnabled";

    /**
     * Флаг "включена ли авторизация с помощью PMS"
     */
    public static final String PMS_AUTH_ENABLED = "pmsAuthEnabled";

    /**
     * Флаг "включен ли чекбокс просмотра рекламы"
     */
    public static final String ALLOW_ADVERTISING = "allowAdvertising";

    /**
     * Флаг "обязателен ли просмотр рекламы"
     */
    public static final String ADVERTISING_REQUIRED = "advertisingRequired";

    /**
     * Путь/url куда передаются данные после нажатия на кнопку авторизации
     */
    public static final String FORM_ACTION = "formAction";

    /**
     * Список тарифов
     */
    public static final String TARIFFS = "tariffs";

    /**
     * Текущий тариф (пользователя)
     */
    public static final String CURRENT_TARIFF = "currentTariffCode";

    /**
     * Стоимость
     */
    public static final String PRICE = "price";

    /**
     * Логин пользователя
     */
    public static final String LOGIN = "login";

    /**
     * SSID сети
     */
    public static final String SSID = "ssid";

    /**
     * Отключение таймеров
     */

    public static final String DISABLE_TIMERS = "disableTimers";

    /**
     * Редирект по завершении авторизации
     */
    public static final String SITE_REDIRECT = "siteRedirect";

    /**
     * Same "Html" naming family as ACCESS_DENIED_HTML and SUCCESS_HTML below. The string is the
     * attribute name; it is not a template name from EView.
     */
    public static final String WELCOME_HTML = "welcomeHtml";

    /**
     * Имя клиента
     */
    public static final String CLIENT_NAME = "clientName";

    /**
     * Категория пользователя по PMS
     */
    public static final String USER_CATEGORY = "userCategory";

    /**
     * контент, показываемый при запрете доступа
     */
    public static final String ACCESS_DENIED_HTML = "accessDeniedHtml";

    /**
     * контент, показываемый, если не хватает прав для запрашиваемой операции
     */
    public static final String ACCESS_LIMITED_HTML = "accessLimitedHtml";

    /**
     * контент над формой регистрации по номеру телефона
     */
    public static final String REG_PHONE_FORM_TITLE_HTML = "regPhoneFormTitleHtml";

    /**
     * контент над формой регистрации по email
     */
    public static final String REG_EMAIL_FORM_TITLE_HTML = "regEmailFormTitleHtml";

    /**
     * контент над формой авторизации
     */
    public static final String AUTH_FORM_TITLE_HTML = "authFormTitleHtml";

    /**
     * контент над формой авторизации по PMS
     */
    public static final String PMS_AUTH_FORM_TITLE_HTML = "pmsAuthFormTitleHtml";

    /**
     * контент, показываемый если исчерпано кредитное время
     */
    public static final String CREDIT_LIMIT_HTML = "creditLimitHtml";

    /**
     * контент, показываемый после покупки тарифа
     */
    public static final String SUCCESS_HTML = "successHtml";

    /**
     * mac клиента
     */
    public static final String CLIENT_MAC = "clientMac";

    /**
     * экранированный mac клиента
     */
    public static final String CLIENT_MAC_ESC = "clientMacEsc";

    /**
     * nas mac
     */
    public static final String NAS_MAC = "nasMac";

    /**
     * ip клиента
     */
    public static final String CLIENT_IP = "clientIp";

    /**
     * логин клиента
     */
    public static final String CLIENT_LOGIN = "clientLogin";

    /**
     * Исходная ссылка (из адресной строки)
     */

    public static final String LINK_ORIG = "linkOrig";

    /**
     * Модифицированная ссылка (из адресной строки) для авторизации (только частичная обработка)
     */
    public static final String LINK_LOGIN_ONLY = "linkLoginOnly";

    /**
     * Модифицированная ссылка (из адресной строки) для обычной авторизации (полная обработка)
     */
    public static final String LINK_LOGIN = "linkLogin";

    /**
     * Запрет доступа к кнопкам на странице
     */
    public static final String DISABLE_CONTROLS = "disableControls";

    /**
     * Кастомная страница перенаправления
     */
    public static final String REDIRECT_HTML = "redirectPageHtml";

    /**
     * Сообщение с описанием состояния ошибки
     */
    public static final String ERROR_MESSAGE = "errorMessage";

    /**
     * A separate attribute from ERROR_MESSAGE and ERROR_CODE, so a page can receive any
     * combination of the three without one hiding another.
     */
    public static final String ERROR_MNEMONICS = "errorMnemonics";

    /**
     * Входящий звонок
     */
    public static final String INBOUND_CALL = "inboundCall";

    /**
     * Outbound counterpart of INBOUND_CALL. The strings differ only in direction, so a typo
     * between them in a template silently reads the other value.
     */
    public static final String OUTBOUND_CALL = "outboundCall";

    public static final String INBOUND_SMS = "inboundSms";

    /**
     * OUTBOUND_SMS and OUTBOUND_EMAIL differ only in the channel word. Both can sit in one model
     * alongside INBOUND_SMS.
     */
    public static final String OUTBOUND_SMS = "outboundSms";
    public static final String OUTBOUND_EMAIL = "outboundEmail";

    /**
     * Демо-режим SMS
     */
    public static final String SMS_DEMO_MODE = "smsDemoMode";

    /**
     * MOBILE_ID, ESIA_LOGIN and ALFA_ID_LOGIN each have their own string, so a page can carry any
     * set of these login options together.
     */
    public static final String MOBILE_ID = "mobileId";

    public static final String ESIA_LOGIN = "esiaLogin";

    public static final String ALFA_ID_LOGIN = "alfaIdLogin";

    /**
     * Набор телефонов
     */
    public static final String PHONES_FOR_INBOUND = "phonesForInbound";

    /**
     * Тип авторизации
     */
    public static final String AUTH_TYPE = "authType";

    /**
     * Название типа авторизации
     */
    public static final String AUTH_TYPE_NAME = "authTypeName";

    public static final String AUTH_URL = "authUrl";

    public static final String HELP_ENABLED = "helpEnabled";

    public static final String HIDDEN_LOGIN = "hiddenLogin";

    public static final String PASSWORD = "password";

    /**
     * CHECK_STATUS and CHECK_STATUS_URL differ only by the "Url" suffix. Keep both strings when
     * renaming either, or one will shadow the other.
     */
    public static final String CHECK_STATUS = "checkStatus";

    public static final String CHECK_STATUS_URL = "checkStatusUrl";

    public static final String NEED_REFRESH = "needRefresh";

    public static final String CUSTOM_CONTENT_URL = "customContentUrl";

    /**
     * Label strings carry an "index" prefix that the constant names leave out. NAME_FIELD_LABEL is
     * looked up as "indexNameFieldLabel", so templates must use the prefixed form.
     */
    public static final String NAME_FIELD_LABEL = "indexNameFieldLabel";
    /**
     * PMS variants insert "Pms" right after the prefix, giving "indexPmsNameFieldLabel" rather
     * than a "Pms" suffix on the label name.
     */
    public static final String PMS_NAME_FIELD_LABEL = "indexPmsNameFieldLabel";

    public static final String PASSWORD_FIELD_LABEL = "indexPasswordFieldLabel";
    public static final String PMS_PASSWORD_FIELD_LABEL = "indexPmsPasswordFieldLabel";

    /**
     * Here the string also reorders the words: PHONE_PLACEHOLDER_ENABLE is stored as
     * "indexPlaceholderPhoneEnable", so the constant name cannot be turned into the attribute name
     * by rule.
     */
    public static final String PHONE_PLACEHOLDER_ENABLE = "indexPlaceholderPhoneEnable";

    public static final String ALLOWED_DOMAINS = "allowedDomains";

    /**
     * Button labels follow the same "index" prefix. REGISTER_EMAIL_BUTTON_LABEL becomes
     * "indexRegisterEmailButtonLabel", and the PMS variant again puts "Pms" after the prefix.
     */
    public static final String AUTH_BUTTON_LABEL = "indexAuthButtonLabel";
    public static final String PMS_AUTH_BUTTON_LABEL = "indexPmsAuthButtonLabel";
    public static final String REGISTER_BUTTON_LABEL = "indexRegisterButtonLabel";
    public static final String REGISTER_EMAIL_BUTTON_LABEL = "indexRegisterEmailButtonLabel";
    public static final String MOBILE_ID_BUTTON_LABEL = "indexMobileIdButtonLabel";

    /**
     * Код ошибки
     */
    public static final String ERROR_CODE = "errorCode";

    /**
     * Подпись к чекбоксу с дачей согласия на просмотр рекламы
     */
    public static final String AD_CHECKBOX_TITLE = "adCheckboxTitle";

    /**
     * Ссылки на ресурсы
     */
    public static final String RESOURCE_LINKS = "resourceLinks";

    /**
     * Строка о том что контент деактивирован
     */
    public static final String DEACTIVATED = "deactivated";

    /**
     * true если доступен ИД провайдер для авторизации FAN ID
     */
    public static final String FAN_ID_AUTH_ENABLED = "fanIdAuthEnabled";

    /**
     * true если доступно использование страницы проверки cookie
     */
    public static final String COOKIE_PAGE_ENABLED = "cookiePageEnabled";

    /**
     * Перечень языков доступных на портале
     */
    public static final String PORTAL_LOCALES = "portalLocales";

    /**
     * количество секунд, которые нужно ожидать перед повторной попыткой
     */
    public static final String SMS_EMAIL_ATTEMPTS_PERIOD = "smsEmailAttemptsPeriod";

    /**
     * sms or e-mail
     */
    public static final String VERIFICATION_WAY = "verificationWay";

    /**
     * Hint (SMS or E-Mail)
     */
    public static final String HINT = "hint";

    /**
     * CODE and COUNTRY use short, generic strings. Any other attribute added to the same model
     * under "code" or "country" would overwrite these, so new keys must avoid those names.
     */
    public static final String CODE = "code";

    public static final String COUNTRY = "country";

    /**
     * Положение пользовательского соглашения
     */
    public static final String USER_AGREEMENT_POSITION = "userAgreementPosition";

    /**
     * A separate key from CAPTCHA_SRC. Setting the source alone does not set this one, and a
     * template may test either.
     */
    public static final String NEED_CAPTCHA = "needCaptcha";

    /**
     * Включение кнопки подтверждения возраста
     */
    public static final String AGE_CONFIRMATION_ENABLED = "ageConfirmEnabled";

    /**
     * Обязательность подтверждения возраста
     */
    public static final String AGE_CONFIRMATION_REQUIRED = "ageConfirmRequired";

    /**
     * Значение для подтверждения возраста
     */
    public static final String AGE_CONFIRMATION_VALUE = "ageConfirmValue";

    public static final String COMMON_STYLE = "commonStyle";

    /**
     * Json опросника
     */
    public static final String POLL_JSON = "pollJson";

    /**
     * Повтор выполнения запроса с интервалом
     */
    public static final String POLL_RETRY = "pollRetry";

    /**
     * Demo-режим опросника
     */
    public static final String POLL_DEMO_MODE = "pollDemoMode";

    /**
     * Таймаут до автоматического клика по кнопке продолжения
     */
    public static final String AUTO_CLICK_SUCCESS_TIMEOUT = "autoClickSuccessTimeout";

    /**
     * Включение автоматического клика по кнопке продолжения
     */
    public static final String AUTO_CLICK_SUCCESS_ENABLED = "autoClickSuccessEnabled";

    /**
     * Включение автоматического перехода на страницу после закрытия модального окна
     */
    public static final String AUTO_CLICK_AFTER_PROMO_CLOSE_ENABLED = "autoClickAfterPromoCloseEnabled";

    /**
     * Номер телефона пользователя
     */
    public static final String PHONE_NUMBER = "phoneNumber";

    /**
     * Тип пароля
     */
    public static final String PASSWORD_TYPE = "passwordType";

    /**
     * Ссылка для переключения на другой тип авторизации
     */
    public static final String SWITCH_URL = "switch_url";

    /**
     * Была ли нажата кнопка на странице оплаты
     */
    public static final String BUTTON_CLICKED = "buttonClicked";

    /**
     * URL перенаправления
     */
    public static final String REDIRECT_URL = "redirectUrl";

    /**
     * Идентификатор оплаты на стороне Ростелекома
     */
    public static final String ROSTELECOM_SRC_PAY_ID = "srcPayId";

    /**
     * Таймаут для проверки статуса транзакции Ростелекома
     */
    public static final String ROSTELECOM_GET_STATUS_TIMEOUT = "rostelecomGetStatusTimeout";

    /**
     * The string is "reqStatus", which does not follow the constant name. Templates and request
     * handling see only "reqStatus", so search for that text rather than for
     * ROSTELECOM_CONFIRM_PAYMENT_STATUS.
     */
    public static final String ROSTELECOM_CONFIRM_PAYMENT_STATUS = "reqStatus";

    /**
     * Параметр формы авторизации
     */
    public static final String FORM_PARAM = "formParam";

    /**
     * Instances are never meant to exist. Besides making the constructor private, the throw also
     * stops instantiation through reflection with access checks turned off.
     */
    private EModelKey() {
        throw new UnsupportedOperationException();
    }
}
