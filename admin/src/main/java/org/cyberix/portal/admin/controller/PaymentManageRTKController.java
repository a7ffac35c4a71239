/*
 * Renders the admin page for a second payment module's settings, kept apart from the other payment
 * page. The constructor takes the DAO from the injected database. Each request loads that module's
 * values for the paymentManageRtk view.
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
public class PaymentManageRTKController {

    private final PropertiesDao propertiesDao;

    @Autowired
    public PaymentManageRTKController(PortalDatabase database) {
        this.propertiesDao = database.getProperties();
    }

    @RequestMapping("/paymentManageRtk.htm")
    public ModelAndView showPaymentManage() {
        ModelAndView paymentManage = new ModelAndView("paymentManageRtk");
        // The distinct key paymentPropsRtk keeps this page's data apart from the other payment
        // page's paymentProps.
        paymentManage.addObject("paymentPropsRtk",
                propertiesDao.getProperties(Module.ROSTELECOM_PAYMENT).getValues());
        return paymentManage;
    }
}
