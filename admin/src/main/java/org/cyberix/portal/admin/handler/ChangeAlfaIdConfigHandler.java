/*
 * Handles the asynchronous "change_alfaid_settings" admin action, which saves the AlfaId settings
 * of the ALFA_ID module, optionally including an uploaded key store file. handle checks access
 * first and then calls persistProperties. persistProperties validates the upload and the key
 * store. When it finds a problem, it writes the error response itself and returns an empty string.
 * A null result means the settings were stored, and only then does handle invalidate the
 * properties cache, reconfigure the module and send success. The constructor makes sure a provider
 * named "BC" is registered before any key store work.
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
import org.cyberix.portal.commons.rpc.PortalCache;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AlfaIdProperties;
import org.cyberix.portal.core.property.values.AlfaIdEnvironment;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.exception.CyberixException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;
import org.springframework.web.util.HtmlUtils;

@AsyncHandler(action = "change_alfaid_settings")
public class ChangeAlfaIdConfigHandler extends ChangePropertiesHandler {

    private final PortalService portalService;

    @Autowired
    public ChangeAlfaIdConfigHandler(PortalDatabase database, PortalService portalService,
                                     UserActionsLogger userActionsLogger) {
        super(database, userActionsLogger);
        // Security.addProvider appends to the end of the provider list, so an existing "BC"
        // provider is removed and added again and ends up last, while a missing one is replaced by
        // a new BouncyCastleProvider.
        final Provider bc = Security.getProvider("BC");
        if (bc == null) {
            Security.addProvider(new BouncyCastleProvider());
        } else {
            Security.removeProvider(bc.getName());
            Security.addProvider(bc);
        }
        this.portalService = portalService;
    }

    @Override
    public Void handle(final ServletRequestAttributes data) throws Exception {
        checkAccess();
        try {
            final String warning = persistProperties(data);
            // Null is the only success signal; an empty string means an error or validation
            // response has already been written, so no success is sent and the cache and module
            // are left untouched.
            if (warning == null) {
                portalService.invalidateCache(PortalCache.PROPERTIES);
                portalService.reconfigureModule(Module.ALFA_ID);
                AjaxTools.sendSuccess(data.getResponse());
            }

        } catch (IOException ex) {
            // Wraps I/O failures from writing the response into the portal exception type that
            // handle is declared to throw.
            throw new CyberixException(ex);
        }
        return null;
    }

    @Override
    protected String persistProperties(final ServletRequestAttributes data) throws CyberixException, IOException {
        final HttpServletResponse response = data.getResponse();
        try {
            final HttpServletRequest request = data.getRequest();
            // The copy is taken before any change so it serves as the "before" snapshot passed to
            // the action log.
            final Values.Mutable properties = propertiesDao.getProperties(Module.ALFA_ID).toMutable();
            final Values oldValues = properties.copy();
            final JSONObject validationErrors = new JSONObject();
            final byte[] keyStoreBytes;
            if (ServletFileUpload.isMultipartContent(request)) {
                final StandardMultipartHttpServletRequest multipartRequest = new StandardMultipartHttpServletRequest(request);
                final MultipartFile keyStoreFile = multipartRequest.getFile(AlfaIdProperties.CONTAINER_PASSWORD.getName());
                // A missing or empty file part leaves keyStoreBytes null, which later means "keep
                // the stored key store".
                keyStoreBytes = keyStoreFile == null || keyStoreFile.isEmpty() ? null : keyStoreFile.getBytes();
                // The limit is 10 * 1024 = 10240 bytes, so a 10240-byte file passes and a
                // 10241-byte file is rejected.
                if (keyStoreBytes != null && keyStoreBytes.length > 10 * 1024) {
                    validationErrors.put(AlfaIdProperties.CONTAINER_PASSWORD.getName(),
                            MessageService.getMessage("alfaid.manage.certificate.title"));
                }
            } else keyStoreBytes = null;
            // Validation errors go back as a JSON object keyed by field name, and the empty-string
            // result stops handle from also sending success.
            if (validationErrors.length() != 0) {
                AjaxTools.sendValidationErrorResponse(response, validationErrors);
                // не нужно возбуждать исключение для формы
                return "";
            }
            // Only the literal checkbox value "on" enables the module; a missing parameter gives
            // false.
            final boolean enabled = "on".equals(request.getParameter(AlfaIdProperties.ENABLED.getName()));
            final String clientId = request.getParameter(AlfaIdProperties.CLIENT_ID.getName());
            final String clientSecret = request.getParameter(AlfaIdProperties.CLIENT_SECRET.getName());
            // Enum.valueOf throws for a name that is not a constant and for a missing parameter;
            // neither is an IOException, so it propagates out of handle unchanged.
            final AlfaIdEnvironment environment = AlfaIdEnvironment
                    .valueOf(request.getParameter(AlfaIdProperties.ENVIRONMENT.getName()));
            final String scopes = HtmlUtils.htmlUnescape(request.getParameter(AlfaIdProperties.SCOPES.getName()));
            final String keyStorePassword = HtmlUtils
                    .htmlUnescape(request.getParameter(AlfaIdProperties.CONTAINER_PASSWORD.getName()));
            final byte[] selectedKeyStoreBytes;
            if (keyStoreBytes != null) {
                // если выбрано новое хранилище ключей в форме
                selectedKeyStoreBytes = keyStoreBytes;
            } else {
                // Without a new upload, the key store already stored for the module is validated
                // instead; if none was ever stored, the request fails with 400.
                selectedKeyStoreBytes = properties.get(AlfaIdProperties.CONTAINER_CERTIFICATE);
                if (selectedKeyStoreBytes == null) {
                    AjaxTools.sendError(HttpServletResponse.SC_BAD_REQUEST,
                            MessageService.getMessage("portal.config.alfaid.certificate_not_set"), response);
                    return "";
                }
            }
            // The key store is checked against the submitted password even when the module is
            // being switched off, so disabling also needs a valid key store and password.
            final String keyStoreErrorCode = validateKeyStore(selectedKeyStoreBytes, keyStorePassword);
            if (keyStoreErrorCode != null) {
                AjaxTools.sendError(HttpServletResponse.SC_BAD_REQUEST, keyStoreErrorCode, response);
                return "";
            }

            // Only ENABLED is written when the module is switched off, so the other stored AlfaId
            // values stay as they were.
            properties.set(AlfaIdProperties.ENABLED, enabled);
            if (enabled) {
                properties.set(AlfaIdProperties.CLIENT_ID, clientId);
                properties.set(AlfaIdProperties.CLIENT_SECRET, clientSecret);
                properties.set(AlfaIdProperties.ENVIRONMENT, environment);
                properties.set(AlfaIdProperties.SCOPES, scopes);
                properties.set(AlfaIdProperties.CONTAINER_PASSWORD, keyStorePassword);
                // The stored certificate is replaced only by a fresh upload, never by the fallback
                // bytes read from the properties.
                if (keyStoreBytes != null) {
                    properties.set(AlfaIdProperties.CONTAINER_CERTIFICATE, keyStoreBytes);
                }
            }

            // Saves first and logs afterwards, so a failed save produces no log entry.
            propertiesDao.setProperties(properties, null);
            userActionsLogger.logWithChangedValues(PortalConstructorAction.ALFA_ID_SETTINGS_EDIT, oldValues.getValues(),
                    properties.getValues());
        } catch (IOException ex) {
            throw new CyberixException(ex);
        }
        return null;
    }
}
