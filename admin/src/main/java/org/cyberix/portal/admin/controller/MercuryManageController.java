/*
 * Renders the Mercury integration settings page by loading all stored MERCURY module properties
 * through the properties DAO and passing them to the "mercuryManage" view under "mercury".
 */
package org.cyberix.portal.admin.controller;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Контроллер для страницы свойств интеграции с Mercury
 */
@Controller
public class MercuryManageController {
    private final PropertiesDao propertiesDao;

    @Autowired
    public MercuryManageController(PortalDatabase database) {
        this.propertiesDao = database.getProperties();
    }

    @RequestMapping("/mercuryManage.htm")
    public ModelAndView showMercuryManage() {
        final ModelAndView modelAndView = new ModelAndView("mercuryManage");
        // No keys are selected or checked here; the whole value set of the module goes to the
        // view.
        modelAndView.addObject("mercury", propertiesDao.getProperties(Module.MERCURY).getValues());
        return modelAndView;
    }
}
