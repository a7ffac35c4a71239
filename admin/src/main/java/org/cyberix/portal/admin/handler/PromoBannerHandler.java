/*
 * Saves the promo banner start and final display timeouts for the portal named in the request. The
 * caller must hold write authority on portal appearance before any parameter is read. Each timeout
 * defaults to 10 when missing or empty. Both are set on the portal's VP_CONFIG values, which are
 * then written back before a success reply is sent.
 */
package org.cyberix.portal.admin.handler;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.admin.tools.AjaxTools;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.MessageException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Хэндлер, предназначенный для обработки запроса на изменение таймаута отображения промо-баннера.
 */
@AsyncHandler(action = "change_promo_banner_timout")
public class PromoBannerHandler extends AbstractConstructorHandler {

    private static final Logger logger = LoggerFactory.getLogger(PromoBannerHandler.class);

    /**
     * The default is kept as a string so it goes through the same parse as a request value.
     */
    private static final String DEFAULT_TIMEOUT = "10";

    private final PropertiesDao propertiesDao;

    /**
     * Конструктор.
     *
     * @param portalDatabase - наша БД.
     */
    public PromoBannerHandler(PortalDatabase portalDatabase) {
        super(portalDatabase);
        this.propertiesDao = portalDatabase.getProperties();
    }

    @Override
    public Void handle(ServletRequestAttributes data) throws Exception {
        checkAccess();

        HttpServletRequest request = data.getRequest();
        Portal portal = getPortal(request);

        // defaultIfEmpty covers both null and "". For example, no startPromoTimeout and
        // finalPromoTimeout="30" give 10 and 30. A non-numeric value throws NumberFormatException
        // out of handle before anything is saved.
        int startPromoTimeout = Integer.parseInt(StringUtils.defaultIfEmpty(request.getParameter("startPromoTimeout"), DEFAULT_TIMEOUT));
        int finalPromoTimeout = Integer.parseInt(StringUtils.defaultIfEmpty(request.getParameter("finalPromoTimeout"), DEFAULT_TIMEOUT));
        int portalId = portal.getId();

        // The whole VP_CONFIG set is loaded and only the two timeout keys change, so other values
        // in that set are written back as they were read.
        Values.Mutable properties = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.VP_CONFIG, portalId).toMutable();
        properties.set(ConfigProperties.PROMO_START_TIMEOUT, startPromoTimeout);
        properties.set(ConfigProperties.PROMO_FINAL_TIMEOUT, finalPromoTimeout);

        propertiesDao.setProperties(properties, portalId);

        try {
            // The properties are already saved here, so a failure to send the reply is only
            // logged.
            AjaxTools.sendSuccess(data.getResponse());
        } catch (IOException e) {
            logger.warn("Unable to send success response", e);
        }

        return null;
    }

    private void checkAccess() throws MessageException {
        UserBean userBean = UserBeanSecurityContext.getCurrentUser();
        // Without appearance write authority, handle stops before touching the request or the
        // database.
        if (!userBean.hasAuthority(Authorities.PORTAL_APPEARANCE.write())) {
            throw new MessageException("You have no rights to modify promo banners timeout");
        }
    }
}
