/*
 * Validates and stores the VP_CONFIG settings of a portal, and exposes them as JSON. getProperties
 * reads stored values and reports the duration settings as whole seconds;
 * setDurationPropertyFromInt turns seconds back into Duration objects. setProperties loads the
 * stored set, runs checkNewValues against both the posted and the stored values, merges, persists,
 * invalidates the PROPERTIES cache and logs old against new values. The checks combine posted
 * values with stored ones through getPropertyEnabled, so each rule applies to the state the portal
 * would have after the save, not only to the keys that were sent.
 */
package org.cyberix.portal.admin.elvis.service;

import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.cyberix.portal.admin.EpcCons.EMAIL_DOMAIN_PATTERN;
import static org.cyberix.portal.admin.auth.Authorities.PORTAL_ANTISPAM;
import static org.cyberix.portal.admin.service.MessageService.getMessage;
import static org.cyberix.portal.admin.tools.AuthorityTools.hasWriteAuthority;
import static org.cyberix.portal.core.property.Module.ALFA_ID;
import static org.cyberix.portal.core.property.Module.ESIA;
import static org.cyberix.portal.core.property.Module.SATS;
import static org.cyberix.portal.core.property.Module.SBER_ID;
import static org.cyberix.portal.core.property.modules.ConfigProperties.*;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.portal.admin.bean.ConstructorNotificationClient;
import org.cyberix.portal.admin.elvis.exception.ElvisException;
import org.cyberix.portal.admin.log.PortalAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.commons.rpc.PortalCache;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AlfaIdProperties;
import org.cyberix.portal.core.property.modules.EsiaProperties;
import org.cyberix.portal.core.property.modules.SatsProperties;
import org.cyberix.portal.core.property.modules.SberIdProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.softwlc.notification.ConfigurationInfo;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Spring service with no mutable state of its own; all data goes through PropertiesDao, so
 * concurrent saves of one portal are not serialized here.
 */
@Service
public class SettingsService {

    private final ConstructorNotificationClient notificationClient;
    private final PropertiesDao propertiesDao;
    private final PortalService portalService;
    private final UserActionsLogger userActionsLogger;

    /**
     * Fixes which VP_CONFIG properties getProperties reports; the result goes into a HashMap, so
     * the order of this list does not carry over to the JSON key order.
     */
    private static final List<Property<?>> PROPERTY_LIST = Arrays.asList(
            LOGIN_ENABLED,
            PMS_LOGIN_ENABLED,
            REG_ENABLED,
            AUTH_METHOD_OUT_SMS,
            AUTH_METHOD_OUT_CALL,
            AUTH_METHOD_IN_SMS,
            AUTH_METHOD_IN_CALL,
            AUTH_METHOD_ESIA,
            AUTH_METHOD_ALFA_ID,
            AUTH_METHOD_SBER_ID,
            AUTH_METHOD_DEMO,
            AUTH_METHOD_MOBILE_ID,
            AUTH_METHOD_EMAIL,
            AUTH_METHOD_FAN_ID,
            AUTH_METHOD_SATS,
            DEFAULT_COUNTRY_CODE,
            ALLOW_COUNTRY_SELECTION,
            PREFERRED_COUNTRY_CODES,
            PASSWORD_LENGTH,
            CUT_SSID_FOR_SMS,
            RESTRICT_SMS,
            SMS_BAN_TIME,
            SMS_MAX_ATTEMPTS,
            SMS_EMAIL_ATTEMPTS_PERIOD,
            CALL_TIMEOUT,
            WELCOME_ENABLED,
            ADDITIONAL_AUTH_PARAMS,
            AUTH_PARAM_NAME,
            AUTH_PARAM_NAME_REQUIRED,
            AUTH_PARAM_FAMILY,
            AUTH_PARAM_FAMILY_REQUIRED,
            AUTH_PARAM_EMAIL,
            AUTH_PARAM_EMAIL_REQUIRED,
            ALLOW_ADVERTISING,
            ADVERTISING_REQUIRED,
            CAPTCHA_ENABLED,
            CAPTCHA_LENGTH,
            OPEN_TIMEOUT,
            MAC_PERIOD,
            ADD_REDIRECT_SESSION_ID
    );

    /**
     * Properties that getProperties reports as seconds and that setDurationPropertyFromInt
     * converts back; each must also appear in PROPERTY_LIST to be reported at all.
     */
    private static final List<Property<Duration>> DURATION_PROPERTIES = Arrays.asList(
            OPEN_TIMEOUT,
            CALL_TIMEOUT,
            MAC_PERIOD
    );

