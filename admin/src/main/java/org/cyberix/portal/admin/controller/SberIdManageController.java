/*
 * Renders the settings page for this authentication module, filled with the stored SBER_ID
 * property values and a localized label for each environment.
 */
package org.cyberix.portal.admin.controller;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.core.property.values.SberIdEnvironment;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Настройка аутентификации пользователей через SberID
 *
 */
@Controller
public class SberIdManageController {

    private final PropertiesDao propertiesDao;

    @Autowired
    public SberIdManageController(final PortalDatabase database) {
        this.propertiesDao = database.getProperties();
    }

    /**
     * Управление аутентификацией через SberID
     *
     * @return sberIdManage модель
     */
    @RequestMapping("/sberIdManage.htm")
    public ModelAndView showSberIdManage() {
        // Maps each SberIdEnvironment constant name to its message under "sberid.manage." plus
        // that name. For example, a constant X gets the text of "sberid.manage.X".
        final Map<String, String> sberIdIntegrationEnv = new HashMap<>();
        for (final SberIdEnvironment env : SberIdEnvironment.values()) {
            sberIdIntegrationEnv.put(env.name(), MessageService.getMessage(
                "sberid.manage." + env.name()
            ));
        }

        final ModelAndView sberIdManage = new ModelAndView("sberIdManage");
        // The view receives the stored module values as "sberidProps" and the environment labels
        // as "sberidIntegration".
        sberIdManage.addObject(
            "sberidProps",
            propertiesDao.getProperties(org.cyberix.portal.core.property.Module.SBER_ID).getValues()
        );
        sberIdManage.addObject("sberidIntegration", sberIdIntegrationEnv);
        return sberIdManage;
    }
}
