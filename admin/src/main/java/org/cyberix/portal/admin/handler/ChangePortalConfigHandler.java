/*
 * Saves the portal configuration form of the admin UI: an async request handler loads the portal's
 * VP_CONFIG property set, applies the submitted parameters section by section, and writes a JSON
 * reply. handle runs only the sections the current user may write. Most sections validate their
 * fields into one shared mutable Values copy and record bad fields in one shared errorFields
 * object. Fields that fail validation are not set, so they keep their loaded values, while an
 * exception thrown by a section aborts the whole request before anything is stored. If any section
 * ran, the copy is saved, the change is logged against an old snapshot, and the properties cache
 * is invalidated.
 */
package org.cyberix.portal.admin.handler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.validator.routines.IntegerValidator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.EpcCons;
import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.log.PortalAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.admin.tools.AuthorityTools;
import org.cyberix.portal.commons.rpc.PortalCache;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.property.values.PasswordType;
import org.cyberix.portal.core.property.values.UserAgreementPosition;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.database.dao.SchedulesDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.MessageException;
import org.cyberix.portal.exception.SystemErrorException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Обработчик сохранения настроек конфигурации портала
 */
@AsyncHandler(action = "change_config_settings")
public class ChangePortalConfigHandler extends AbstractConstructorHandler {

    /**
     * Formatter logger, so messages use printf-style %s placeholders as in the info calls below.
     */
    private static final Logger logger =
            LogManager.getFormatterLogger(ChangePortalConfigHandler.class);

    /**
     * Паттерн, описывающий имена страниц (pageN)
     */
    private static final Pattern CUSTOM_PAGE_NAME_PATTERN =
            Pattern.compile("[-\\w:@&?=+,.!/~*'%$_;\\(\\)]+");

    /**
     * Количество кастомных страниц на странице настроек портала
     */
    private static final int CUSTOM_PAGES_COUNT = 5;

    /**
     * Максимально допустимый срок хранения MAC-адресов.
     */
    private static final Duration MAX_MAC_STORE_PERIOD = Duration.ofDays(365);

    /**
     * Максимально допустимый таймаут открытия.
     */
    private static final Duration MAX_OPEN_TIMEOUT = Duration.ofDays(365);

    /**
     * Shared integer parser; validate returns null when the parameter is absent or not a valid
     * integer. Every caller treats null as a field error, except the work schedule, which stores
     * the null.
     */
    private final IntegerValidator intValidator = IntegerValidator.getInstance();

    /**
     * Source and target of the VP_CONFIG property set, keyed by portal id.
     */
    protected final PropertiesDao propertiesDao;

    /**
     * In this class it is used only to invalidate the properties cache after a save.
     */
    protected final PortalService portalService;

    protected final SchedulesDao schedulesDao;

    /**
     * Records each saved edit together with the old and new values.
     */
    private final UserActionsLogger userActionsLogger;

    /**
     * The DAOs are fetched from the database once here and reused for every request this instance
     * handles.
     */
    public ChangePortalConfigHandler(final PortalDatabase database, final PortalService portalService,
                                     final UserActionsLogger userActionsLogger) {

        super(database);

        propertiesDao = database.getProperties();
        schedulesDao = database.getSchedules();
        this.portalService = portalService;
        this.userActionsLogger = userActionsLogger;
    }