    public SettingsService(PortalDatabase database, PortalService portalService, ConstructorNotificationClient notificationClient, UserActionsLogger userActionsLogger) {
        // The DAO is taken once from the database at construction and reused for every read and
        // write.
        this.propertiesDao = database.getProperties();
        this.portalService = portalService;
        this.notificationClient = notificationClient;
        this.userActionsLogger = userActionsLogger;
    }

    /**
     * @param portal портал
     * @return настройки
     */
    @NotNull
    public JSONObject getProperties(@NotNull Portal portal) {
        // Missing keys are filled from each property's default through getOrDefault below, so
        // every PROPERTY_LIST key appears in the result.
        Values properties = propertiesDao.getProperties(Module.VP_CONFIG, portal.getId());
        Map<String, Object> result = new HashMap<>();
        for (Property<?> property : PROPERTY_LIST) {
            // contains relies on Property equality; the cast that follows is sound because
            // DURATION_PROPERTIES is typed as Property<Duration>.
            if (DURATION_PROPERTIES.contains(property)) {
                Duration value = properties.getOrDefault((Property<Duration>) property);
                // Fractions of a second are dropped: a stored Duration of 5 minutes 30.5 seconds
                // is reported as 330.
                result.put(property.getName(), value.getSeconds());
            } else
                result.put(property.getName(), properties.getOrDefault(property));
        }
        return new JSONObject(result);
    }

    /**
     * @param postParams параметры
     * @param portal     портал
     */
    public void setProperties(@NotNull Values postParams, @NotNull Portal portal) throws ElvisException {
        int id = portal.getId();
        // The stored set is loaded first because the checks need it to work out the effective
        // values of keys that were not posted.
        Values.Mutable properties = propertiesDao.getProperties(Module.VP_CONFIG, id).toMutable();
        // Validation runs before anything is written; any ElvisException leaves storage, cache and
        // log untouched. Duration properties in postParams must already be Duration values, since
        // checkBoundaryValues calls getSeconds on them.
        checkNewValues(postParams, properties, portal);
        // The snapshot is taken before merge, so the logged old values reflect the state before
        // postParams were applied to the mutable set.
        Values oldValue = properties.copy();
        Values values = properties.merge(postParams);
        propertiesDao.setProperties(values, id);
        // Invalidated only after the write, so a reload of the PROPERTIES cache picks up the new
        // values.
        portalService.invalidateCache(PortalCache.PROPERTIES);
        userActionsLogger.logWithChangedValues(PortalAction.PORTAL_SETTINGS_EDIT, portal, oldValue.getValues(), values.getValues());
    }

    /**
     * Преобразование данных для проверок
     * @param data данные с длительностями в секундах
     * @return данные с длительностями в виде Duration
     */
    public JSONObject setDurationPropertyFromInt(JSONObject data) {
        // Only keys present in data are converted; absent ones stay absent so that a later merge
        // keeps their stored values.
        for (Property<?> property : DURATION_PROPERTIES) {
            String propertyName = property.getName();
            if (data.has(propertyName)) {
                // getInt throws JSONException when the value is missing a numeric form; for
                // example, 120 becomes Duration.ofSeconds(120), which is two minutes.
                int value = data.getInt(propertyName);
                data.put(propertyName, Duration.ofSeconds(value));
            }
        }
        return data;
    }

