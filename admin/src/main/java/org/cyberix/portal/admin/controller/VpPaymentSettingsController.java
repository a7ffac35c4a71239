/*
 * Builds the model for the admin page showing one portal's payment gateway settings. The portal
 * name comes from the "portal" request attribute and is looked up through the portals DAO. When
 * the portal is found, its payment-gateway property values are copied into a mutable map, with the
 * gateway and Rostelecom status-timeout entries replaced by their resolved-or-default values. The
 * page also gets three gateway constant names, a map of Sberbank environment names to localized
 * labels, and a warning string that is empty unless the portal was not found.
 */
package org.cyberix.portal.admin.controller;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.PaymentGatewayProperties;
import org.cyberix.portal.core.property.modules.RostelecomPaymentProperties;
import org.cyberix.portal.core.property.values.PaymentGateway;
import org.cyberix.portal.core.property.values.SberbankEnvironment;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PortalsDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.object.NameDomain;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Контроллер страницы "Платежные системы" плиток услуг ВП
 */
@Controller
public class VpPaymentSettingsController {

    /**  DAO свойств */
    private final PropertiesDao propertiesDao;

    /** DAO порталов */
    private final PortalsDao portalsDao;

    /**
     * @param portalDatabase для доступа к БД
     */
    @Autowired
    public VpPaymentSettingsController(final PortalDatabase portalDatabase) {
        // Both DAOs are taken once from the injected database object and shared by every request.
        propertiesDao = portalDatabase.getProperties();
        portalsDao = portalDatabase.getPortals();
    }

    /**
     * Метод страницы "Платежные системы"
     *
     * @return модель
     */
    @RequestMapping(value = "/vpPaymentsManage.htm", method = RequestMethod.GET)
    public ModelAndView getPage(final HttpServletRequest request) {

        // Precondition: the "portal" request attribute must hold a NameDomain, because getName is
        // called on it directly.
        final String portalName = ((NameDomain) request.getAttribute("portal")).getName();
        final Portal portal = portalsDao.findByName(portalName);
        final ModelAndView modelAndView = new ModelAndView("vpPaymentsManage");
        // Keys are enum constant names and values are messages looked up under the "esiamanage."
        // prefix. A constant X gives the key "esiamanage.X".
        final Map<String, String> sberbankEnvironments = new HashMap<>(SberbankEnvironment.values().length);
        for (final SberbankEnvironment env : SberbankEnvironment.values()) {
            sberbankEnvironments.put(env.name(), MessageService.getMessage("esiamanage." + env.name()));
        }

        String errorMessage = null;

        // With no portal, neither "prop" nor "rostelecomGatewayAvailable" is added, but the page
        // is still returned with the warning.
        if (portal == null) {
            errorMessage = MessageService.getMessage("portal.edit.no_such_name");
        } else {
            // Вытаскиваем свойства ВП, которые могут правиться на этой странице
            final PropertyGroup paymentGroup =
                    propertiesDao.getGroup(Module.PAYMENT_GATEWAY, portal.getId());
            // Read from the group rather than from the raw values, so a default applies when
            // nothing is stored.
            final PaymentGateway gateway = propertiesDao.getSingleValueOrDefault(paymentGroup,
                    PaymentGatewayProperties.GATEWAY);

            final Integer getStatusTimeout = propertiesDao
                    .getSingleValueOrDefault(paymentGroup, PaymentGatewayProperties.ROSTELECOM_GET_STATUS_TIMEOUT);

            final Values values = propertiesDao.getProperties(Module.PAYMENT_GATEWAY, portal.getId());
            // A mutable copy is needed so the two resolved values can overwrite the raw stored
            // entries under the same property-name keys.
            final Map<String, Object> mutableValues = values.toMutable().getValues();
            mutableValues.put(PaymentGatewayProperties.GATEWAY.getName(), gateway);
            mutableValues.put(PaymentGatewayProperties.ROSTELECOM_GET_STATUS_TIMEOUT.getName(), getStatusTimeout);

            modelAndView.addObject("prop", mutableValues);

            // Rostelecom settings are read without a portal id, unlike the portal's own
            // payment-gateway group. The gateway counts as available only when a source system id
            // is configured there.
            final Values rtkProperties =
                    propertiesDao.getProperties(Module.ROSTELECOM_PAYMENT);
            final String srcSystemId =
                    rtkProperties.get(RostelecomPaymentProperties.ROSTELECOM_SRC_SYSTEM_ID);
            final boolean rtkGatewayAvailable = srcSystemId != null;
            modelAndView.addObject("rostelecomGatewayAvailable", rtkGatewayAvailable);
        }

        // These constant names are added whether or not the portal was found.
        modelAndView.addObject("rostelecomGatewayName",
                PaymentGateway.ROSTELECOM.name());
        modelAndView.addObject("sberbankGatewayName",
                PaymentGateway.SBERBANK.name());
        modelAndView.addObject("unselectedGatewayName",
                PaymentGateway.UNSELECTED.name());

        modelAndView.addObject("sberbankEnvironments", sberbankEnvironments);

        modelAndView.addObject("warningMsg", StringUtils.defaultString(errorMessage));

        return modelAndView;

    }

}
