/*
 * Serves the Ted management page. Each request reads all TED module properties through the
 * PropertiesDao, which is taken from PortalDatabase at construction. Their values go to the
 * "tedManage" view under "tedProps". The DAO is the only state kept.
 */
package org.cyberix.portal.admin.controller;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class TedManageController {

    private final PropertiesDao propertiesDao;

    @Autowired
    public TedManageController(
            PortalDatabase database
    ) {
        this.propertiesDao = database.getProperties();
    }

    /**
     * Открытие страницы управления Ted
     */
    @RequestMapping("/tedManage.htm")
    public ModelAndView showMercuryManage() {

        ModelAndView mav = new ModelAndView("tedManage");

        // Properties are read on every request, so the page shows the values as they are stored at
        // that moment.
        mav.addObject(
            "tedProps",
            propertiesDao
                .getProperties(Module.TED)
                .getValues()
        );

        return mav;
    }

}