    /**
     * @param postParams параметры
     * @param properties свойства
     * @param portal     портал
     */
    private void checkNewValues(
            Values postParams,
            Values properties,
            @NotNull Portal portal
    ) throws ElvisException {
        // Cross-field rules go first; both work on effective values, so switching off the last
        // entry mode fails even if the request posts only that one key.
        checkAuthSettings(postParams, properties);

        checkConfirmSettings(postParams, properties);

        // Each external method is checked only when its key is posted, and only an attempt to
        // switch it on can fail; switching it off always passes.
        if (postParams.containsProperty(AUTH_METHOD_SATS)) {
            boolean isSatsEnab = postParams.getOrDefault(AUTH_METHOD_SATS);
            checkIntegration(isSatsEnab, SATS, SatsProperties.ENABLED);
        }

        if (postParams.containsProperty(AUTH_METHOD_ESIA)) {
            boolean isEsiaEnab = postParams.getOrDefault(AUTH_METHOD_ESIA);
            checkIntegration(isEsiaEnab, ESIA, EsiaProperties.ENABLED);
        }

        if (postParams.containsProperty(AUTH_METHOD_ALFA_ID)) {
            boolean isAlfaIdEnab = postParams.getOrDefault(AUTH_METHOD_ALFA_ID);
            checkIntegration(isAlfaIdEnab, ALFA_ID, AlfaIdProperties.ENABLED);
        }

        if (postParams.containsProperty(AUTH_METHOD_SBER_ID)) {
            boolean isSberIdEnab = postParams.getOrDefault(AUTH_METHOD_SBER_ID);
            checkIntegration(isSberIdEnab, SBER_ID, SberIdProperties.ENABLED);
        }

        // Проверка для FanID
        boolean enabledFanId = postParams.containsProperty(AUTH_METHOD_FAN_ID);
        boolean enabledWelcomePage = postParams.containsProperty(WELCOME_ENABLED);
        if (enabledFanId || enabledWelcomePage) {
            // Both flags are taken as effective values. If the request posts only
            // WELCOME_ENABLED=true while FanID is stored as enabled, the third message below is
            // chosen.
            boolean isFanIdEnab = getPropertyEnabled(AUTH_METHOD_FAN_ID, postParams, properties);

            boolean isWelcomeEnab = getPropertyEnabled(WELCOME_ENABLED, postParams, properties);

            // FanID and the welcome page may not be on together; the chosen message tells which
            // side the request tried to change.
            if (isFanIdEnab && isWelcomeEnab) {
                if (enabledFanId && enabledWelcomePage) {
                    throw new ElvisException(HttpStatus.BAD_REQUEST, getMessage("elvis.welcome.fanId.enabled"));
                } else if (enabledFanId) { // Изменяется FanID при включённой приветственной странице
                    throw new ElvisException(HttpStatus.BAD_REQUEST, getMessage("vpsettingsmanage.auth.fanid.welcome_enabled"));
                } else { // Изменяется приветственная страница при включённом FanID
                    throw new ElvisException(HttpStatus.BAD_REQUEST, getMessage("vpsettingsmanage.pages.welcome.fanid_enabled"));
                }
            }
        }
        ConfigurationInfo confInfo;
        try {
            // Fetched on every save, even when no notification-related key was posted, so an
            // unreachable notification gateway turns any save into a 500 response.
            confInfo = notificationClient.getConfigurationInfo();
        } catch (NgwException e) {
            throw new ElvisException(HttpStatus.INTERNAL_SERVER_ERROR, getMessage("vpsettingsmanage.service.check.not.available.title"));
        }
        // Passes confInfo as returned; checkNgwAuth treats a null value as "feature not
        // supported".
        checkNgwAuth(confInfo, postParams);

        boolean containsRestrictSms = postParams.containsProperty(RESTRICT_SMS);
        boolean containsCaptchaEnabled = postParams.containsProperty(CAPTCHA_ENABLED);
        if (containsRestrictSms || containsCaptchaEnabled) {
            // Posting either antispam key, with any value, needs write authority on
            // PORTAL_ANTISPAM for this portal, else FORBIDDEN.
            if (!hasWriteAuthority(PORTAL_ANTISPAM, portal)) {
                throw new ElvisException(HttpStatus.FORBIDDEN, getMessage("elvis.no.access.antispam"));
            }
            // Reads only the posted value; when CAPTCHA_ENABLED is absent this falls back to the
            // property default, not to the stored value.
            boolean captchaEnabled = postParams.getOrDefault(CAPTCHA_ENABLED);
            boolean containsCaptchaLength = postParams.containsProperty(CAPTCHA_LENGTH);
            // Turning captcha on requires the length to be sent in the same request; its range is
            // checked later in checkBoundaryValues.
            if (captchaEnabled && !containsCaptchaLength) {
                throw new ElvisException(HttpStatus.BAD_REQUEST, getMessage("elvis.param.must_be.set", CAPTCHA_LENGTH.getName()));
            }
            boolean smsEnabled = postParams.getOrDefault(RESTRICT_SMS);
            boolean containsSmsAttemptsPeriod = postParams.containsProperty(SMS_EMAIL_ATTEMPTS_PERIOD);
            boolean containsSmsBanTime = postParams.containsProperty(SMS_BAN_TIME);
            // Turning SMS restriction on needs both the attempts period and the ban time in the
            // same request; missing either one fails.
            if (smsEnabled && (!containsSmsAttemptsPeriod || !containsSmsBanTime)) {
                throw new ElvisException(HttpStatus.BAD_REQUEST, getMessage("elvis.param.must_be.set", SMS_EMAIL_ATTEMPTS_PERIOD.getName()) +
                        ", " + SMS_BAN_TIME.getName());
            }
        }

        if (postParams.containsProperty(EMAIL_SECURITY_DOMAINS)) {
            String domains = postParams.getOrDefault(EMAIL_SECURITY_DOMAINS);
            // Comma-separated list. In "a.ru, ,b.ru" the blank middle entry is skipped, the others
            // are trimmed before matching, and the error message quotes the untrimmed entry.
            String[] domainArr = domains.split(",");
            for (String domain : domainArr) {
                if (isNotBlank(domain) && !EMAIL_DOMAIN_PATTERN.matcher(domain.trim()).matches()) {
                    throw new ElvisException(HttpStatus.BAD_REQUEST, getMessage("portal.config.email_settings.incorrect_domain", domain));
                }
            }
        }
        // Range checks run last, so a cross-field or authority error takes precedence over an
        // out-of-range value in the same request.
        checkBoundaryValues(postParams);
    }

