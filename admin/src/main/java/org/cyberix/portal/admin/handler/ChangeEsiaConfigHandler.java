/*
 * Saves the ESIA module settings submitted from the admin form, then reconfigures that module.
 * handle checks access, calls persistProperties, and reconfigures the module even after a rejected
 * submission. It sends a success reply only when persistProperties returned null.
 * persistProperties reads an optional uploaded key container and rejects it when it is too large.
 * It then validates the new or previously stored container against the submitted password, and
 * only after that writes the values and logs old against new. On each rejection it writes the
 * error response itself and returns an empty string, so handle sends nothing more.
 */
package org.cyberix.portal.admin.handler;

import java.io.IOException;
import java.security.Provider;
import java.security.Security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.cyberix.portal.admin.log.PortalConstructorAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.admin.tools.AjaxTools;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.EsiaProperties;
import org.cyberix.portal.core.property.values.EsiaEnvironment;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.exception.CyberixException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;
import org.springframework.web.util.HtmlUtils;

@AsyncHandler(action = "change_esia_settings")
public class ChangeEsiaConfigHandler extends ChangePropertiesHandler {
    @Autowired
    public ChangeEsiaConfigHandler(PortalDatabase portalDatabase, PortalService portalService,
                                   UserActionsLogger userActionsLogger) {
        super(portalDatabase, userActionsLogger);
        // Makes sure a provider named "BC" is registered. If one already is, removing and
        // re-adding it moves it to the end of the provider preference order, because addProvider
        // appends.
        Provider bcProvider = Security.getProvider("BC");
        if (bcProvider == null) {
            Security.addProvider(new BouncyCastleProvider());
        } else {
            Security.removeProvider(bcProvider.getName());
            Security.addProvider(bcProvider);
        }
        this.portalService = portalService;
    }

    private final PortalService portalService;

    @Override
    public Void handle(final ServletRequestAttributes requestAttributes) throws CyberixException {
        checkAccess();
        try {
            final String warn = persistProperties(requestAttributes);
            // Runs even when persistProperties rejected the input and saved nothing.
            portalService.reconfigureModule(org.cyberix.portal.core.property.Module.ESIA);
            // A non-null warn is always the empty string here and means an error response has
            // already been written.
            if (warn == null) {
                AjaxTools.sendSuccess(requestAttributes.getResponse());
            }
        } catch (IOException e) {
            throw new CyberixException(e);
        }
        return null;
    }

    @Override
    protected String persistProperties(ServletRequestAttributes requestAttributes) throws CyberixException {
        final HttpServletResponse response = requestAttributes.getResponse();
        try {
            final HttpServletRequest request = requestAttributes.getRequest();
            Values.Mutable propertiesValues = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.ESIA).toMutable();
            // The snapshot is taken before any change so the action log can compare old values
            // against new ones.
            final Values oldValues = propertiesValues.copy();
            final JSONObject invalidFields = new JSONObject();
            byte[] certificate = null;
            // The upload is looked for only in multipart requests. A plain form post keeps
            // certificate null and falls back to the stored container.
            if (ServletFileUpload.isMultipartContent(request)) {
                final MultipartFile multipartFile =
                        new StandardMultipartHttpServletRequest(requestAttributes.getRequest())
                                .getFile(EsiaProperties.KEY_CONTAINER.getName());
                if (multipartFile != null && !multipartFile.isEmpty()) {
                    certificate = multipartFile.getBytes();
                }
                // Uploads larger than 10240 bytes (10 KiB) are rejected; an empty file part counts
                // as no upload.
                if (certificate != null && certificate.length > 10240) {
                    invalidFields.put(EsiaProperties.KEY_CONTAINER.getName(),
                            MessageService.getMessage("esiamanage.container.certificate.title"));
                }
            }
            if (invalidFields.length() != 0) {
                AjaxTools.sendValidationErrorResponse(response, invalidFields);
                return "";
            }
            // A checkbox sends "on" only when ticked, so a missing parameter disables the module.
            final boolean enabled = "on".equals(request.getParameter(EsiaProperties.ENABLED.getName()));
            final String clientId = request.getParameter(EsiaProperties.CLIENT_ID.getName());
            // Enum valueOf throws when the parameter is missing or is not an exact constant name,
            // and that exception is not caught here.
            final EsiaEnvironment env =
                    EsiaEnvironment.valueOf(request.getParameter(EsiaProperties.ENVIRONMENT.getName()));
            final String scopes = HtmlUtils.htmlUnescape(request.getParameter(EsiaProperties.SCOPES.getName()));
            final String password = HtmlUtils.htmlUnescape(request.getParameter(EsiaProperties.KEY_PASSWORD.getName()));
            byte[] keyStore;
            if (certificate != null) {
                keyStore = certificate;
            } else {
                // Without an upload, the stored container is reused and checked again with the
                // submitted password.
                keyStore = propertiesValues.get(EsiaProperties.KEY_CONTAINER);
                if (keyStore == null) {
                    AjaxTools.sendError(HttpServletResponse.SC_BAD_REQUEST,
                            MessageService.getMessage("portal.config.esia.certificate_not_set"), response);
                    return "";
                }
            }
            // Runs even when the module is being disabled, so disabling still needs a usable
            // container and a matching password. validateKeyStore returns null when the container
            // is valid, otherwise an error message.
            final String keyStoreError = validateKeyStore(keyStore, password);
            if (keyStoreError != null) {
                AjaxTools.sendError(HttpServletResponse.SC_BAD_REQUEST, keyStoreError, response);
                return "";
            }


            // When disabled, only the flag is written and the other stored ESIA values stay as
            // they were. The stored container is replaced only by a new upload.
            propertiesValues.set(EsiaProperties.ENABLED, enabled);
            if (enabled) {
                propertiesValues.set(EsiaProperties.CLIENT_ID, clientId);
                propertiesValues.set(EsiaProperties.ENVIRONMENT, env);
                propertiesValues.set(EsiaProperties.SCOPES, scopes);
                propertiesValues.set(EsiaProperties.KEY_PASSWORD, password);
                if (certificate != null) {
                    propertiesValues.set(EsiaProperties.KEY_CONTAINER, certificate);
                }
            }
            propertiesDao.setProperties(propertiesValues, null);
            userActionsLogger.logWithChangedValues(PortalConstructorAction.ESIA_SETTINGS_EDIT, oldValues.getValues(),
                    propertiesValues.getValues());
        } catch (IOException e) {
            throw new CyberixException(e);
        }
        return null;
    }
}
