/*
 * Before rendering, reads the portal's vp-config property group and puts one boolean model
 * attribute, cookiePageEnabled, which tells templates whether the cookie page is on. The portal
 * comes from PortalLoad for the current request. The DAO is taken from PortalDatabase once, at
 * construction, and reused for every request.
 */
package org.cyberix.portal.app.pipeline.stages;

import javax.servlet.http.HttpServletRequest;

import org.cyberix.portal.app.pipeline.PreRenderStage;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.ModelAndView;

/**
 * Отправляет модели аттрибуты, которые заданы в свойствах модуля vp-config
 */
@Component
public class CommonParamLoader implements PreRenderStage {

    private final PropertiesDao propertiesDao;

    public CommonParamLoader(final PortalDatabase database) {
        this.propertiesDao = database.getProperties();
    }

    @Override
    public void preprocess(final HttpServletRequest request, final ModelAndView view,
                           final WrapRequest wrapRequest) {
        final Portal portal = PortalLoad.getPortal(request);
        // The group is keyed by module and portal id, so each portal has its own setting; when
        // COOKIE_ENABLED is not set, the DAO falls back to the property's default.
        final PropertyGroup config = propertiesDao.getGroup(Module.VP_CONFIG, portal.getId());
        final boolean cookiePageEnabled = propertiesDao.getSingleValueOrDefault(config,
                ConfigProperties.COOKIE_ENABLED);
        view.addObject("cookiePageEnabled", cookiePageEnabled);
    }
}
