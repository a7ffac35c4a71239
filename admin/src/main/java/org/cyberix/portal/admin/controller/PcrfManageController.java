/*
 * Renders the admin page for PCRF module settings and fills in an eleven-second default for the
 * read and write timeouts when none is stored. Each request loads the module's values and turns
 * them into a mutable form. A helper then applies the defaults, and the result goes into the
 * model.
 */
package org.cyberix.portal.admin.controller;

import java.time.Duration;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.PcrfProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class PcrfManageController {

    /**
     * Shown for either timeout that has no stored value, so a missing read timeout appears on the
     * page as 11 seconds.
     */
    private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(11);

    private final PropertiesDao propertiesDao;

    @Autowired
    public PcrfManageController(PortalDatabase database) {
        this.propertiesDao = database.getProperties();
    }

    @RequestMapping("/pcrfManage.htm")
    public ModelAndView showPcrfManage() {
        ModelAndView pcrfManage = new ModelAndView("pcrfManage");
        Values.Mutable properties = propertiesDao.getProperties(Module.PCRF).toMutable();
        // The defaults are applied only to the values shown on the page; nothing here saves them
        // through the DAO.
        setDefaultTimeout(PcrfProperties.READ_TIMEOUT, properties);
        setDefaultTimeout(PcrfProperties.WRITE_TIMEOUT, properties);
        pcrfManage.addObject("pcrf", properties.getValues());
        return pcrfManage;
    }

    private void setDefaultTimeout(Property<Duration> property, Values.Mutable properties) {
        // Only a null value is replaced; a stored timeout, even a zero duration, is kept as it is.
        if (properties.get(property) == null) {
            properties.set(property, DEFAULT_TIMEOUT);
        }
    }

}
