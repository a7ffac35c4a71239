/*
 * Builds the model for a portal's admin "Settings" page. The portal is found by the name in the
 * "portal" request attribute. Its VP_CONFIG values are exposed whole as "prop", and several are
 * also read with defaults and added separately: the durations are split into days, hours and
 * minutes, and the password, registration and auto-click options are added as their own entries.
 * Groups read with a null portal id supply the enabled flags for the login providers, and the NGW
 * module supplies the templated-SMS flag. The schedules DAO adds the portal's schedules, and the
 * notification client reports which channels are available. If the portal is not found, null is
 * returned instead of a model.
 */
package org.cyberix.portal.admin.controller;

import java.time.Duration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.bean.ConstructorNotificationClient;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.Schedule;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AlfaIdProperties;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.property.modules.EsiaProperties;
import org.cyberix.portal.core.property.modules.MobileIDProperties;
import org.cyberix.portal.core.property.modules.NgwProperties;
import org.cyberix.portal.core.property.modules.SatsProperties;
import org.cyberix.portal.core.property.modules.SberIdProperties;
import org.cyberix.portal.core.property.values.PasswordType;
import org.cyberix.portal.core.property.values.UserAgreementPosition;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PortalsDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.database.dao.SchedulesDao;
import org.cyberix.portal.object.NameDomain;
import org.cyberix.softwlc.notification.ConfigurationInfo;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Контроллер "Настройки" ВП.
 */
@Controller
public class VpSettingsController {

    /** Log4j логгер */
    private static final Logger logger = LogManager.getFormatterLogger(VpSettingsController.class);

    /** Клиент нотификаций */
    private final ConstructorNotificationClient notificationClient;

    /** DAO свойств */
    private final PropertiesDao propertiesDao;

    /** DAO порталов */
    private final PortalsDao portalsDao;

    /** DAO расписаний */
    private final SchedulesDao schedulesDao;

    /**
     * Контроллер "Настройки" ВП.
     * @param portalDatabase     для доступа к БД
     * @param notificationClient для работы с нотификациями
     */
    public VpSettingsController(final PortalDatabase portalDatabase,
        final ConstructorNotificationClient notificationClient) {
        // All collaborators are fixed at construction and reused by every request.
        propertiesDao = portalDatabase.getProperties();
        schedulesDao = portalDatabase.getSchedules();
        portalsDao = portalDatabase.getPortals();
        this.notificationClient = notificationClient;
    }