    /**
     * Requires at least one of six entry modes (SberID, AlfaID, ESIA, registration, login, PMS
     * login) to be on after the change; if all six come out false, the save is rejected.
     */
    private void checkAuthSettings(
            Values postParams,
            Values properties
    ) throws ElvisException {
        boolean isEsiaEnab = getPropertyEnabled(AUTH_METHOD_ESIA, postParams, properties);

        boolean isAlfaIdEnab = getPropertyEnabled(AUTH_METHOD_ALFA_ID, postParams, properties);

        boolean isSberIdEnab = getPropertyEnabled(AUTH_METHOD_SBER_ID, postParams, properties);

        boolean isRegEnab = getPropertyEnabled(REG_ENABLED, postParams, properties);

        boolean isAuthEnab = getPropertyEnabled(LOGIN_ENABLED, postParams, properties);

        boolean isPmsAuthEnab = getPropertyEnabled(PMS_LOGIN_ENABLED, postParams, properties);

        if (!isSberIdEnab && !isAlfaIdEnab && !isEsiaEnab && !isRegEnab && !isAuthEnab && !isPmsAuthEnab) {
            throw new ElvisException(HttpStatus.BAD_REQUEST, getMessage("portal.config.operation_mode.invalid"));
        }
    }

    /**
     * Requires a confirmation method unless the portal is in login-only mode, which is judged on
     * effective values as well.
     */
    private void checkConfirmSettings(
            Values postParams,
            Values properties
    ) throws ElvisException {
        boolean isDemoEnab = getPropertyEnabled(AUTH_METHOD_DEMO, postParams, properties);

        boolean isEsiaEnab = getPropertyEnabled(AUTH_METHOD_ESIA, postParams, properties);

        boolean isAlfaIdEnab = getPropertyEnabled(AUTH_METHOD_ALFA_ID, postParams, properties);

        boolean isSberIdEnab = getPropertyEnabled(AUTH_METHOD_SBER_ID, postParams, properties);

        boolean isEmailEnab = getPropertyEnabled(AUTH_METHOD_EMAIL, postParams, properties);

        boolean isAuthMethodOutgoingSmsEnabled = getPropertyEnabled(AUTH_METHOD_OUT_SMS, postParams, properties);

        boolean isAuthMethodOutgoingCallEnabled = getPropertyEnabled(AUTH_METHOD_OUT_CALL, postParams, properties);

        boolean isAuthMethodIncomingSmsEnabled = getPropertyEnabled(AUTH_METHOD_IN_SMS, postParams, properties);

        boolean isAuthMethodIncomingCallEnabled = getPropertyEnabled(AUTH_METHOD_IN_CALL, postParams, properties);

        // All nine confirmation methods are off: the remaining valid case is registration off with
        // login or PMS login on.
        if (!isDemoEnab &&
                !isAuthMethodOutgoingSmsEnabled && !isAuthMethodOutgoingCallEnabled &&
                !isAuthMethodIncomingSmsEnabled && !isAuthMethodIncomingCallEnabled &&
                !isEsiaEnab && !isAlfaIdEnab && !isSberIdEnab && !isEmailEnab
        ) {
            // Если включена только авторизация и любой или оба из внешних вариантов, то подтверждение можно не выбирать
            boolean isRegEnab = getPropertyEnabled(REG_ENABLED, postParams, properties);

            boolean isAuthEnab = getPropertyEnabled(LOGIN_ENABLED, postParams, properties);

            boolean isPmsAuthEnab = getPropertyEnabled(PMS_LOGIN_ENABLED, postParams, properties);

            // Example: REG_ENABLED false and LOGIN_ENABLED true give true and the check passes;
            // REG_ENABLED true fails regardless of the login flags.
            boolean isAuthOnly = !isRegEnab && (isAuthEnab || isPmsAuthEnab);

            if (!isAuthOnly) {
                throw new ElvisException(HttpStatus.BAD_REQUEST, getMessage("portal.config.confirmation.must_be_selected"));
            }
        }
    }

