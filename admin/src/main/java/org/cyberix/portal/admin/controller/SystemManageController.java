/*
 * Serves the system management page. The handler reads all CONSTRUCTOR module properties and the
 * favicon id from that module's property group, then passes both to the "systemManage" view
 * together with fixed media limits. The PropertiesDao is taken once from PortalDatabase. Spring
 * calls the single constructor without @Autowired.
 */
package org.cyberix.portal.admin.controller;

import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.EpcProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.management.content.MediaProcessor;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class SystemManageController {

    private final PropertiesDao propertiesDao;

    public SystemManageController(PortalDatabase database) {
        propertiesDao = database.getProperties();
    }

    @RequestMapping("/systemManage.htm")
    public ModelAndView showSystemManage() {

        ModelAndView mav = new ModelAndView("systemManage");

        mav.addObject(
            "system",
            propertiesDao
                .getProperties(Module.CONSTRUCTOR)
                .getValues()
        );

        // The group is looked up with a null second argument, and the favicon id is then read from
        // it as a single value.
        PropertyGroup epcGroup = propertiesDao.getGroup(Module.CONSTRUCTOR, null);

        // The result is boxed, so a missing value reaches the view as null.
        Integer faviconId = propertiesDao.getSingleValue(epcGroup, EpcProperties.FAVICON_ID);
        mav.addObject(
            "faviconId",
            faviconId
        );

        // These limits are fixed numbers in this handler rather than values read from properties,
        // so changing them means editing this code.
        mav.addObject("maxFileSize", 20);
        mav.addObject("maxVideoDuration", 300);
        // The allowed resolutions come from MediaProcessor, so the page offers the same list that
        // the media code uses.
        mav.addObject("allowedResolutions", MediaProcessor.ALLOWED_RESOLUTIONS);
        mav.addObject("maxVideoSize", 100);

        return mav;
    }
}
