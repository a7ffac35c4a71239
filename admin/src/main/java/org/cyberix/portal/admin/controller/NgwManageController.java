/*
 * Renders an admin page listing the stored NGW module settings: the constructor takes the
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
 * NGW controller.
 */
@Controller
public class NgwManageController {

    private final PropertiesDao propertiesDao;

    @Autowired
    public NgwManageController(PortalDatabase database) {
        this.propertiesDao = database.getProperties();
    }

    @RequestMapping("/ngwManage.htm")
    public ModelAndView showNgwManage() {
        // Spring's view resolver maps the logical name ngwManage to the page template.
        ModelAndView ngwManage = new ModelAndView("ngwManage");
        ngwManage.addObject("ngw", propertiesDao.getProperties(Module.NGW).getValues());
        return ngwManage;
    }

}
