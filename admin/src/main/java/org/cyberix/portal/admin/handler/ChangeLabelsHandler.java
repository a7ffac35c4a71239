/*
 * Saves the nine login-page labels of one portal for one language from the submitted form. It
 * reads the current messages first for the action log, writes the new ones, logs old against new,
 * and invalidates the message cache. A failure to write the success reply is only logged, so the
 * saved change stands and the caller sees no exception.
 */
package org.cyberix.portal.admin.handler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.cyberix.portal.admin.log.PortalAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.admin.tools.AjaxTools;
import org.cyberix.portal.commons.rpc.PortalCache;
import org.cyberix.portal.core.MessageName;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.MessagesDao;
import org.cyberix.portal.exception.MessageException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.ServletRequestAttributes;

@AsyncHandler(action = "change_labels")
public class ChangeLabelsHandler extends AbstractConstructorHandler {
    private static final Logger logger = LoggerFactory.getLogger(ChangeLabelsHandler.class);
    private final MessagesDao messagesDao;
    private final PortalService portalService;
    private final UserActionsLogger userActionsLogger;

    @Autowired
    public ChangeLabelsHandler(PortalDatabase portalDatabase, PortalService portalService,
                               UserActionsLogger userActionsLogger) {
        super(portalDatabase);
        this.messagesDao = portalDatabase.getMessages();
        this.portalService = portalService;
        this.userActionsLogger = userActionsLogger;
    }

    @Override
    public Void handle(ServletRequestAttributes requestAttributes) throws MessageException {
        final HttpServletRequest request = requestAttributes.getRequest();
        final Portal portal = getPortal(request);
        final PortalLanguage language = PortalLanguage.byTag(request.getParameter("language"));
        // Read before the write so the action log can show what each label was.
        final Map<MessageName, String> oldMessages = messagesDao.getAllMessages(portal.getId(), language);
        // The initial capacity matches the nine labels put below. A parameter that was not sent
        // puts a null value for its label.
        final Map<MessageName, String> messages = new HashMap<>(9);
        messages.put(MessageName.INDEX_AUTHENTICATE_BUTTON, request.getParameter("indexAuthButtonLabel"));
        messages.put(MessageName.INDEX_PMS_AUTHENTICATE_BUTTON, request.getParameter("indexPmsAuthButtonLabel"));
        messages.put(MessageName.INDEX_MOBILE_ID_BUTTON, request.getParameter("indexMobileIdButtonLabel"));
        messages.put(MessageName.INDEX_REGISTRATION_BUTTON, request.getParameter("indexRegisterButtonLabel"));
        messages.put(MessageName.INDEX_PASSWORD_FIELD_LABEL, request.getParameter("indexPasswordFieldLabel"));
        messages.put(MessageName.INDEX_PMS_PASSWORD_FIELD_LABEL, request.getParameter("indexPmsPasswordFieldLabel"));
        messages.put(MessageName.INDEX_LOGIN_FIELD_LABEL, request.getParameter("indexNameFieldLabel"));
        messages.put(MessageName.INDEX_PMS_LOGIN_FIELD_LABEL, request.getParameter("indexPmsNameFieldLabel"));
        messages.put(MessageName.INDEX_ADVERTISING_APPROVAL, request.getParameter("adCheckboxTitle"));

        // Only these nine message names are in the map passed to the write.
        messagesDao.setMessages(portal.getId(), language, messages);
        userActionsLogger.logWithChangedValues(PortalAction.APPEARANCE_EDIT, portal,
                oldMessages, messages);
        // Invalidation follows the write so that later reads load the stored labels.
        portalService.invalidateCache(PortalCache.MESSAGES);
        try {
            AjaxTools.sendSuccess(requestAttributes.getResponse());
        } catch (IOException e) {
            // The labels are already saved at this point, so the error is logged rather than
            // thrown.
            logger.warn("Unable to send success response", e);
        }
        return null;
    }
}