    /**
     * Processes one save request and answers with a JSON object holding errorFields and success.
     * It adds an error message when the user has none of the write authorities checked here.
     * success is true only when at least one section ran and no field error was recorded.
     * Properties are still saved when field errors exist, with the bad fields left at their stored
     * values. An exception thrown by a section, such as MessageException, leaves handle before
     * saving, logging or writing the reply. Returns null because the reply is written directly to
     * the response.
     */
    @Override
    public Void handle(final ServletRequestAttributes data) throws CyberixException {

        final HttpServletRequest request = data.getRequest();

        // This portal's id selects both the property set loaded here and the one saved below.
        final Portal portal = getPortal(request);

        // Working copy that all sections mutate; nothing reaches the database until setProperties
        // at the end.
        final Values.Mutable properties =
                propertiesDao.getProperties(org.cyberix.portal.core.property.Module.VP_CONFIG,
                        portal.getId()).toMutable();

        // Старые значения для сравнения и логирования
        final Values oldValues = properties.copy();

        // Maps a field key to a localized message. Keys are request parameter or property names,
        // so the form can mark the offending input. A later error on the same key overwrites an
        // earlier one.
        final JSONObject errorFields = new JSONObject();

        // Becomes true as soon as any section's authority check passes; it decides between saving
        // and reporting missing rights.
        boolean saveAllowed = false;

        // PORTAL_SETTINGS gates both this main section and the pages section further down.
        // Sections run in this order, so a MessageException from the main section stops every
        // later section as well.
        if (AuthorityTools.hasWriteAuthority(Authorities.PORTAL_SETTINGS, portal)) {
            handleMainSection(request, errorFields, properties);
            saveAllowed = true;
        }

        if (AuthorityTools.hasWriteAuthority(Authorities.SYSTEM_SETTINGS, portal)) {
            handleSmsSection(request, errorFields, properties);
            saveAllowed = true;
        }

        if (AuthorityTools.hasWriteAuthority(Authorities.PORTAL_ANTISPAM, portal)) {
            handleAntispamSection(request, errorFields, properties);
            saveAllowed = true;
        }

        if (AuthorityTools.hasWriteAuthority(Authorities.PORTAL_SETTINGS, portal)) {
            handlePagesSection(request, errorFields, properties);
            saveAllowed = true;
        }

        // The work schedule section records no field errors, so it can never make success false.
        if (AuthorityTools.hasWriteAuthority(Authorities.PORTAL_SCHEDULER, portal)) {
            handleWorkScheduleSection(request, properties);
            saveAllowed = true;
        }

        final JSONObject result = new JSONObject();
        result.put("errorFields", errorFields);
        // Example: a user with only PORTAL_ANTISPAM rights who submits a captcha length of 9 gets
        // success false, yet the other antispam values are still saved.
        result.put("success", saveAllowed && errorFields.length() == 0);

        // Runs even when errorFields is non-empty; only fields that passed validation were set on
        // the copy.
        if (saveAllowed) {
            // Сохраняем все изменения только в конце, предотвращая сохранение в случае возникновения
            // ошибки.
            propertiesDao.setProperties(properties, portal.getId());

            // Passing both the old and the new value maps lets the log show what this request
            // changed.
            userActionsLogger.logWithChangedValues(
                    PortalAction.PORTAL_SETTINGS_EDIT,
                    portal,
                    oldValues.getValues(),
                    properties.getValues());

            // Инвалидируем кеш свойств.
            portalService.invalidateCache(PortalCache.PROPERTIES);
        } else {
            // Without any write authority nothing is processed or saved; the reply carries success
            // false plus this message.
            result.put("error", MessageService.getMessage("portal.config.no_rights"));
        }

        // Write failures, including failure to get the writer, are logged and rethrown as a
        // SystemErrorException with a generic localized message.
        try {
            result.write(data.getResponse().getWriter());
        } catch (final Exception t) {
            logger.error("System error", t);
            throw new SystemErrorException(t, new Object[]{MessageService.getMessage("error.system")});
        }

        return null;
    }

    /**
     * Обрабатывает вкладку "Настройки"
     *
     * @param request      HTTP запрос, возможно, содержащий сохраненные в
     *                     настройках значения
     * @param errorFields  Ошибки в полях ввода
     * @param properties   Конфигурация портала по в его id
     */
    void handleMainSection(final HttpServletRequest request,
                           final JSONObject errorFields,
                           final Values.Mutable properties) throws CyberixException {

        // General settings only record field errors, while the auth mode and confirmation steps
        // below throw MessageException. Such a throw discards the whole request, including general
        // settings already applied to the copy, because handle never reaches the save.
        saveGeneralSettings(request, errorFields, properties);

        // Runs before saveConfirmMethodsSettings, which reads some of the same auth checkboxes but
        // leaves storing them to this step.
        saveAuthModesSettings(request, properties);

        saveRegParamsSettings(request, properties);

        saveConfirmMethodsSettings(request, properties);
    }