    /**
     * Checks only posted keys; stored values are never range-checked here, and durations are
     * compared in whole seconds.
     */
    private void checkBoundaryValues(Values postParams) throws ElvisException {
        if (postParams.containsProperty(CALL_TIMEOUT)) {
            long timeout = postParams.getOrDefault(CALL_TIMEOUT).getSeconds();
            // Inclusive range 10 to 300 seconds: 10 and 300 pass, 9 and 301 fail.
            if (timeout < 10L || timeout > 300L) {
                throw new ElvisException(HttpStatus.BAD_REQUEST, getMessage("common.constraint.timeout.between", 10, 300));
            }
        }

        if (postParams.containsProperty(OPEN_TIMEOUT)) {
            long timeout = postParams.getOrDefault(OPEN_TIMEOUT).getSeconds();
            // 60 seconds is the smallest accepted value; 59 is rejected.
            if (timeout < 60L) {
                throw new ElvisException(HttpStatus.BAD_REQUEST, getMessage("elvis.openTimeout.invalid"));
            }
        }
        if (postParams.containsProperty(MAC_PERIOD)) {
            long macStoredPeriod = postParams.getOrDefault(MAC_PERIOD).getSeconds();
            if (macStoredPeriod < 60L) {
                throw new ElvisException(HttpStatus.BAD_REQUEST, getMessage("elvis.macStorePeriod.invalid"));
            }
        }

        if (postParams.containsProperty(PASSWORD_LENGTH)) {
            int pswdLength = postParams.getOrDefault(PASSWORD_LENGTH);
            // Accepted lengths are 4 to 30 inclusive.
            if (pswdLength < 4 || pswdLength > 30) {
                throw new ElvisException(HttpStatus.BAD_REQUEST, getMessage("portal.config.wifi_password.length_invalid"));
            }
        }

        if (postParams.containsProperty(SMS_EMAIL_ATTEMPTS_PERIOD)) {
            int smsEmailWait = postParams.getOrDefault(SMS_EMAIL_ATTEMPTS_PERIOD);
            // Values 5 and above pass, with no upper bound checked here.
            if (smsEmailWait < 5) {
                throw new ElvisException(HttpStatus.BAD_REQUEST, getMessage("portal.config.sms_email_reception.attempts.invalid"));
            }
        }

        if (postParams.containsProperty(CAPTCHA_LENGTH)) {
            int captchaLength = postParams.getOrDefault(CAPTCHA_LENGTH);
            // Accepted lengths are 1 to 8 inclusive; the bound 8 is passed into the message.
            if (captchaLength > 8 || captchaLength < 1) {
                throw new ElvisException(HttpStatus.BAD_REQUEST, getMessage("portal.config.captcha_length.invalid", 8));
            }
        }
        if (postParams.containsProperty(SMS_MAX_ATTEMPTS)) {
            int smsAttempts = postParams.getOrDefault(SMS_MAX_ATTEMPTS);
            // At least 2 attempts are required; a value of 1 or lower is rejected.
            if (smsAttempts <= 1) {
                throw new ElvisException(HttpStatus.BAD_REQUEST, getMessage("portal.config.sms_reception.attempts"));
            }
        }
        if (postParams.containsProperty(SMS_BAN_TIME)) {
            int smsBanWait = postParams.getOrDefault(SMS_BAN_TIME);
            // Values of 30 and above pass.
            if (smsBanWait < 30) {
                throw new ElvisException(HttpStatus.BAD_REQUEST, getMessage("portal.config.sms_reception.attempts.ban"));
            }
        }
    }

