/*
 * Answers an async "tariff_list" request by writing one JSON object directly to the servlet
 * response. The current user and the portal resolved from the request drive an NBI lookup.
 * Unlinked tariffs become the "tariffs" entries, while the full NBI list is also checked for a
 * Bras-typed tariff. The portal's advert-enabled property is read through the properties DAO. Any
 * exception outside the NBI call is logged and rethrown as a SystemErrorException with the generic
 * system message.
 */
package org.cyberix.portal.admin.handler;

import com.google.common.base.Strings;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.admin.components.NbiClient;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.modules.AdvertProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.SystemErrorException;
import org.cyberix.portal.object.RadiusTariff;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Handles "tariff_list": the tariffs NBI offers for the requested portal that are not yet linked,
 * plus the portal's advert setting.
 */
@AsyncHandler(action = "tariff_list")
public class GetAvailableTariffsHandler extends AbstractConstructorHandler {
    private static final Logger logger = LogManager.getFormatterLogger(GetAvailableTariffsHandler.class);

    private final PropertiesDao propertiesDao;
    private final NbiClient nbiClient;

    @Autowired
    public GetAvailableTariffsHandler(PortalDatabase database, NbiClient nbiClient) {
        super(database);

        // The DAO is fetched once at construction and reused for every request.
        propertiesDao = database.getProperties();
        this.nbiClient = nbiClient;
    }

    @Override
    public Void handle(ServletRequestAttributes data) throws CyberixException {
        try {
            // The user from the security context is passed to NBI together with the portal.
            UserBean userBean = UserBeanSecurityContext.getCurrentUser();
            HttpServletRequest request = data.getRequest();
            Portal portal = getPortal(request);

            JSONObject result = new JSONObject();
            JSONArray array = new JSONArray();

            String error = null;
            List<RadiusTariff> tariffs;
            // An NBI failure is not fatal. The list is empty, "warningMsg" carries the reason, and
            // "success" stays true.
            try {
                tariffs = nbiClient.getAvailableTariffList(portal, userBean);
            } catch (Exception e) {
                logger.error("Unable to load tariff list from NBI", e);
                tariffs = Collections.emptyList();
                error = MessageService.getMessage("vp.tariffs.nbi_error");
            }

            // The label falls back to the description when it is null or empty, so a tariff with
            // label "" and descr "Basic" is sent as "Basic". A tariff without a link gets priority
            // 0 and predicate "".
            tariffs.stream()
                    .filter(tariff -> !tariff.isLinked())
                    .forEach(tariff -> array.put(new JSONObject()
                            .put("code", tariff.getCode())
                            .put("name", tariff.getName())
                            .put("domain", tariff.getDomain())
                            .put("label", Strings.isNullOrEmpty(tariff.getLabel()) ? tariff.getDescr() : tariff.getLabel())
                            .put("paid", tariff.isPaid())
                            .put("type", tariff.getType())
                            .put("priority", tariff.getLink() == null ? 0 : tariff.getLink().getPriority())
                            .put("predicate", tariff.getLink() == null ? "" : tariff.getLink().getPredicate())));

            result.put("tariffs", array);

            // The group is looked up by the ADVERT module and the portal id, so each portal keeps
            // its own advert setting.
            PropertyGroup advertGroup = propertiesDao
                    .getGroup(org.cyberix.portal.core.property.Module.ADVERT, portal.getId());
            // The stored value must be a Boolean. Any other type throws here and ends as a system
            // error.
            Boolean advertEnabled = propertiesDao.getSingleValueOrDefault(advertGroup, AdvertProperties.ENABLED);

            // Sent as "" when there was no NBI error.
            result.put("warningMsg", StringUtils.defaultString(error));
            result.put("advertEnabled", advertEnabled);
            // Covers every tariff from NBI, including the linked ones the list above leaves out.
            result.put("containsBrasTariff", tariffs.stream()
                    .anyMatch(tariff -> tariff.getType().equals("Cyberix-Tariff-Bras")));
            result.put("success", true);

            // The JSON is written straight to the response writer, so null is returned because
            // there is no value to hand back.
            result.write(data.getResponse().getWriter());
            return null;
        } catch (Exception e) {
            logger.error("System error", e);
            // This also catches failures from resolving the portal, reading properties, the Bras
            // type check and writing the response. The cause is kept, but the client sees only the
            // "error.system" message.
            throw new SystemErrorException(e, MessageService.getMessage("error.system"));
        }
    }
}