    /**
     * Validates the general tab. Each invalid field adds an errorFields entry and leaves its
     * property unchanged, and no failure stops the remaining fields from being processed.
     */
    private void saveGeneralSettings(final HttpServletRequest request,
                                     final JSONObject errorFields,
                                     final Values.Mutable properties) {

        final String paramDefaultLang = request.getParameter(ConfigProperties.DEFAULT_LANGUAGE.getName());
        // Only an absent parameter is rejected; any present tag is passed to PortalLanguage.byTag
        // as received.
        if (paramDefaultLang == null) {
            errorFields.put(ConfigProperties.DEFAULT_LANGUAGE.getName(),
                    MessageService.getMessage("portal.config.default_locale.invalid"));
        } else {
            properties.set(ConfigProperties.DEFAULT_LANGUAGE, PortalLanguage.byTag(paramDefaultLang));
        }

        final Integer paramPswdLength = intValidator.validate(
                request.getParameter(ConfigProperties.PASSWORD_LENGTH.getName()));

        // The accepted range is 4 to 30 inclusive; for example, 3 or 31 records an error and the
        // stored length stays.
        if (paramPswdLength == null
                || paramPswdLength < 4 || paramPswdLength > 30) {
            errorFields.put(ConfigProperties.PASSWORD_LENGTH.getName(),
                    MessageService.getMessage("portal.config.wifi_password.length_invalid"));
        } else {
            properties.set(ConfigProperties.PASSWORD_LENGTH, paramPswdLength);
        }

        // дни таймаута
        final Integer openTimeoutDays =
                intValidator.validate(request.getParameter("openTimeoutDays"));
        // часы таймаута
        final Integer openTimeoutHours =
                intValidator.validate(request.getParameter("openTimeoutHours"));
        // минуты таймаута
        final Integer openTimeoutMinutes =
                intValidator.validate(request.getParameter("openTimeoutMinutes"));
        // Days, hours and minutes are checked in this order, and only the first bad part is
        // reported, so a bad hour goes unflagged while the days are still invalid.
        if (openTimeoutDays == null || openTimeoutDays < 0 || openTimeoutDays > 365) {
            logger.info("Incorrect open timeout days: '%s'", openTimeoutDays);
            errorFields.put("openTimeoutDays",
                    MessageService.getMessage("portal.config.open_timeout.days_limit"));
        } else if (openTimeoutHours == null || openTimeoutHours < 0 || openTimeoutHours > 23) {
            logger.info("Incorrect open timeout hours: '%s'", openTimeoutHours);
            errorFields.put("openTimeoutHours",
                    MessageService.getMessage("portal.config.mac_store.hour_limits"));
        } else if (openTimeoutMinutes == null || openTimeoutMinutes < 0 || openTimeoutMinutes > 59) {
            logger.info("Incorrect open timeout minutes: '%s'", openTimeoutMinutes);
            errorFields.put("openTimeoutMinutes",
                    MessageService.getMessage("portal.config.mac_store.minute_limits"));
        } else {
            // Example: 1 day, 2 hours and 30 minutes give a duration of 26 hours 30 minutes.
            final Duration openTimeout = Duration.ofDays(openTimeoutDays)
                    .plusHours(openTimeoutHours)
                    .plusMinutes(openTimeoutMinutes);
            // All-zero input is rejected, and so is anything past 365 days. For example, 365 days
            // 0 hours 1 minute exceeds the limit, while exactly 365 days 0 hours 0 minutes is
            // accepted.
            if (openTimeout.isZero() || openTimeout.compareTo(MAX_OPEN_TIMEOUT) > 0) {
                logger.info("Open timeout invalid value: '%s':'%s':'%s'",
                        openTimeoutDays,
                        openTimeoutHours,
                        openTimeoutMinutes);
                errorFields.put(ConfigProperties.OPEN_TIMEOUT.getName(),
                        MessageService.getMessage("portal.config.open_timeout.non_zero"));
            } else {
                properties.set(ConfigProperties.OPEN_TIMEOUT, openTimeout);
            }
        }
        // дни
        final Integer macStoreDays =
                intValidator.validate(request.getParameter("macStoreDays"));
        // часы
        final Integer macStoreHours =
                intValidator.validate(request.getParameter("macStoreHours"));
        // минуты
        final Integer macStoreMinutes =
                intValidator.validate(request.getParameter("macStoreMinutes"));
        // Same three-part validation as the open timeout; a bad combined period is reported under
        // the MAC_PERIOD property name rather than under a part name.
        if (macStoreDays == null || macStoreDays < 0 || macStoreDays > 365) {
            logger.info("Incorrect mac store days: '%s'", macStoreDays);
            errorFields.put("macStoreDays",
                    MessageService.getMessage("portal.config.mac_store.days_non_zero"));
        } else if (macStoreHours == null || macStoreHours < 0 || macStoreHours > 23) {
            logger.info("Incorrect mac store hours: '%s'", macStoreHours);
            errorFields.put("macStoreHours",
                    MessageService.getMessage("portal.config.mac_store.hour_limits"));
        } else if (macStoreMinutes == null || macStoreMinutes < 0 || macStoreMinutes > 59) {
            logger.info("Incorrect mac store minutes: '%s'", macStoreMinutes);
            errorFields.put("macStoreMinutes",
                    MessageService.getMessage("portal.config.mac_store.minute_limits"));
        } else {
            final Duration macStorePeriod = Duration.ofDays(macStoreDays)
                    .plusHours(macStoreHours)
                    .plusMinutes(macStoreMinutes);
            // Zero and anything longer than MAX_MAC_STORE_PERIOD are rejected; for example, 0 days
            // 0 hours 30 minutes is stored as a 30-minute period.
            if (macStorePeriod.isZero() || macStorePeriod.compareTo(MAX_MAC_STORE_PERIOD) > 0) {
                errorFields.put(ConfigProperties.MAC_PERIOD.getName(),
                        MessageService.getMessage("portal.config.mac_store.non_zero"));
            } else {
                properties.set(ConfigProperties.MAC_PERIOD, macStorePeriod);
            }
        }

        final String addSessionIdParam = request.getParameter("redirectSessionId");
        // BooleanUtils.toBoolean accepts words such as true, on and yes in any case and maps null
        // to false. This flag is therefore looser than isEnabled, which accepts only on.
        final boolean addSessionId = BooleanUtils.toBoolean(addSessionIdParam);
        properties.set(ConfigProperties.ADD_REDIRECT_SESSION_ID, addSessionId);

        final String rewriteTariffAllowedParam = request.getParameter("rewriteTariffAllowed");
        // Same lenient parsing; a missing parameter switches the flag off rather than keeping its
        // old value.
        final boolean rewriteTariffAllowed = BooleanUtils.toBoolean(rewriteTariffAllowedParam);

        properties.set(ConfigProperties.REWRITE_TARIFF_ALLOWED, rewriteTariffAllowed);

        // Age confirmation fields are validated even when age confirmation is switched off.
        handleAgeConfirmationSection(request, errorFields, properties);

        // Behaves as a checkbox: an unchecked box sends no parameter, so isEnabled returns false
        // and the flag is cleared.
        final boolean satsLogin = isEnabled(ConfigProperties.AUTH_METHOD_SATS.getName(), request);
        properties.set(ConfigProperties.AUTH_METHOD_SATS, satsLogin);

        final String userAgreementPosition = request.getParameter("userAgreementPosition");
        // An unknown or missing position is ignored silently: no error is recorded and the stored
        // position stays.
        if (UserAgreementPosition.ALL_POSITION.contains(userAgreementPosition)) {
            properties.set(ConfigProperties.USER_AGREEMENT_POSITION,
                    UserAgreementPosition.byName(userAgreementPosition));
        }

        final boolean successAutoClickEnabled =
                isEnabled(ConfigProperties.SUCCESS_AUTO_CLICK_ENABLED.getName(), request);
        properties.set(ConfigProperties.SUCCESS_AUTO_CLICK_ENABLED, successAutoClickEnabled);
        // The timeout is validated and stored only while auto-click is on; when it is off, the
        // previous timeout is left untouched.
        if (successAutoClickEnabled) {
            final Integer successAutoClickTimeout =
                    intValidator.validate(request.getParameter(
                            ConfigProperties.SUCCESS_AUTO_CLICK_TIMEOUT.getName()));

            // Must be at least 1; there is no upper bound here.
            if (successAutoClickTimeout == null || successAutoClickTimeout < 1) {
                errorFields.put(ConfigProperties.SUCCESS_AUTO_CLICK_TIMEOUT.getName(),
                        MessageService.getMessage("vpsettingsmanage.success.autoclick.timeout.valid.title"));
            } else {
                properties.set(ConfigProperties.SUCCESS_AUTO_CLICK_TIMEOUT, successAutoClickTimeout);
            }
        }

        final boolean autoClickAfterPromoCloseEnabled =
                isEnabled(ConfigProperties.AUTO_CLICK_AFTER_PROMO_CLOSE_ENABLED.getName(), request);
        properties.set(ConfigProperties.AUTO_CLICK_AFTER_PROMO_CLOSE_ENABLED,
                autoClickAfterPromoCloseEnabled);

        final String passwordType = request.getParameter("passwordType");
        // Same silent-ignore rule as the agreement position: an unrecognized type keeps the stored
        // one.
        if (PasswordType.ALL_TYPES.contains(passwordType)) {
            properties.set(ConfigProperties.PASSWORD_TYPE, PasswordType.byName(passwordType));
        }

        final boolean passwordLettersEnabled =
                isEnabled(ConfigProperties.PASSWORD_LETTERS_ENABLED.getName(), request);

        final boolean passwordNumbersEnabled =
                isEnabled(ConfigProperties.PASSWORD_NUMBERS_ENABLED.getName(), request);

        final boolean passwordSpecialCharactersEnabled =
                isEnabled(ConfigProperties.PASSWORD_SPECIAL_CHARACTERS_ENABLED.getName(), request);

        // At least one character class is required. When all three are off, the error is attached
        // to the letters checkbox and none of the three flags is changed.
        if (!passwordLettersEnabled && !passwordNumbersEnabled && !passwordSpecialCharactersEnabled) {
            logger.info("No character type selected for password generation");
            errorFields.put("passwordLettersEnabled",
                    MessageService.getMessage("portal.config.wifi_password.missing_characters_error"));
        } else {
            properties.set(ConfigProperties.PASSWORD_LETTERS_ENABLED, passwordLettersEnabled);
            properties.set(ConfigProperties.PASSWORD_NUMBERS_ENABLED, passwordNumbersEnabled);
            properties.set(ConfigProperties.PASSWORD_SPECIAL_CHARACTERS_ENABLED,
                    passwordSpecialCharactersEnabled);
        }

        final String emailDomains = request.getParameter(ConfigProperties.EMAIL_SECURITY_DOMAINS.getName());
        boolean isCorrectDomains = true;
        // defaultString turns a missing parameter into an empty string, which splits into a single
        // blank entry and is skipped. Each entry is trimmed only for the check, so 'a.com, b.org'
        // tests a.com and b.org. Several bad domains share one error key, so the message names the
        // last one found.
        for (final String emailDomain : StringUtils.defaultString(emailDomains).split(",")) {
            if (StringUtils.isNotBlank(emailDomain)
                    && !EpcCons.EMAIL_DOMAIN_PATTERN.matcher(emailDomain.trim()).matches()) {
                logger.info("The domain name '%s' is incorrect".formatted(emailDomain));
                errorFields.put("emailSecurityDomains",
                        MessageService.getMessage("portal.config.email_settings.incorrect_domain", emailDomain));
                isCorrectDomains = false;
            }
        }

        // The raw comma-separated string is stored unchanged, spaces included, and only when every
        // entry passed; a missing parameter leaves the stored domains as they were.
        if (isCorrectDomains && emailDomains != null) {
            properties.set(ConfigProperties.EMAIL_SECURITY_DOMAINS, emailDomains);
        }
    }