    /**
     * Метод страницы "Настройки" ВП.
     * @param request для извлечения из свойств имени портала
     * @return модель со страницей "Настройки"
     */
    @RequestMapping(value = "/vpSettingsManage.htm", method = RequestMethod.GET)
    public ModelAndView getVpSettingsPage(final HttpServletRequest request) {

        final ModelAndView modelAndView = new ModelAndView("vpSettingsManage");
        // Precondition: the "portal" attribute must hold a NameDomain, as getName is called on it
        // without a check.
        final Portal portal = portalsDao.findByName(((NameDomain)request.getAttribute("portal")).getName());

        if (portal != null) {

            // Вытаскиваем свойства ВП, которые могут правиться на этой странице
            final Values properties = propertiesDao.getProperties(
                    Module.VP_CONFIG, portal.getId());
            modelAndView.addObject("prop", properties.getValues());
            // The timeout is split into calendar-like parts. For example, 1 day 2 h 30 min is 26.5
            // h, which gives toDays 1, toHours 26 % 24 = 2 and toMinutes 1590 % 60 = 30.
            final Duration openTimeout = properties.getOrDefault(ConfigProperties.OPEN_TIMEOUT);
            // The full option lists go to the view alongside the currently selected values.
            modelAndView.addObject("userAgreementPositions", UserAgreementPosition.ALL_POSITION);
            modelAndView.addObject("openTimeoutDays", openTimeout.toDays());
            modelAndView.addObject("openTimeoutHours", openTimeout.toHours() % 24);
            modelAndView.addObject("openTimeoutMinutes", openTimeout.toMinutes() % 60);
            modelAndView.addObject("passwordTypes", PasswordType.ALL_TYPES);
            final PasswordType currentPasswordType = properties.getOrDefault(ConfigProperties.PASSWORD_TYPE);
            modelAndView.addObject("passwordType", currentPasswordType);
            // The three character-class flags are read separately and passed on unchanged.
            final boolean passwordLettersEnabled = properties.getOrDefault(ConfigProperties.PASSWORD_LETTERS_ENABLED);
            final boolean passwordNumbersEnabled = properties.getOrDefault(ConfigProperties.PASSWORD_NUMBERS_ENABLED);
            final boolean passwordSpecialCharactersEnabled =
                    properties.getOrDefault(ConfigProperties.PASSWORD_SPECIAL_CHARACTERS_ENABLED);
            modelAndView.addObject("passwordLettersEnabled", passwordLettersEnabled);
            modelAndView.addObject("passwordNumbersEnabled", passwordNumbersEnabled);
            modelAndView.addObject("passwordSpecialCharactersEnabled", passwordSpecialCharactersEnabled);
            final String emailDomains =
                properties.getOrDefault(ConfigProperties.EMAIL_SECURITY_DOMAINS);
            modelAndView.addObject("emailSecurityDomains", emailDomains);

            Duration macPeriod =
                properties.getOrDefault(ConfigProperties.MAC_PERIOD);
            // getSeconds drops the nanosecond part, so any stored period shorter than one second,
            // including zero, is treated as unset and replaced by the property's default value.
            if (macPeriod.getSeconds() == 0) {
                macPeriod = ConfigProperties.MAC_PERIOD.getDefaultValue();
            }
            // The split works the same way as for the open timeout above.
            modelAndView.addObject("macStoreDays", macPeriod.toDays());
            modelAndView.addObject("macStoreHours", macPeriod.toHours() % 24);
            modelAndView.addObject("macStoreMinutes", macPeriod.toMinutes() % 60);

            // Login-provider groups are read with a null portal id, so these flags are shared
            // settings rather than per-portal ones.
            final PropertyGroup esiaConfig = propertiesDao.getGroup(Module.ESIA, null);
            final boolean esiaEnabled = propertiesDao.getSingleValueOrDefault(esiaConfig, EsiaProperties.ENABLED);
            modelAndView.addObject("esiaLogin", esiaEnabled);

            final PropertyGroup alfaIdConfig = propertiesDao.getGroup(Module.ALFA_ID, null);
            final boolean alfaIdEnabled = propertiesDao.getSingleValueOrDefault(alfaIdConfig,
                    AlfaIdProperties.ENABLED);
            modelAndView.addObject("alfaIdLogin", alfaIdEnabled);

            final PropertyGroup sberIdConfig = propertiesDao.getGroup(Module.SBER_ID, null);
            final boolean sberIdEnabled = propertiesDao.getSingleValueOrDefault(sberIdConfig,
                SberIdProperties.ENABLED);
            modelAndView.addObject("sberIdLogin", sberIdEnabled);

            final PropertyGroup satsConfig = propertiesDao.getGroup(Module.SATS, null);
            final boolean satsEnabled = propertiesDao.getSingleValueOrDefault(satsConfig, SatsProperties.ENABLED);
            modelAndView.addObject("satsEnabled", satsEnabled);

            final PropertyGroup mobileIDConfig = propertiesDao.getGroup(Module.MOBILE_ID, null);
            final boolean mobileIDEnabled = propertiesDao.getSingleValueOrDefault(mobileIDConfig, MobileIDProperties.ENABLED);
            modelAndView.addObject("mobileId", mobileIDEnabled);

            ConfigurationInfo confInfo = null;
            try {
                confInfo = notificationClient.getConfigurationInfo();
            } catch (final NgwException ex) {
                logger.error(ex);
            }

            // Each Boolean or Integer value is unboxed into a primitive, so getOrDefault must
            // return a non-null value here.
            final boolean regEnabled = properties.getOrDefault(ConfigProperties.REG_ENABLED);
            final boolean loginEnabled = properties.getOrDefault(ConfigProperties.LOGIN_ENABLED);
            final boolean pmsLoginEnabled = properties.getOrDefault(ConfigProperties.PMS_LOGIN_ENABLED);
            final boolean redirectSessionId =
                properties.getOrDefault(ConfigProperties.ADD_REDIRECT_SESSION_ID);

            final boolean rewriteTariffAllowed = properties.getOrDefault(ConfigProperties.REWRITE_TARIFF_ALLOWED);

            final boolean autoClickSuccessEnabled =
                    properties.getOrDefault(ConfigProperties.SUCCESS_AUTO_CLICK_ENABLED);
            final boolean autoClickAfterPromoCloseEnabled =
                    properties.getOrDefault(ConfigProperties.AUTO_CLICK_AFTER_PROMO_CLOSE_ENABLED);

            // Unboxed into an int, so this value also needs a non-null default.
            final int autoClickSuccessTimeout =
                    properties.getOrDefault(ConfigProperties.SUCCESS_AUTO_CLICK_TIMEOUT);

            // The NGW module is read without a portal id, so this flag is not per portal.
            final boolean useTemplatedSms =
                    propertiesDao.getProperties(Module.NGW).getOrDefault(NgwProperties.TEMPLATED_SMS_SENDING);

            // Schedules are the only data here loaded by portal id from a DAO other than the
            // properties DAO.
            final List<Schedule> schedules = schedulesDao.getAll(portal.getId());

            modelAndView.addObject("regEnabled", regEnabled);
            modelAndView.addObject("loginEnabled", loginEnabled);
            modelAndView.addObject("pmsLoginEnabled", pmsLoginEnabled);
            modelAndView.addObject("workSchedules", schedules);
            // A null confInfo means the configuration request failed, so "ngwUnreachable" is true
            // exactly in that case.
            modelAndView.addObject("ngwUnreachable", confInfo == null);
            // Each channel flag is guarded by the null check, so a failed request shows every
            // channel as off.
            modelAndView.addObject("outgoingSms", confInfo != null && confInfo.isOutgoingSms());
            modelAndView.addObject("outgoingCall", confInfo != null && confInfo.isOutgoingCall());
            modelAndView.addObject("incomingSms", confInfo != null && confInfo.isIncomingSms());
            modelAndView.addObject("incomingCall", confInfo != null && confInfo.isIncomingCall());
            modelAndView.addObject("emailLogin", confInfo != null && confInfo.isEmailEnabled());
            modelAndView.addObject("redirectSessionId", redirectSessionId);
            modelAndView.addObject("rewriteTariffAllowed", rewriteTariffAllowed);
            modelAndView.addObject("autoClickSuccessEnabled", autoClickSuccessEnabled);
            modelAndView.addObject("autoClickAfterPromoCloseEnabled", autoClickAfterPromoCloseEnabled);
            modelAndView.addObject("autoClickSuccessTimeout", autoClickSuccessTimeout);
            modelAndView.addObject("useTemplatedSms", useTemplatedSms);

            return modelAndView;

        }

        // Reached only when no portal has that name. Unlike the payment page, no model or warning
        // message is built.
        return null;

    }

}
