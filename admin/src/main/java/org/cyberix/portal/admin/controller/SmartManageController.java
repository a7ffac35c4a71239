/*
 * Serves the Smart management page. Each request reads all SMART module properties through the
 * PropertiesDao, which is taken once from PortalDatabase at construction. Their values go to the
 * "smartManage" view under "smartProps". The DAO reference is the only state the controller keeps.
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
 * Контроллер страницы управления Smart.
 */
@Controller
public class SmartManageController {

    private final PropertiesDao propertiesDao;

    @Autowired
    public SmartManageController(PortalDatabase database) {
        this.propertiesDao = database.getProperties();
    }

    @RequestMapping("/smartManage.htm")
    public ModelAndView showPage() {

        ModelAndView mav = new ModelAndView("smartManage");

        // Properties are read on every request, so the page shows the values as they are stored at
        // that moment.
        mav.addObject(
            "smartProps",
            propertiesDao
                .getProperties(Module.SMART)
                .getValues()
        );

        return mav;
    }
}