    /**
     * Stores the two age flags unconditionally, and stores the age threshold only when it parses
     * as an integer of at least 1.
     */
    private void handleAgeConfirmationSection(final HttpServletRequest request,
                                              final JSONObject errorFields,
                                              final Values.Mutable properties) {

        final String ageConfirmEnabledParam = request.getParameter("ageConfirmEnabled");
        final boolean ageConfirmEnabled = BooleanUtils.toBoolean(ageConfirmEnabledParam);
        properties.set(ConfigProperties.AGE_CONFIRMATION_ENABLED, ageConfirmEnabled);

        final String ageConfirmRequiredParam = request.getParameter("ageConfirmRequired");
        final boolean ageConfirmRequired = BooleanUtils.toBoolean(ageConfirmRequiredParam);
        properties.set(ConfigProperties.AGE_CONFIRMATION_REQUIRED, ageConfirmRequired);

        final String ageConfirmValueParam = request.getParameter("ageConfirmValue");
        final Integer ageConfirmValue = intValidator.validate(ageConfirmValueParam);
        // Zero, negative, missing or non-numeric ages are rejected; there is no upper limit.
        if (ageConfirmValue == null || ageConfirmValue < 1) {
            logger.info("Incorrect age confirmation value: '%s'", ageConfirmValue);
            errorFields.put("ageConfirmValue",
                    MessageService.getMessage("portal.config.age_confirmation.value.invalid"));
        } else {
            properties.set(ConfigProperties.AGE_CONFIRMATION_VALUE, ageConfirmValue);
        }

    }

