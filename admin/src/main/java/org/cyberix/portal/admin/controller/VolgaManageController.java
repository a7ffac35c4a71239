/*
 * Serves the Volga management page. Each request reads all VOLGA module properties through the
 * PropertiesDao, which is taken once from PortalDatabase at construction. Their values go to the
 * "volgaManage" view under "volgaProps". The DAO reference is the only state kept.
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
 * Контроллер страницы управления Volga.
 */
@Controller
public class VolgaManageController {

    private final PropertiesDao propertiesDao;

    @Autowired
    public VolgaManageController(PortalDatabase database) {
        this.propertiesDao = database.getProperties();
    }

    @RequestMapping("/volgaManage.htm")
    public ModelAndView showPage() {

        ModelAndView mav = new ModelAndView("volgaManage");

        // Properties are read on every request, so the page shows the values as they are stored at
        // that moment.
        mav.addObject(
            "volgaProps",
            propertiesDao
                .getProperties(Module.VOLGA)
                .getValues()
        );

        return mav;
    }
}
