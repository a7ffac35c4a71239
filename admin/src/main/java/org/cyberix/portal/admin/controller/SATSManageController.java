/*
 * Renders the SATS authentication settings page, filled with the stored values of the SATS
 * property module.
 */
package org.cyberix.portal.admin.controller;

import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Настройка аутентификации пользователей через SATS
 *
 */
@Controller
public class SATSManageController {

    private final PropertiesDao propertiesDao;

    @Autowired
    public SATSManageController(final PortalDatabase database) {
        this.propertiesDao = database.getProperties();
    }
    /**
     * Управление аутентификацией через SATS
     *
     * @return satsManage модель
     */
    @RequestMapping("/satsManage.htm")
    public ModelAndView showAtsManage() {
        // The "satsManage" view gets every value of the SATS module under the name "satsProps".
        final ModelAndView satsManage = new ModelAndView("satsManage");
        satsManage.addObject(
            "satsProps",
            propertiesDao.getProperties(org.cyberix.portal.core.property.Module.SATS).getValues()
        );
        return satsManage;
    }
}
