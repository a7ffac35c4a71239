/*
 * Handles an asynchronous admin request that saves Polly connection settings from form parameters
 * and applies them to the running portal. handle checks access, calls persistProperties, and
 * answers with success or a warning. persistProperties validates the form, rejects or warns about
 * a local gRPC host, and writes the POLLY module properties. It then reconfigures the shared
 * connection config, the client pool and the module. Only when Polly was enabled before and stays
 * enabled are limit parameters also forwarded to the remote service through a pooled client.
 */
package org.cyberix.portal.admin.handler;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.polly.client.PollyClient;
import org.cyberix.polly.client.PropertyClient;
import org.cyberix.portal.admin.log.PortalConstructorAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.admin.tools.AjaxTools;
import org.cyberix.portal.commons.PollyConnectionConfig;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.EpcProperties;
import org.cyberix.portal.core.property.modules.PollyProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.MessageException;
import org.cyberix.portal.exception.SystemErrorException;
import org.cyberix.portal.objectpool.polly.PollyPool;
import org.cyberix.portal.tools.UrlUtils;
import org.jetbrains.annotations.Nullable;
import org.springframework.web.context.request.ServletRequestAttributes;

@AsyncHandler(action = "change_polly_settings")
public class ChangePollyConfigHandler extends ChangePropertiesHandler {

    private static final Logger logger = LogManager.getFormatterLogger();

    private final PortalService portalService;
    private final PollyPool pollyPool;
    private final PollyConnectionConfig pollyConfig;

    public ChangePollyConfigHandler(PortalDatabase database, PortalService portalService, PollyPool pollyPool,
            PollyConnectionConfig pollyConfig, UserActionsLogger userActionsLogger) {
        super(database, userActionsLogger);
        this.portalService = portalService;
        this.pollyPool = pollyPool;
        this.pollyConfig = pollyConfig;
    }

    @Override
    public Void handle(ServletRequestAttributes data) throws CyberixException {
        checkAccess();

        // persistProperties runs outside the try, so its CyberixException, such as the local-host
        // rejection, reaches the caller unwrapped; only failures while writing the response become
        // SystemErrorException.
        String warning = persistProperties(data);
        try {
            if (warning == null) {
                AjaxTools.sendSuccess(data.getResponse());
                // The edit is recorded in the user-action log only on the success path, not when a
                // warning is returned.
                userActionsLogger.logWithDefaultMessage(PortalConstructorAction.POLL_SETTINGS_EDIT);
            } else {
                AjaxTools.sendWarning(warning, data.getResponse());
            }
            return null;
        } catch (Exception e) {
            logger.error("System error", e);
            throw new SystemErrorException(e, MessageService.getMessage("error.system"));
        }
    }

    /**
     * Returns null when no warning applies, otherwise the localized warning text; when the
     * configuration is refused it throws before any property is written.
     */
    @Override
    @Nullable
    protected String persistProperties(ServletRequestAttributes data) throws CyberixException {
        HttpServletRequest request = data.getRequest();

        // Starts from the stored POLLY values, so a setting the form does not change keeps its
        // stored value; with proxy pass on, HTTP_URL is never overwritten.
        Values.Mutable properties = propertiesDao.getProperties(Module.POLLY).toMutable();
        // Unchecked checkboxes are absent from the request, so anything other than "on", including
        // null, counts as false.
        boolean enabled = "on".equals(request.getParameter(PollyProperties.ENABLED.getName()));
        boolean proxyPass = "on".equals(request.getParameter(PollyProperties.PROXY_PASS.getName()));
        String httpUrl = proxyPass ? null :
                validateUrl(request.getParameter(PollyProperties.HTTP_URL.getName()));
        String grpcHost = validateHost(request.getParameter(PollyProperties.GRPC_HOST.getName()));
        int grpcPort = validatePort(request.getParameter(PollyProperties.GRPC_PORT.getName()));
        String secret = request.getParameter(PollyProperties.SECRET.getName());

        PropertyGroup portalPropsGroup = propertiesDao.getGroup(Module.CONSTRUCTOR, null);
        String portalHost = propertiesDao.getSingleValue(portalPropsGroup, EpcProperties.PORTAL_HOST);
        String warning = null;
        // Example: enabled, no proxy pass, local gRPC host. If the portal host is also local, the
        // save goes ahead with a warning; if it is not local, the exception is thrown and nothing
        // is saved.
        if (enabled && !proxyPass && UrlUtils.isLocalAddress(grpcHost)) {
            if (!UrlUtils.isLocalAddress(portalHost)) {
                throw new CyberixException(MessageService.getMessage("polly.config.localhost.deprecated.error"), null);
            } else {
                warning = MessageService.getMessage("polly.config.localhost.warning");
            }
        }

        properties.set(PollyProperties.ENABLED, enabled);
        properties.set(PollyProperties.PROXY_PASS, proxyPass);
        if (!proxyPass) {
            properties.set(PollyProperties.HTTP_URL, httpUrl);
        }
        properties.set(PollyProperties.GRPC_HOST, grpcHost);
        properties.set(PollyProperties.GRPC_PORT, grpcPort);
        properties.set(PollyProperties.SECRET, secret);
        propertiesDao.setProperties(properties, null);

        // Captured before the reconfigure calls, so the check below compares the state before this
        // save with the newly submitted value.
        boolean wasEnabled = pollyConfig.isEnabled();
        pollyConfig.reconfigure();
        pollyPool.reconfigure();
        portalService.reconfigureModule(Module.POLLY);

        // If Polly has just been switched on or off, the remote limits are not sent.
        if (wasEnabled && enabled) {
            persistRemoteProperties(request);
        }
        return warning;
    }

    private void persistRemoteProperties(HttpServletRequest request) throws SystemErrorException {
        // Keeps only those of the three limit parameters that are present in the request. If none
        // are present, no client is borrowed.
        Map<String, String> remoteProperties = Stream.of(new String[] {
                "questions.max",
                "options.max",
                "rate.diff.max"
        })
                .map(name -> Pair.of(name, request.getParameter(name)))
                .filter(nameValue -> Objects.nonNull(nameValue.getValue()))
                .collect(Collectors.toMap(Pair::getKey, Pair::getValue));

        if (!remoteProperties.isEmpty()) {
            try {
                PollyClient pollyClient = pollyPool.borrowObject();
                PropertyClient propertyClient = pollyClient.getPropertyClient();
                // The finally returns the borrowed client to the pool whether set succeeds or
                // fails.
                try {
                    propertyClient.set(remoteProperties);
                } catch (Exception e) {
                    logger.error("Failed to save remote properties", e);
                    throw new MessageException(MessageService.getMessage("polly.config.remote.error"));
                } finally {
                    pollyPool.returnObject(pollyClient);
                }
            } catch (Exception e) {
                logger.error("Failed to access Polly", e);
                throw new SystemErrorException(e, MessageService.getMessage("error.system"));
            }
        }
    }
}
