/*
 * Serves "wifiCabManage.htm" by passing every WIFI_CAB module property value, read without a
 * portal id, to the "wificabManage" view as "wifiCab".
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
public class WificabManageController {
    private final PropertiesDao propertiesDao;

    @Autowired
    public WificabManageController(PortalDatabase database) {
        propertiesDao = database.getProperties();
    }

    /**
     * No method is set on this mapping, so Spring routes every HTTP method for this path here.
     */
    @RequestMapping("/wifiCabManage.htm")
    public ModelAndView showWificabManage() {
        ModelAndView mav = new ModelAndView("wificabManage");
        mav.addObject("wifiCab", propertiesDao.getProperties(Module.WIFI_CAB).getValues());
        return mav;
    }
}