    /**
     * Requires at least one of six entry modes: ESIA, ALFA_ID, SBER_ID, registration, login or PMS
     * login. If none is checked, a MessageException aborts the whole request and none of these
     * flags is set.
     */
    private void saveAuthModesSettings(final HttpServletRequest request,
                                       final Values.Mutable properties) throws MessageException {

        final boolean esia = isEnabled(ConfigProperties.AUTH_METHOD_ESIA.getName(), request);
        final boolean alfaId = isEnabled(ConfigProperties.AUTH_METHOD_ALFA_ID.getName(), request);
        final boolean sberId = isEnabled(ConfigProperties.AUTH_METHOD_SBER_ID.getName(), request);
        final boolean registration = isEnabled(ConfigProperties.REG_ENABLED.getName(), request);
        final boolean authorization = isEnabled(ConfigProperties.LOGIN_ENABLED.getName(), request);
        final boolean pmsAuthorization = isEnabled(ConfigProperties.PMS_LOGIN_ENABLED.getName(), request);

        if (!esia
                && !alfaId
                && !sberId
                && !registration
                && !authorization
                && !pmsAuthorization) {
            throw new MessageException(new Object[]{MessageService.getMessage("portal.config.operation_mode.invalid")});
        }

        // Flags are set only after the check passes, so a rejected combination changes nothing
        // here.
        properties.set(ConfigProperties.AUTH_METHOD_ESIA, esia);
        properties.set(ConfigProperties.AUTH_METHOD_ALFA_ID, alfaId);
        properties.set(ConfigProperties.AUTH_METHOD_SBER_ID, sberId);
        properties.set(ConfigProperties.REG_ENABLED, registration);
        properties.set(ConfigProperties.LOGIN_ENABLED, authorization);
        properties.set(ConfigProperties.PMS_LOGIN_ENABLED, pmsAuthorization);
    }

    /**
     * The advertising flags are always overwritten. The name, family and email field flags are
     * written only when additional parameters are enabled, so switching that option off keeps
     * their earlier values.
     */
    private void saveRegParamsSettings(final HttpServletRequest request,
                                       final Values.Mutable properties) {

        final boolean additionalAuth = isEnabled(ConfigProperties.ADDITIONAL_AUTH_PARAMS.getName(), request);

        final boolean authName = isEnabled(ConfigProperties.AUTH_PARAM_NAME.getName(), request);
        final boolean authNameRequired = isEnabled(ConfigProperties.AUTH_PARAM_NAME_REQUIRED.getName(), request);

        final boolean authFamily = isEnabled(ConfigProperties.AUTH_PARAM_FAMILY.getName(), request);
        final boolean authFamilyRequired = isEnabled(ConfigProperties.AUTH_PARAM_FAMILY_REQUIRED.getName(), request);

        final boolean authEmail = isEnabled(ConfigProperties.AUTH_PARAM_EMAIL.getName(), request);
        final boolean authEmailRequired = isEnabled(ConfigProperties.AUTH_PARAM_EMAIL_REQUIRED.getName(), request);

        final boolean spamReceptionApproval = isEnabled(ConfigProperties.ALLOW_ADVERTISING.getName(), request);
        final boolean advertRequired = isEnabled(ConfigProperties.ADVERTISING_REQUIRED.getName(), request);

        properties.set(ConfigProperties.ALLOW_ADVERTISING, spamReceptionApproval);
        properties.set(ConfigProperties.ADVERTISING_REQUIRED, advertRequired);

        properties.set(ConfigProperties.ADDITIONAL_AUTH_PARAMS, additionalAuth);

        // Each required flag is stored independently of its field flag; no consistency between the
        // two is checked here.
        if (additionalAuth) {
            properties.set(ConfigProperties.AUTH_PARAM_NAME, authName);
            properties.set(ConfigProperties.AUTH_PARAM_NAME_REQUIRED, authNameRequired);

            properties.set(ConfigProperties.AUTH_PARAM_FAMILY, authFamily);
            properties.set(ConfigProperties.AUTH_PARAM_FAMILY_REQUIRED, authFamilyRequired);

            properties.set(ConfigProperties.AUTH_PARAM_EMAIL, authEmail);
            properties.set(ConfigProperties.AUTH_PARAM_EMAIL_REQUIRED, authEmailRequired);
        }
    }

