/*
 * Handles the "change_bras_tariff_settings" action, which stores, for the current request's
 * portal, the BRAS tariff names used for advertising and for work sessions. handle requires
 * SYSTEM_SETTINGS write authority and then calls saveSettings. saveSettings does nothing unless
 * BRAS is enabled module-wide. When BRAS is enabled, it stores both tariffs only if advertising is
 * enabled for the portal, logs the selection and invalidates the properties cache. A blank tariff
 * is still saved but produces a warning text, which handle sends instead of success.
 */
package org.cyberix.portal.admin.handler;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.admin.log.EventMessage;
import org.cyberix.portal.admin.log.PortalAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.admin.tools.AjaxTools;
import org.cyberix.portal.commons.rpc.PortalCache;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AdvertProperties;
import org.cyberix.portal.core.property.modules.BrasProperties;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.SystemErrorException;
import org.springframework.web.context.request.ServletRequestAttributes;

@AsyncHandler(action = "change_bras_tariff_settings")
public class ChangeBrasTariffConfigHandler extends AbstractConstructorHandler {

    private static final Logger logger = LogManager.getFormatterLogger(ChangeBrasTariffConfigHandler.class);


    /**
     * Names of the request parameters that carry the advertising and work tariff names.
     */
    private static final String ADV_BRAS_TARIFF = "adv-bras-tariff";
    private static final String WORK_BRAS_TARIFF = "work-bras-tariff";

    private final PropertiesDao propertiesDao;
    private final PortalService portalService;
    private final UserActionsLogger userActionsLogger;

    public ChangeBrasTariffConfigHandler(final PortalDatabase database, final PortalService portalService,
                                         final UserActionsLogger userActionsLogger) {
        super(database);
        this.propertiesDao = database.getProperties();
        this.portalService = portalService;
        this.userActionsLogger = userActionsLogger;
    }

    @Override
    public Void handle(final ServletRequestAttributes data) throws CyberixException {
        final HttpServletRequest request = data.getRequest();
        final Portal portal = getPortal(request);
        final UserBean userBean = UserBeanSecurityContext.getCurrentUser();
        // Authority is checked before anything is read or saved; a user without it gets a
        // CyberixException with code 1.
        if (!userBean.hasAuthority(Authorities.SYSTEM_SETTINGS.write())) {
            throw new CyberixException(1, "You have no rights to save system settings");
        }

        try {
            final String warning = saveSettings(request, portal);
            if (Objects.isNull(warning)) {
                AjaxTools.sendSuccess(data.getResponse());
            } else {
                AjaxTools.sendWarning(warning, data.getResponse());
            }

        } catch (Exception e) {
            logger.error("System error", e);
            throw new SystemErrorException(e, MessageService.getMessage("error.system"));
        }
        return null;
    }

    private String saveSettings(final HttpServletRequest request, final Portal portal) {
        boolean isEmptyTariffs = false;
        final PropertyGroup brasGroup = propertiesDao.getGroup(Module.BRAS, null);
        // The BRAS flag is read from the module-wide group (null portal), while the advert and
        // config values below are per portal.
        boolean needBras = propertiesDao.getSingleValueOrDefault(brasGroup
                , BrasProperties.ENABLED);
        // With BRAS disabled, nothing is saved or logged and null is returned, so the caller still
        // reports success.
        if (needBras) {
            final Values.Mutable advertProperties = propertiesDao.getProperties(Module.ADVERT, portal.getId()).toMutable();
            final boolean isAdv = advertProperties.getOrDefault(AdvertProperties.ENABLED);
            if (isAdv) {
                // trimToEmpty turns a missing or blank parameter into "" and strips the rest, e.g.
                // "  basic " becomes "basic"; an empty name is still stored but flags the warning.
                final String advTariffName = StringUtils.trimToEmpty(request.getParameter(ADV_BRAS_TARIFF));
                if (StringUtils.isEmpty(advTariffName)) {
                    isEmptyTariffs = true;
                }
                advertProperties.set(AdvertProperties.BRAS_TARIFF, advTariffName);
                propertiesDao.setProperties(advertProperties, portal.getId());
            }

            final Values.Mutable configProperties = propertiesDao.getProperties(Module.VP_CONFIG, portal.getId()).toMutable();
            // The work tariff is also gated on the advertising flag, so with advertising off
            // neither tariff is written.
            if (isAdv) {
                final String workTariffName = StringUtils.trimToEmpty(request.getParameter(WORK_BRAS_TARIFF));
                if (StringUtils.isEmpty(workTariffName)) {
                    isEmptyTariffs = true;
                }
                configProperties.set(ConfigProperties.BRAS_WORK_TARIFF, workTariffName);
                propertiesDao.setProperties(configProperties, portal.getId());
            }
            // Logging runs whenever BRAS is enabled, even if nothing was written; the logged
            // values are then the ones loaded from storage.
            logUserAction(portal, advertProperties, configProperties);
            portalService.invalidateCache(PortalCache.PROPERTIES);
        }
        // One warning text covers a blank value in either tariff.
        return isEmptyTariffs ? MessageService.getMessage("vptariffsmanage.no.set.tariffs.warning") : null;
    }

    /**
     * Logs user action
     *
     * @param portal Portal
     */
    private void logUserAction(Portal portal, final Values.Mutable advertProperties,
                               final Values.Mutable configProperties) {
        // The values are read back from the same mutable objects that were stored, so the log
        // shows what was saved, or the loaded values when nothing was set.
        userActionsLogger.log(PortalAction.BRAS_TARIFFS_EDIT, portal,
                new EventMessage("bras-selected-tariffs")
                        .addParam("adv", advertProperties.get(AdvertProperties.BRAS_TARIFF))
                        .addParam("work", configProperties.get(ConfigProperties.BRAS_WORK_TARIFF)));
    }

}
