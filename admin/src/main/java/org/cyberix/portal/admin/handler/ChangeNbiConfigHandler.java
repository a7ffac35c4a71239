/*
 * Saves the NBI connection settings (protocol, host, port, path, login and password) from the
 * admin form. persistProperties validates protocol, port and host, overwrites all six stored
 * values, logs old against new, then reconfigures the NBI pool. handle follows with module
 * reconfiguration and a success reply, and wraps a failure to send that reply in a
 * SystemErrorException. handle is final, so a subclass can change only how properties are
 * persisted.
 */
package org.cyberix.portal.admin.handler;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.log.PortalConstructorAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.admin.tools.AjaxTools;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.NbiProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.SystemErrorException;
import org.cyberix.portal.objectpool.nbi.NbiPool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.HtmlUtils;

@AsyncHandler(action = "change_nbi_settings")
public class ChangeNbiConfigHandler extends ChangePropertiesHandler {
    private final PortalService portalService;
    private final NbiPool nbiPool;
    private final static Logger logger = LogManager.getFormatterLogger(ChangeNbiConfigHandler.class);


    @Autowired
    public ChangeNbiConfigHandler(PortalDatabase portalDatabase, PortalService portalService,
                                  NbiPool nbiPool, UserActionsLogger userActionsLogger) {
        super(portalDatabase, userActionsLogger);
        this.portalService = portalService;
        this.nbiPool = nbiPool;
    }

    @Override
    public final Void handle(final ServletRequestAttributes requestAttributes) throws CyberixException {
        checkAccess();

        persistProperties(requestAttributes);

        portalService.reconfigureModule(org.cyberix.portal.core.property.Module.NBI);

        try {
            AjaxTools.sendSuccess(requestAttributes.getResponse());
        } catch (Exception e) {
            logger.error("System error", e);
            throw new SystemErrorException(e, MessageService.getMessage("error.system"));
        }

        return null;
    }

    @Override
    protected String persistProperties(ServletRequestAttributes requestAttributes) throws CyberixException {
        final HttpServletRequest request = requestAttributes.getRequest();

        String nbiProtocol = request.getParameter(NbiProperties.PROTOCOL.getName());
        // Host, path, login and password are HTML-unescaped, e.g. "a&amp;b" becomes "a&b";
        // protocol and port are taken raw.
        String nbiHost = HtmlUtils.htmlUnescape(request.getParameter(NbiProperties.HOST.getName()));
        String nbiPort = request.getParameter(NbiProperties.PORT.getName());
        String nbiPath = HtmlUtils.htmlUnescape(request.getParameter(NbiProperties.PATH.getName()));
        String nbiLogin = HtmlUtils.htmlUnescape(request.getParameter(NbiProperties.LOGIN.getName()));
        String nbiPassword = HtmlUtils.htmlUnescape(request.getParameter(NbiProperties.PASSWORD.getName()));
        // Validation runs before any property is read or written, on the raw protocol and port and
        // the unescaped host. The validators' return values are not used, so the stored values are
        // the request text itself.
        validateProtocol(nbiProtocol);
        validatePort(nbiPort);
        validateHost(nbiHost);

        Values.Mutable propertiesValues = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.NBI).toMutable();
        // The copy is taken before the six changes so the action log can compare old against new.
        final Values oldValues = propertiesValues.copy();
        propertiesValues.set(NbiProperties.PROTOCOL, nbiProtocol);
        propertiesValues.set(NbiProperties.HOST, nbiHost);
        // NumberUtils.toInt gives 0 for null or non-numeric text. For example, "8080" becomes 8080
        // and "" becomes 0.
        propertiesValues.set(NbiProperties.PORT, NumberUtils.toInt(nbiPort));
        propertiesValues.set(NbiProperties.PATH, nbiPath);
        propertiesValues.set(NbiProperties.LOGIN, nbiLogin);
        propertiesValues.set(NbiProperties.PASSWORD, nbiPassword);

        propertiesDao.setProperties(propertiesValues, null);
        userActionsLogger.logWithChangedValues(PortalConstructorAction.NBI_SETTINGS_EDIT, oldValues.getValues(),
                propertiesValues.getValues());

        // The pool is reconfigured after the save, and before handle reconfigures the module.
        nbiPool.reconfigure();

        // Always null, so handle always sends a plain success reply.
        return null;
    }
}
