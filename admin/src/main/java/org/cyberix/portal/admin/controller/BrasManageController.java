/*
 * Renders the BRAS settings page by loading every stored property of the BRAS module through the
 * properties DAO and passing them to the "brasManage" view.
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
 * Контроллер страницы настроек модулей BRAS
 */
@Controller
public class BrasManageController {
    private final PropertiesDao propertiesDao;

    @Autowired
    public BrasManageController(PortalDatabase database) {
        // The DAO is fetched once here and shared by all requests to this controller.
        this.propertiesDao = database.getProperties();
    }

    @RequestMapping("/brasManage.htm")
    public ModelAndView showBrasManage() {
        ModelAndView modelAndView = new ModelAndView("brasManage");
        // Nothing is filtered; the view receives the module's full value set.
        modelAndView.addObject("bras", propertiesDao.getProperties(Module.BRAS).getValues());
        return modelAndView;
    }
}
