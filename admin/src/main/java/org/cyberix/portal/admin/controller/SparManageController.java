/*
 * Serves the Spar management page. Each request reads all SPAR module properties through the
 * PropertiesDao, which is taken once from PortalDatabase at construction. Their values go to the
 * "sparManage" view under "sparProps". The DAO reference is the only state the controller keeps.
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
 * Контроллер страницы управления Spar.
 */
@Controller
public class SparManageController {

    private final PropertiesDao propertiesDao;

    @Autowired
    public SparManageController(PortalDatabase database) {
        this.propertiesDao = database.getProperties();
    }

    @RequestMapping("/sparManage.htm")
    public ModelAndView showPage() {

        ModelAndView mav = new ModelAndView("sparManage");

        // Properties are read on every request, so the page shows the values as they are stored at
        // that moment.
        mav.addObject(
            "sparProps",
            propertiesDao
                .getProperties(Module.SPAR)
                .getValues()
        );

        return mav;
    }
}