    /**
     * Each posted method that is switched on must be supported by the notification gateway
     * configuration; a null confInfo counts as unsupported for every method.
     */
    private void checkNgwAuth(ConfigurationInfo confInfo, Values postParams) throws ElvisException {
        if (postParams.containsProperty(AUTH_METHOD_OUT_SMS)) {
            boolean authMethodOutgoingSmsEnabled = postParams.getOrDefault(AUTH_METHOD_OUT_SMS);
            if (authMethodOutgoingSmsEnabled && (confInfo == null || !confInfo.isOutgoingSms())) {
                throw new ElvisException(HttpStatus.BAD_REQUEST,
                        getMessage("elvis.nonsupport.feature.ngw", getMessage("vpsettingsmanage.sms.incoming")));
            }
        }
        if (postParams.containsProperty(AUTH_METHOD_OUT_CALL)) {
            boolean authMethodOutgoingCallEnabled = postParams.getOrDefault(AUTH_METHOD_OUT_CALL);
            if (authMethodOutgoingCallEnabled && (confInfo == null || !confInfo.isOutgoingCall())) {
                throw new ElvisException(HttpStatus.BAD_REQUEST,
                        getMessage("elvis.nonsupport.feature.ngw", getMessage("vpsettingsmanage.call.incoming")));
            }
            // This applies whenever AUTH_METHOD_OUT_CALL is posted, true or false: CALL_TIMEOUT
            // must come in the same request, else FORBIDDEN.
            if (!postParams.containsProperty(CALL_TIMEOUT)) {
                throw new ElvisException(HttpStatus.FORBIDDEN, getMessage("elvis.missing.call.timeout"));
            }
        }
        if (postParams.containsProperty(AUTH_METHOD_IN_SMS)) {
            boolean authMethodIncomingSmsEnabled = postParams.getOrDefault(AUTH_METHOD_IN_SMS);
            if (authMethodIncomingSmsEnabled && (confInfo == null || !confInfo.isIncomingSms())) {
                throw new ElvisException(HttpStatus.BAD_REQUEST,
                        getMessage("elvis.nonsupport.feature.ngw", getMessage("vpsettingsmanage.sms.outgoing")));
            }
        }
        if (postParams.containsProperty(AUTH_METHOD_EMAIL)) {
            boolean authMethodMailEnabled = postParams.getOrDefault(AUTH_METHOD_EMAIL);
            if (authMethodMailEnabled && (confInfo == null || !confInfo.isEmailEnabled())) {
                throw new ElvisException(HttpStatus.BAD_REQUEST,
                        getMessage("elvis.nonsupport.feature.ngw", getMessage("vpsettingsmanage.user.email")));
            }
        }
        if (postParams.containsProperty(AUTH_METHOD_IN_CALL)) {
            boolean authMethodIncomingCallEnabled = postParams.getOrDefault(AUTH_METHOD_IN_CALL);
            if (authMethodIncomingCallEnabled && (confInfo == null || !confInfo.isIncomingCall())) {
                throw new ElvisException(HttpStatus.BAD_REQUEST,
                        getMessage("elvis.nonsupport.feature.ngw", getMessage("vpsettingsmanage.call.outgoing")));
            }
        }
    }

    /**
     * Compares the requested state of an auth method with the ENABLED flag of the matching
     * module's integration group, read with a null second argument; the call fails only when the
     * method is requested on while the integration flag reads false.
     */
    private void checkIntegration(boolean isMethodEnab, Module module, Property<Boolean> isEnabled) throws ElvisException {
        PropertyGroup group = propertiesDao.getGroup(module, null);
        // Falls back to the ENABLED property's default when the group holds no value.
        boolean methodEnab = propertiesDao.getSingleValueOrDefault(group, isEnabled);
        if (isMethodEnab && !methodEnab) {
            throw new ElvisException(HttpStatus.BAD_REQUEST, getMessage("elvis.integration.enabled", module.getStoredName()));
        }
    }

    /**
     * Effective value of a boolean setting: the posted value if present, otherwise the stored
     * value, which itself falls back to the property default.
     */
    private boolean getPropertyEnabled(Property<Boolean> property, Values postParams, Values properties) {
        boolean enabledOld = properties.getOrDefault(property);
        return postParams.get(property, enabledOld);
    }

}
