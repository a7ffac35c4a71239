package org.cyberix.portal;

/**
 * <p/>
 * Наименования шаблонов страниц.
 */
public final class EView {

    /**
     * Шаблон для страницы входа
     */
    public static final String VIEW_LOGIN = "login";

    /**
     * Шаблон для страницы со списком тарифов
     */
    public static final String VIEW_TARIFFS = "tariffs";

    /**
     * Шаблон для страницы оплаты (при регистрации)
     */
    public static final String VIEW_PAYMENT = "payment";
    /**
     * Шаблон для страницы "регистрация произведена успешно"
     */
    public static final String VIEW_SUCCESS = "success";

    /**
     * Шаблон для страницы приветствия
     */
    public static final String VIEW_WELCOME = "welcome";

    /**
     * Шаблон для index страницы
     */
    public static final String VIEW_INDEX = "index";

    /**
     * Шаблон для информационной страницы
     */
    public static final String VIEW_INFO = "info";

    /**
     * Шаблон для страницы "Помощь"
     */
    public static final String VIEW_HELP = "help";

    /**
     * Шаблон для страницы 'Политика конфиденциальности'
     */
    public static final String VIEW_PRIVACY_POLICY = "privacy-policy";

    /**
     * Шаблон для страницы 'доступ запрещен'
     */
    public static final String VIEW_ACCESS_DENIED = "access-denied";

    /**
     * Шаблон для страницы 'доступ ограничен'
     */
    public static final String VIEW_ACCESS_LIMITED = "access-limited";

    /**
     * Шаблон для страницы "Кредитное время исчерпано"
     */
    public static final String VIEW_CREDIT_LIMIT = "credit-limit";

    /**
     * Шаблон для страницы wififix
     */
    public static final String VIEW_WIFIFIX = "wififix";

    /**
     * Шаблон для страницы разрыва BRAS-сессии
     */
    public static final String VIEW_DISCONNECT_BRAS_SESSION = "bras-disconnect";

    /**
     * Шаблон для страницы отображения ошибки
     */
    public static final String VIEW_ERROR = "error";
    /**
     * Шаблон для страницы ожидания перенаправления
     */
    public static final String VIEW_REDIRECT_PAGE = "redirect-page";

    /**
     * Шаблон страницы ожидания звонка или SMS
     */
    public static final String VIEW_WAIT_CALL_SMS = "wait-call-sms";

    /**
     * Шаблон страницы ожидания подтверждения Mobile ID
     */
    public static final String VIEW_MOBILE_ID_WAIT = "mobile-id-wait";

    /**
     * Шаблон страницы 'Сессия авторизации завершена'
     */
    public static final String VIEW_SESSION_EXPIRED = "session-expired";

    /**
     * Шаблон страницы 'Сервис недоступен'
     */
    public static final String VIEW_OUT_OF_SERVICE = "out-of-service";

    /**
     * Шаблон страницы 'Ошибка авторизации'
     */
    public static final String VIEW_AUTH_ERROR = "auth-error";

    /**
     * Шаблон страницы "Включите cookie"
     */
    public static final String VIEW_COOKIE_DISABLED = "cookie-disabled";

    /**
     * Шаблон страницы оплаты Сбербанк
     */
    public static final String VIEW_SBERBANK = "sberbank";

    /**
     * Шаблон страницы Возврата в Портал от Ростелекома
     */
    public static final String VIEW_RTK_RETURN = "rtk-return";

    /**
     * Шаблон страницы Оплаты Ростелекомом
     */
    public static final String VIEW_ROSTELECOM = "rostelecom";

    /**
     * Шаблон страницы оплаты Ростелекома
     */
    public static final String VIEW_RTK_PAYMENT = "rtk-payment";

    /**
     * Шаблон страницы с правилами оплаты Ростелекома
     */
    public static final String VIEW_RTK_PAYMENT_RULES = "rtk-payment-rules";

    /**
     * Шаблон страницы с ошибкой при оплате
     */
    public static final String VIEW_PAYMENT_ERROR = "payment-error";

    /**
     * Шаблон страницы опросника
     */
    public static final String VIEW_POLL = "poll";

    /**
     * Шаблон страницы демо-опросника
     */
    public static final String VIEW_POLL_DEMO = "poll-demo";

