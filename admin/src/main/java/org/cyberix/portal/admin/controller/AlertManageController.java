/*
 * Renders the alert module settings page: reads the stored alert properties and one NGW flag
 * through the properties DAO taken from the portal database, and hands both to the "alertManage"
 * view.
 */
package org.cyberix.portal.admin.controller;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.NgwProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Контроллер для отображения настроек модуля оповещений
 */
@Controller
public class AlertManageController {
    private final PropertiesDao propertiesDao;

    @Autowired
    public AlertManageController(PortalDatabase database) {
        this.propertiesDao = database.getProperties();
    }

    @RequestMapping("/alertManage.htm")
    public ModelAndView showAlertManage() {
        ModelAndView modelAndView = new ModelAndView("alertManage");
        // The view gets the whole value set of the ALERT module, not selected keys.
        modelAndView.addObject("alert", propertiesDao.getProperties(Module.ALERT).getValues());
        // The templated SMS flag belongs to the NGW module, not to ALERT; getOrDefault supplies
        // the property's default when nothing is stored for it.
        modelAndView.addObject("useTemplatedSms",
                propertiesDao.getProperties(Module.NGW).getOrDefault(NgwProperties
                        .TEMPLATED_SMS_SENDING));
        return modelAndView;
    }
}
