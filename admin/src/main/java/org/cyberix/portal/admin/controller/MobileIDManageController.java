/*
 * Renders the Mobile ID settings page: every stored MOBILE_ID module property is read through the
 * properties DAO and handed to the "mobileIDManage" view as "mobileIDProps".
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
 * Контроллер для страницы свойств модуля интеграции с Mobile ID
 */
@Controller
public class MobileIDManageController {
    private final PropertiesDao propertiesDao;

    @Autowired
    public MobileIDManageController(PortalDatabase database) {
        this.propertiesDao = database.getProperties();
    }

    @RequestMapping("/mobileIDManage.htm")
    public ModelAndView showPage() {
        final ModelAndView model = new ModelAndView("mobileIDManage");
        // The model holds nothing else, so the view depends only on the module values read here.
        model.addObject("mobileIDProps", propertiesDao.getProperties(Module.MOBILE_ID).getValues());
        return model;
    }
}