    /**
     * Шаблон страницы авторизации Quick auth
     */
    public static final String VIEW_QUICK_AUTH = "auth";

    /**
     * Шаблон страницы авторизации PMS
     */
    public static final String VIEW_PMS = "pms";


    /**
     * Шаблон страницы-заглушки, используемой для редиректа на авторизацию в случае обнаружения
     * соответствующих параметров в запросе.
     */
    public static final String CAPTIVE_STUB = "captive-stub";

    /**
     * Шаблон страницы для кнопки завершения работы на Cisco
     */
    public static final String CISCO_REDIRECT = "cisco-final-redirect";

    /**
     * Отдельная страница перенаправления после успеха
     */
    public static final String PAGE_SUCCESS = "success-redirect";

    /**
     * Префикс для редиректов
     */
    public static final String REDIRECT_PREFIX = "redirect:";

    /**
     * Префикс для форвардов
     */
    public static final String FORWARD_PREFIX = "forward:/";

    /**
     * Редирект на страницу с тарифами
     */
    public static final String REDIRECT_TARIFFS = REDIRECT_PREFIX + "/" + EView.VIEW_TARIFFS;

    /**
     * Редирект на страницу с оплатой
     */
    public static final String REDIRECT_PAYMENT = REDIRECT_PREFIX + "/" + EView.VIEW_PAYMENT;

    /**
     * Редирект на страницу успеха
     */
    public static final String REDIRECT_SUCCESS = REDIRECT_PREFIX + "/" + EView.VIEW_SUCCESS;

    /**
     * Редирект на страницу ошибки
     */
    public static final String REDIRECT_ERROR = REDIRECT_PREFIX + "/" + EView.VIEW_ERROR;

    /**
     * Редирект на index страницу
     */
    public static final String REDIRECT_INDEX = REDIRECT_PREFIX + "/" + EView.VIEW_INDEX;

    /**
     * Редирект на страницу авторизации
     */
    public static final String REDIRECT_AUTH = REDIRECT_PREFIX + "/" + EView.VIEW_QUICK_AUTH;

    /**
     * Редирект на страницу опросника
     */
    public static final String REDIRECT_POLL = REDIRECT_PREFIX + "/" + EView.VIEW_POLL;
    /**
     * Редирект на страницу авторизации PMS
     */
    public static final String REDIRECT_PMS = REDIRECT_PREFIX + "/" + EView.VIEW_PMS;


    public static final String FORWARD_REDIRECT_PAGE = FORWARD_PREFIX + VIEW_REDIRECT_PAGE;

    /**
     * Yields "forward:/welcome". A forward reuses the view name as a path, so renaming
     * VIEW_WELCOME changes this path too.
     */
    public static final String FORWARD_WELCOME = FORWARD_PREFIX + VIEW_WELCOME;

    /**
     * Yields "forward:/auth-error". It follows VIEW_AUTH_ERROR in the same way.
     */
    public static final String FORWARD_AUTH_ERROR = FORWARD_PREFIX + VIEW_AUTH_ERROR;

    /**
     * EView.VIEW_SBERBANK and the unqualified VIEW_* names above refer to the same fields, so both
     * forms give, for example, "forward:/sberbank".
     */
    public static final String FORWARD_SBERBANK = FORWARD_PREFIX + EView.VIEW_SBERBANK;

    public static final String FORWARD_RTK_PAYMENT = FORWARD_PREFIX + EView.VIEW_RTK_PAYMENT;

    public static final String FORWARD_PAYMENT_ERROR = FORWARD_PREFIX + EView.VIEW_PAYMENT_ERROR;

    /**
     * REDIRECT_PREFIX has no trailing slash, so redirect constants add "/" themselves, giving
     * "redirect:/success-redirect". This targets PAGE_SUCCESS, not VIEW_SUCCESS, which
     * REDIRECT_SUCCESS uses as "redirect:/success".
     */
    public static final String REDIRECT_PAGE_SUCCESS = REDIRECT_PREFIX + "/" + EView.PAGE_SUCCESS;



    /**
     * Instances are never meant to exist. The throw also blocks creating one through reflection.
     */
    private EView() {
        throw new UnsupportedOperationException();
    }
}
