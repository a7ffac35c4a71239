/*
 * Handles the "change_epadmin_settings" action, which updates the CONSTRUCTOR module settings.
 * These are the title, session timeout, favicon, portal host and port, resource and media limits,
 * and the user agreement flag. persistProperties parses every parameter first and validates the
 * set. Any invalid value throws MessageException before properties are even loaded, so a rejected
 * request stores nothing. That exception is raised outside the try in handle, so it propagates
 * unwrapped. On success the values are saved, logged with their previous state, and handle sends
 * success.
 */
package org.cyberix.portal.admin.handler;

import java.time.Duration;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.log.PortalConstructorAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.tools.AjaxTools;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.EpcProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.MessageException;
import org.cyberix.portal.exception.SystemErrorException;
import org.cyberix.portal.management.content.MediaProcessor;
import org.springframework.web.context.request.ServletRequestAttributes;

@AsyncHandler(action = "change_epadmin_settings")
public class ChangeEpadminConfigHandler extends ChangePropertiesHandler {

    private static final Logger logger = LogManager.getFormatterLogger(ChangeEpadminConfigHandler.class);

    public ChangeEpadminConfigHandler(final PortalDatabase database,
                                      UserActionsLogger userActionsLogger) {
        super(database, userActionsLogger);
    }

    @Override
    public Void handle(final ServletRequestAttributes data) throws CyberixException {
        checkAccess();
        final String warning = persistProperties(data);
        try {
            if (warning == null) {
                AjaxTools.sendSuccess(data.getResponse());
            } else if (!warning.isEmpty()) {
                AjaxTools.sendWarning(warning, data.getResponse());
            }
        } catch (Exception t) {
            logger.error("System error", t);
            throw new SystemErrorException(t, MessageService.getMessage("error.system"));
        }
        return null;
    }

    @Override
    protected String persistProperties(final ServletRequestAttributes data) throws CyberixException {
        final HttpServletRequest request = data.getRequest();
        final String title = request.getParameter(EpcProperties.TITLE.getName());
        // NumberUtils.toInt yields 0 for a missing or non-numeric value, e.g. "abc" becomes 0,
        // which then fails the range checks below.
        final int sessionTime = NumberUtils.toInt(request.getParameter(EpcProperties.SESSION_TIMEOUT.getName()));
        final String faviconId = request.getParameter(EpcProperties.FAVICON_ID.getName());
        final String portalHost = request.getParameter(EpcProperties.PORTAL_HOST.getName());
        final String portalPort = request.getParameter(EpcProperties.PORTAL_PORT.getName());
        final int resourceMaxSize = NumberUtils.toInt(request.getParameter(EpcProperties.RESOURCE_MAX_SIZE.getName()));
        final String imageMaxResolution = request.getParameter(EpcProperties.IMAGE_MAX_RESOLUTION.getName());
        // A trailing "p" is stripped before parsing, so "720p" and "720" both become 720; the
        // result must be one of MediaProcessor.ALLOWED_RESOLUTIONS.
        final Integer imageMaxResolutionInt = NumberUtils.toInt(StringUtils.removeEnd(imageMaxResolution, "p"));
        final String videoMaxDuration = request.getParameter(EpcProperties.VIDEO_MAX_DURATION.getName());
        final int videoMaxDurationInt = NumberUtils.toInt(videoMaxDuration);
        final String videoMaxSize = request.getParameter(EpcProperties.VIDEO_MAX_SIZE.getName());
        final int videoMaxSizeInt = NumberUtils.toInt(videoMaxSize);
        final boolean isChangeUserAgreementAllowed =
                "on".equals(request.getParameter(EpcProperties.CHANGE_USER_AGREEMENT_ALLOWED.getName()));

        /* Проверка переданных корректных значений */
        validatePort(portalPort);
        validateHost(portalHost);
        // The value is stored below as minutes, so the minimum accepted timeout is one minute.
        if (sessionTime < 1) {
            throw new MessageException(MessageService.getMessage("epadmin.config.session_time.invalid"));
        }
        if (StringUtils.isBlank(portalHost)) {
            throw new MessageException(MessageService.getMessage("epadmin.config.portal_host.invalid"));
        }
        // The bounds are inclusive: 20 passes and 21 fails; the numbers 1 and 20 are also passed
        // into the message text.
        if (resourceMaxSize < 1 || resourceMaxSize > 20) {
            throw new MessageException(MessageService.getMessage("epadmin.config.resource_size.invalid", 1, 20));
        }
        if (!MediaProcessor.ALLOWED_RESOLUTIONS.contains(imageMaxResolutionInt)) {
            throw new MessageException(MessageService.getMessage("epadmin.config.image_resolution.invalid"));
        }
        // The duration must lie in 1..300 and the video size in 1..100, both inclusive, with the
        // bounds echoed in the messages.
        if (videoMaxDurationInt < 1 || videoMaxDurationInt > 300) {
            throw new MessageException(MessageService.getMessage("epadmin.config.video_duration.invalid", 1, 300));
        }
        if (videoMaxSizeInt < 1 || videoMaxSizeInt > 100) {
            throw new MessageException(MessageService.getMessage("epadmin.config.video_size.invalid", 1, 100));
        }

        // Properties are loaded only after every check has passed, and the copy is the "before"
        // state for the log.
        final Values.Mutable properties = propertiesDao.getProperties(Module.CONSTRUCTOR).toMutable();
        final Values oldValues = properties.copy();
        properties.set(EpcProperties.TITLE, title);
        // An empty favicon field keeps the stored favicon; a non-numeric one is stored as 0.
        if (!faviconId.isEmpty()) {
            properties.set(EpcProperties.FAVICON_ID, NumberUtils.toInt(faviconId));
        }
        // The minutes are stored as a Duration, e.g. 30 becomes a 30-minute timeout.
        properties.set(EpcProperties.SESSION_TIMEOUT, Duration.ofMinutes(sessionTime));
        properties.set(EpcProperties.PORTAL_HOST, portalHost);
        properties.set(EpcProperties.TITLE, title);
        // The port text is converted to int only here, after validatePort has accepted the string
        // form.
        properties.set(EpcProperties.PORTAL_PORT, NumberUtils.toInt(portalPort));
        properties.set(EpcProperties.RESOURCE_MAX_SIZE, resourceMaxSize);
        properties.set(EpcProperties.IMAGE_MAX_RESOLUTION, imageMaxResolutionInt);
        properties.set(EpcProperties.VIDEO_MAX_DURATION, videoMaxDurationInt);
        properties.set(EpcProperties.VIDEO_MAX_SIZE, videoMaxSizeInt);

        // As with other checkboxes, only the value "on" enables changing the user agreement.
        properties.set(EpcProperties.CHANGE_USER_AGREEMENT_ALLOWED, isChangeUserAgreementAllowed);
        propertiesDao.setProperties(properties, null);
        userActionsLogger.logWithChangedValues(PortalConstructorAction.EPADMIN_SETTINGS_EDIT, oldValues.getValues(),
                properties.getValues());
        return null;
    }

}
