/*
 * Renders the AlfaId integration settings page, combining the stored ALFA_ID module properties
 * with a localized label for each AlfaIdEnvironment constant so the view can offer the
 * environments as choices.
 */
package org.cyberix.portal.admin.controller;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.values.AlfaIdEnvironment;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Контроллер настроек модуля интеграции с AlfaId
 */
@Controller
public class AlfaIdManageController {
    private final PropertiesDao propertiesDao;

    @Autowired
    public AlfaIdManageController(PortalDatabase database) {
        this.propertiesDao = database.getProperties();
    }

    @RequestMapping("/alfaIdManage.htm")
    public ModelAndView showAlfaIdManage() {
        // Keyed by constant name, valued by the localized text under "alfaid.manage.<NAME>"; a
        // constant named X looks up "alfaid.manage.X", so adding a constant needs a matching
        // message.
        final Map<String, String> alfaidIntegrationEnv = new HashMap<>();
        for (AlfaIdEnvironment alfaidEnvironment : AlfaIdEnvironment.values()) {
            alfaidIntegrationEnv.put(alfaidEnvironment.name(), MessageService
                    .getMessage("alfaid.manage." + alfaidEnvironment.name()));
        }
        ModelAndView modelAndView = new ModelAndView("alfaIdManage");
        // The module's stored values are passed whole to the view under "alfaidProps".
        modelAndView.addObject("alfaidProps", propertiesDao.getProperties(Module.ALFA_ID)
                .getValues());
        modelAndView.addObject("alfaidIntegration", alfaidIntegrationEnv);
        return modelAndView;
    }
}
