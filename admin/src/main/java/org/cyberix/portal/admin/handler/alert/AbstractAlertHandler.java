/*
 * Base for the alert settings handlers: handle first checks that the current user has write
 * authority on system settings, then runs the subclass's handle(request, response) under a lock
 * shared by all subclasses, adds a "success" flag and writes the JSON object to the servlet
 * response. Subclasses only read request parameters, change stored properties and add their own
 * keys to the JSON object. If the permission check fails, a MessageException is thrown and no
 * subclass code runs.
 */
package org.cyberix.portal.admin.handler.alert;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.admin.handler.AbstractConstructorHandler;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.MessageException;
import org.cyberix.portal.exception.SystemErrorException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.ServletRequestAttributes;

public abstract class AbstractAlertHandler extends AbstractConstructorHandler {
    private static final Logger logger = LogManager.getFormatterLogger(AbstractAlertHandler.class);

    @Autowired
    public AbstractAlertHandler(PortalDatabase database) {
        super(database);
    }

    @Override
    public final Void handle(ServletRequestAttributes data) throws CyberixException {
        UserBean userBean = UserBeanSecurityContext.getCurrentUser();

        if (! userBean.hasAuthority(Authorities.SYSTEM_SETTINGS.write())) {
            throw new MessageException("You have no permissions to manage settings");
        }

        JSONObject response = new JSONObject();
        boolean success;

        // The lock is the class object, shared by every subclass, so only one alert handler runs
        // at a time in the JVM and the read, change and write of the ALERT properties in
        // subclasses never interleave.
        synchronized (AbstractAlertHandler.class) {
            success = handle(data.getRequest(), response);
        }

        // Written after the subclass runs, so it replaces any "success" key the subclass put.
        response.put("success", success);

        try {
            // By this point the subclass's changes are already stored. A write failure is logged
            // and rethrown as SystemErrorException with the localized "error.system" text.
            response.write(data.getResponse().getWriter());
        } catch (Exception e) {
            logger.error("System error", e);
            throw new SystemErrorException(e, MessageService.getMessage("error.system"));
        }

        return null;
    }

    /**
     * Called while holding the class lock. The return value becomes "success", and an exception
     * here propagates before anything is written to the response.
     */
    protected abstract boolean handle(
            HttpServletRequest request,
            JSONObject response) throws CyberixException;
}