    /**
     * Checks that some confirmation method is on. FAN_ID and MOBILE_ID do not count toward this
     * check, so a form with only those checked is rejected unless the login-only case below
     * applies.
     */
    private void saveConfirmMethodsSettings(final HttpServletRequest request,
                                            final Values.Mutable properties) throws MessageException {

        final boolean demoMode = isEnabled(ConfigProperties.AUTH_METHOD_DEMO.getName(), request);
        final boolean fanId = isEnabled(ConfigProperties.AUTH_METHOD_FAN_ID.getName(), request);
        final boolean mobileId = isEnabled(ConfigProperties.AUTH_METHOD_MOBILE_ID.getName(), request);
        final boolean emailAuth = isEnabled(ConfigProperties.AUTH_METHOD_EMAIL.getName(), request);
        final boolean esia = isEnabled(ConfigProperties.AUTH_METHOD_ESIA.getName(), request);
        final boolean alfaId = isEnabled(ConfigProperties.AUTH_METHOD_ALFA_ID.getName(), request);
        final boolean sberId = isEnabled(ConfigProperties.AUTH_METHOD_SBER_ID.getName(), request);
        final boolean outboundSms = isEnabled(ConfigProperties.AUTH_METHOD_OUT_SMS.getName(), request);
        final boolean outboundCall = isEnabled(ConfigProperties.AUTH_METHOD_OUT_CALL.getName(), request);
        final boolean inboundSms = isEnabled(ConfigProperties.AUTH_METHOD_IN_SMS.getName(), request);
        final boolean inboundCall = isEnabled(ConfigProperties.AUTH_METHOD_IN_CALL.getName(), request);

        if (!demoMode
                && !outboundSms
                && !outboundCall
                && !inboundSms
                && !inboundCall
                && !esia
                && !alfaId
                && !emailAuth
                && !sberId) {

            // Without any confirmation method, the form is allowed only in login-only mode:
            // registration off, and login or PMS login on. Example: registration off with login on
            // passes, while registration on fails with a MessageException whatever the login boxes
            // say.
            final boolean regEnabled = isEnabled(ConfigProperties.REG_ENABLED.getName(), request);
            final boolean authEnabled = isEnabled(ConfigProperties.LOGIN_ENABLED.getName(), request);
            final boolean pmsAuthEnabled = isEnabled(ConfigProperties.PMS_LOGIN_ENABLED.getName(), request);

            final boolean isAuthOnly = !regEnabled && (authEnabled || pmsAuthEnabled);
            if (!isAuthOnly) {
                throw new MessageException(new Object[]{
                        MessageService.getMessage("portal.config.confirmation.must_be_selected")});
            }
        }

        // The call timeout is read only when outbound call is on. NumberUtils.toInt gives 0 for a
        // missing or non-numeric value, which fails the 10 to 300 second range and aborts the
        // request; a value of 60 is stored as a 60-second Duration.
        if (outboundCall) {
            final int timeout = NumberUtils.toInt(request.getParameter(
                    ConfigProperties.CALL_TIMEOUT.getName()));
            if (timeout < 10 || timeout > 300) {
                throw new MessageException(new Object[]{
                        MessageService.getMessage("common.constraint.timeout.between", 10, 300)});
            }
            properties.set(ConfigProperties.CALL_TIMEOUT, Duration.ofSeconds(timeout));
        }

        // ESIA, ALFA_ID and SBER_ID are read here only for the check above; saveAuthModesSettings
        // stores them.
        properties.set(ConfigProperties.AUTH_METHOD_DEMO, demoMode);
        properties.set(ConfigProperties.AUTH_METHOD_OUT_SMS, outboundSms);
        properties.set(ConfigProperties.AUTH_METHOD_OUT_CALL, outboundCall);
        properties.set(ConfigProperties.AUTH_METHOD_IN_SMS, inboundSms);
        properties.set(ConfigProperties.AUTH_METHOD_IN_CALL, inboundCall);
        properties.set(ConfigProperties.AUTH_METHOD_FAN_ID, fanId);
        properties.set(ConfigProperties.AUTH_METHOD_MOBILE_ID, mobileId);
        properties.set(ConfigProperties.AUTH_METHOD_EMAIL, emailAuth);
    }

