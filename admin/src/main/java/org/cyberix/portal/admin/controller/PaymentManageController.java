/*
 * Renders the admin page for one payment module's settings. The constructor takes the properties
 * DAO from the injected database. Each request to the mapped URL loads that module's values into
 * the model for the paymentManage view.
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
public class PaymentManageController {

    private final PropertiesDao propertiesDao;

    @Autowired
    public PaymentManageController(PortalDatabase database) {
        this.propertiesDao = database.getProperties();
    }

    @RequestMapping("/paymentManage.htm")
    public ModelAndView showPaymentManage() {
        ModelAndView paymentManage = new ModelAndView("paymentManage");
        // The model key is not the view name, so the page must read these values as paymentProps.
        paymentManage.addObject("paymentProps",
                propertiesDao.getProperties(Module.SBERBANK_PAYMENT).getValues());
        return paymentManage;
    }
}
