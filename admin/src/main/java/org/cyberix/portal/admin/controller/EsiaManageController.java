/*
 * Renders the ESIA module settings page, pairing the stored ESIA properties with localized labels
 * for each EsiaEnvironment constant so the view can present the environments as choices.
 */
package org.cyberix.portal.admin.controller;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.values.EsiaEnvironment;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Контроллер для редактирования свойств модуля ESIA
 */

@Controller
public class EsiaManageController {

    private final PropertiesDao propertiesDao;

    @Autowired
    public EsiaManageController(PortalDatabase database) {
        this.propertiesDao = database.getProperties();
    }

    @RequestMapping("/esiaManage.htm")
    public ModelAndView showEsiaManage() {
        // The key is the constant name and the value the message under "esiamanage.<NAME>"; a
        // constant X looks up "esiamanage.X", so each new constant needs a matching message.
        final Map<String, String> esiaEnvironments = new HashMap<>();
        for (EsiaEnvironment esiaEnvironment : EsiaEnvironment.values()) {
            esiaEnvironments.put(esiaEnvironment.name(), MessageService.getMessage("esiamanage" +
                    "." + esiaEnvironment.name()));
        }
        final ModelAndView modelAndView = new ModelAndView("esiaManage");
        // All stored ESIA values go to the view under "esiaProps", unfiltered.
        modelAndView.addObject("esiaProps", propertiesDao.getProperties(Module.ESIA).getValues());
        modelAndView.addObject("esiaEnvironments", esiaEnvironments);
        return modelAndView;
    }

}