    /**
     * Обрабатывает секцию "Параметры подтверждения подключения по СМС"
     *
     * @param request      HTTP запрос, возможно, содержащий сохраненные в
     *                     настройках значения
     * @param errorFields  Ошибки в полях ввода
     * @param properties   Конфигурация портала по в его id
     */
    void handleSmsSection(final HttpServletRequest request,
                          final JSONObject errorFields,
                          final Values.Mutable properties) {

        // Разбираем параметры настроек SMS.
        final String defaultCountryCode = request.getParameter(
                ConfigProperties.DEFAULT_COUNTRY_CODE.getName());

        // Like every isEnabled checkbox here, an unchecked box sends nothing and clears the flag
        // on save.
        final boolean paramCutSms = isEnabled(
                ConfigProperties.CUT_SSID_FOR_SMS.getName(), request);

        final boolean allowCountrySelection =
                isEnabled(ConfigProperties.ALLOW_COUNTRY_SELECTION.getName(), request);

        // The parameter must hold JSON array text. When it is absent, an empty array is stored;
        // malformed text makes the JSONArray constructor throw, which leaves handle before saving.
        final JSONArray preferredCountryCodes = Optional.ofNullable(
                request.getParameter(ConfigProperties.PREFERRED_COUNTRY_CODES.getName()))
                .map(JSONArray::new)
                .orElseGet(JSONArray::new);

        final Integer paramSmsWait = intValidator.validate(
                request.getParameter(ConfigProperties.SMS_EMAIL_ATTEMPTS_PERIOD.getName()));

        // The attempts period must be at least 5, with no upper limit.
        if (paramSmsWait == null || paramSmsWait < 5) {
            logger.info("Incorrect sms wait: '%s'", paramSmsWait);
            errorFields.put(ConfigProperties.SMS_EMAIL_ATTEMPTS_PERIOD.getName(),
                    MessageService.getMessage("portal.config.sms_email_reception.attempts.invalid"));
        } else {
            properties.set(ConfigProperties.SMS_EMAIL_ATTEMPTS_PERIOD, paramSmsWait);
        }

        // The country code is passed to the property as received, without validation, and is null
        // when the parameter is missing.
        properties.set(ConfigProperties.DEFAULT_COUNTRY_CODE, defaultCountryCode);
        properties.set(ConfigProperties.ALLOW_COUNTRY_SELECTION, allowCountrySelection);
        properties.set(ConfigProperties.PREFERRED_COUNTRY_CODES, preferredCountryCodes);
        properties.set(ConfigProperties.CUT_SSID_FOR_SMS, paramCutSms);
    }

    /**
     * Обрабатывает вкладку "Антиспам"
     *
     * @param request      HTTP запрос, возможно, содержащий сохраненные в
     *                     настройках значения
     * @param errorFields  Ошибки в полях ввода
     * @param properties   Конфигурация портала по в его id
     */
    void handleAntispamSection(final HttpServletRequest request,
                               final JSONObject errorFields,
                               final Values.Mutable properties) {
        // The checkbox is read from the literal parameter captcha rather than from a property
        // name.
        final boolean captchaEnabled = isEnabled("captcha", request);

        properties.set(ConfigProperties.CAPTCHA_ENABLED, captchaEnabled);

        // The length is checked and stored only when captcha is on; when it is off, the stored
        // length is kept.
        if (captchaEnabled) {
            final Integer captchaLength = intValidator.validate(request.getParameter(
                    ConfigProperties.CAPTCHA_LENGTH.getName()));

            // Valid lengths are 1 to 8; the error message is given 8 as its upper limit.
            if (captchaLength == null
                    || captchaLength > 8
                    || captchaLength < 1) {
                errorFields.put(ConfigProperties.CAPTCHA_LENGTH.getName(),
                        MessageService.getMessage("portal.config.captcha_length.invalid", Integer.valueOf(8)));
            } else {
                properties.set(ConfigProperties.CAPTCHA_LENGTH, captchaLength);
            }
        }

        // Разбираем параметры настроек SMS.
        final boolean paramRestrictSms = isEnabled(ConfigProperties.RESTRICT_SMS.getName(), request);

        // Both numbers are parsed up front but used only when SMS restriction is on.
        final Integer paramSmsAttempts = intValidator.validate(
                request.getParameter(ConfigProperties.SMS_MAX_ATTEMPTS.getName()));

        final Integer paramSmsBanWait = intValidator.validate(
                request.getParameter(ConfigProperties.SMS_BAN_TIME.getName()));

        properties.set(ConfigProperties.RESTRICT_SMS, paramRestrictSms);

        if (paramRestrictSms) {
            // At least 2 attempts are required; 1 or less is rejected.
            if (paramSmsAttempts == null || paramSmsAttempts <= 1) {
                logger.info("Incorrect sms attempts: '%s'", paramSmsAttempts);
                errorFields.put(ConfigProperties.SMS_MAX_ATTEMPTS.getName(),
                        MessageService.getMessage("portal.config.sms_reception.attempts"));
            } else {
                properties.set(ConfigProperties.SMS_MAX_ATTEMPTS, paramSmsAttempts);
            }

            // The ban time must be at least 30, with no upper limit.
            if (paramSmsBanWait == null || paramSmsBanWait < 30) {
                logger.info("Incorrect sms ban wait: '%s'", paramSmsBanWait);
                errorFields.put(ConfigProperties.SMS_BAN_TIME.getName(),
                        MessageService.getMessage("portal.config.sms_reception.attempts.ban"));
            } else {
                properties.set(ConfigProperties.SMS_BAN_TIME, paramSmsBanWait);
            }
        }
    }

