/*
 * Renders an admin page listing the stored NBI module settings: the constructor takes the
 * properties DAO from the injected database once, and each request to the mapped URL asks that DAO
 * for the module's values and places them in the model.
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
 * NBI controller.
 */
@Controller
public class NbiManageController {

    private final PropertiesDao propertiesDao;

    @Autowired
    public NbiManageController(PortalDatabase database) {
        this.propertiesDao = database.getProperties();
    }

    @RequestMapping("/nbiManage.htm")
    public ModelAndView showNbiManage() {
        // Spring's view resolver maps the logical name nbiManage to the page template.
        ModelAndView nbiManage = new ModelAndView("nbiManage");
        nbiManage.addObject("nbi", propertiesDao.getProperties(Module.NBI).getValues());
        return nbiManage;
    }

}