    /**
     * Обрабатывает вкладку "Страницы"
     *
     * @param request      HTTP запрос, возможно, содержащий сохраненные в
     *                     настройках значения
     * @param errorFields  Ошибки в полях ввода
     * @param properties   Конфигурация портала по в его id
     */
    void handlePagesSection(final HttpServletRequest request,
                            final JSONObject errorFields,
                            final Values.Mutable properties) {

        // Параметры служебных страниц

        final boolean paramHelpEnabled = isEnabled(ConfigProperties.HELP_ENABLED.getName(), request);
        final boolean paramSuccessEnabled = isEnabled(ConfigProperties.SUCCESS_ENABLED.getName(), request);
        final boolean paramWelcomeEnabled = isEnabled(ConfigProperties.WELCOME_ENABLED.getName(), request);
        final boolean paramCookieEnabled = isEnabled(ConfigProperties.COOKIE_ENABLED.getName(), request);

        // The four service page flags are plain checkboxes and are always overwritten.
        properties.set(ConfigProperties.SUCCESS_ENABLED, paramSuccessEnabled);
        properties.set(ConfigProperties.HELP_ENABLED, paramHelpEnabled);
        properties.set(ConfigProperties.WELCOME_ENABLED, paramWelcomeEnabled);
        properties.set(ConfigProperties.COOKIE_ENABLED, paramCookieEnabled);

        final List<String> pageNames = new ArrayList<>(CUSTOM_PAGES_COUNT);
        // Разбираем параметры страниц, обрабатывая их в обратном порядке.
        boolean emptyLastPage = true;
        // Walking from page5 down to page1 lets trailing absent fields be skipped, while any gap
        // before the last present field is still caught. Example: with page1=a and page3=b only, 5
        // and 4 are skipped, b is added, page2 is flagged as missing, and a is added.
        for (int index = CUSTOM_PAGES_COUNT; index >= 1; index--) {
            final String pageParamName = "page" + index;
            final String pageName = request.getParameter(pageParamName);
            if (emptyLastPage && pageName == null) {
                // пропускаем пустые поля в конце
                continue;
            }

            emptyLastPage = false;

            // Null here means a gap below a present field; an empty string also fails the pattern.
            if (pageName == null || !CUSTOM_PAGE_NAME_PATTERN.matcher(pageName).matches()) {
                errorFields.put(pageParamName,
                        MessageService.getMessage("portal.config.page_name.non_allowed", Integer.valueOf(index)));
            } else if (!pageNames.contains(pageName)) {
                pageNames.add(pageName);
            } else {
                errorFields.put(pageParamName,
                        MessageService.getMessage("portal.config.page_name.similar", Integer.valueOf(index)));
            }
        }

        // Возвращаем все в исходный порядок.
        Collections.reverse(pageNames);
        // The list is stored even when errors were recorded and holds only the accepted names; in
        // the example above it becomes [a, b].
        properties.set(ConfigProperties.REDIRECT_PAGES, pageNames);
    }

    /**
     * Обрабатывает вкладку "Рабочее расписание".
     *
     * @param request    HTTP запрос, возможно, содержащий сохраненные в настройках значения
     * @param properties конфигурация портала по в его id
     */
    private void handleWorkScheduleSection(final HttpServletRequest request, final Values.Mutable properties) {
        // No validation is done: a missing or non-numeric value yields null, which is passed to
        // the property as is, and no field error can arise.
        final Integer schedule = intValidator.validate(
                request.getParameter(ConfigProperties.WORK_SCHEDULE.getName()));

        properties.set(ConfigProperties.WORK_SCHEDULE, schedule);
    }

    /**
     * Проверка было ли значение параметра 'on' (был отмечен чекбокс)
     *
     * @param parameter название параметра
     * @param request   HTTP запрос, возможно, содержащий сохраненные в настройках значения
     * @return          признак 'on'
     */
    private static boolean isEnabled(final String parameter, final HttpServletRequest request) {
        // The comparison is exact and case-sensitive, so only on counts; a missing parameter or
        // any other value, such as true, gives false.
        return "on".equals(request.getParameter(parameter));
    }
}
