/*
 * Saves the SberID settings from the admin form. handle checks access and calls persistProperties.
 * That method accepts an optional uploaded key container of at most 10240 bytes and falls back to
 * the stored container when none is uploaded. It checks the container against the submitted
 * password, then saves the settings and logs old versus new values. A null result means saved, and
 * handle then refreshes the cache, reconfigures the module and sends success. An empty string
 * means an error response was already written. The constructor registers the BouncyCastle
 * provider, or moves an existing one to the end of the provider list.
 */
package org.cyberix.portal.admin.handler;

import java.io.IOException;
import java.security.Provider;
import java.security.Security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.cyberix.portal.admin.log.PortalConstructorAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.admin.tools.AjaxTools;
import org.cyberix.portal.commons.rpc.PortalCache;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.SberIdProperties;
import org.cyberix.portal.core.property.values.SberIdEnvironment;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.exception.CyberixException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;
import org.springframework.web.util.HtmlUtils;

/**
 * Обработчик, сохранения настроек SberID
 */
@AsyncHandler(action = "change_sberid_settings")
public class ChangeSberIdConfigHandler extends ChangePropertiesHandler {
    /**
     * Сервис для работы с порталом
     */
    private final PortalService portalService;

    /**
     * Создаёт ChangeSberIdConfigHandler
     *
     * @param propertiesDao     Дао работы с настройками
     * @param portalService     Сервис для работы с порталом
     * @param userActionsLogger Логировщик действий пользователя
     */
    @Autowired
    public ChangeSberIdConfigHandler(
            final PortalDatabase propertiesDao,
            final PortalService portalService,
            final UserActionsLogger userActionsLogger
    ) {
        super(propertiesDao, userActionsLogger);
        // If a provider named "BC" already exists, it is removed and appended again, which leaves
        // it last in the JVM-wide list; otherwise a new one is added.
        Provider bc = Security.getProvider("BC");
        if (bc == null) {
            Security.addProvider(new BouncyCastleProvider());
        } else {
            Security.removeProvider(bc.getName());
            Security.addProvider(bc);
        }
        this.portalService = portalService;
    }

    @Override
    public Void handle(final ServletRequestAttributes request) throws Exception {
        checkAccess();
        try {
            String alert = persistProperties(request);
            if (alert == null) {
                // Reached only on a null result. Cache invalidation comes before reconfiguration,
                // and neither runs when validation failed.
                portalService.invalidateCache(PortalCache.PROPERTIES);
                portalService.reconfigureModule(Module.SBER_ID);
                AjaxTools.sendSuccess(request.getResponse());
            }
            return null;
        } catch (IOException e) {
            throw new CyberixException(e);
        }
    }

    @Override
    protected String persistProperties(
            final ServletRequestAttributes data
    ) throws CyberixException, IOException {
        HttpServletResponse response = data.getResponse();
        try {
            HttpServletRequest request = data.getRequest();
            // The values are loaded and copied before any edit so the log can show the change.
            Values.Mutable properties = propertiesDao.getProperties(Module.SBER_ID).toMutable();
            Values existsValue = properties.copy();
            byte[] keyStoreData = null;
            JSONObject errorFields = new JSONObject();
            // Only a multipart request can carry a file; otherwise keyStoreData stays null and the
            // stored container is used.
            if (ServletFileUpload.isMultipartContent(request)) {
                MultipartFile certificate = new StandardMultipartHttpServletRequest(request)
                        .getFile(SberIdProperties.CONTAINER_PASSWORD.getName());
                keyStoreData = certificate != null && !certificate.isEmpty() ? certificate.getBytes() : null;
                // Size limit is inclusive: 10240 bytes passes, 10241 bytes is reported as a field
                // error.
                if (keyStoreData != null && keyStoreData.length > 10240) {
                    errorFields.put(
                            SberIdProperties.CONTAINER_PASSWORD.getName(),
                            MessageService.getMessage("sberid.manage.certificate.title")
                    );
                }
            }
            if (errorFields.length() != 0) {
                AjaxTools.sendValidationErrorResponse(response, errorFields);
                return StringUtils.EMPTY;
            }
            boolean enabled = "on".equals(request.getParameter(SberIdProperties.ENABLED.getName()));
            String sberIdClientId = request.getParameter(SberIdProperties.CLIENT_ID.getName());
            String sberIdSecretId = request.getParameter(SberIdProperties.CLIENT_SECRET.getName());
            // The parameter must name a SberIdEnvironment constant exactly; any other value makes
            // valueOf throw IllegalArgumentException, which this method does not catch.
            SberIdEnvironment environment = SberIdEnvironment.valueOf(request
                    .getParameter(SberIdProperties.ENVIRONMENT.getName()));
            // HTML entities are undone before storing, e.g. "&lt;" becomes "<".
            String scopes = HtmlUtils.htmlUnescape(request.getParameter(SberIdProperties.SCOPES.getName()));
            String keyStorePass = HtmlUtils.htmlUnescape(request.getParameter(
                    SberIdProperties.CONTAINER_PASSWORD.getName()));
            // The container check runs whether or not the module is enabled, so even switching it
            // off needs a usable container and matching password.
            byte[] selectedKeyStore = keyStoreData;
            if (selectedKeyStore == null) {
                selectedKeyStore = properties.get(SberIdProperties.CONTAINER_CERTIFICATE);
                if (selectedKeyStore == null) {
                    AjaxTools.sendError(400,
                            MessageService.getMessage("portal.config.sberid.certificate_not_set"), response);
                    return StringUtils.EMPTY;
                }
            }
            // A non-null message means the container failed the check and is returned with status
            // 400 before anything is saved.
            String alert = validateKeyStore(selectedKeyStore, keyStorePass);
            if (alert != null) {
                AjaxTools.sendError(400, alert, response);
                return StringUtils.EMPTY;
            }
            // Disabling saves only the flag; the other stored values stay as they were.
            properties.set(SberIdProperties.ENABLED, enabled);
            if (enabled) {
                properties.set(SberIdProperties.CLIENT_ID, sberIdClientId);
                properties.set(SberIdProperties.CLIENT_SECRET, sberIdSecretId);
                properties.set(SberIdProperties.ENVIRONMENT, environment);
                properties.set(SberIdProperties.SCOPES, scopes);
                properties.set(SberIdProperties.CONTAINER_PASSWORD, keyStorePass);
                // The stored certificate changes only when a new one was uploaded.
                if (keyStoreData != null) {
                    properties.set(SberIdProperties.CONTAINER_CERTIFICATE, keyStoreData);
                }
            }
            propertiesDao.setProperties(properties, null);
            userActionsLogger.logWithChangedValues(
                    PortalConstructorAction.SBER_ID_SETTINGS_EDIT,
                    existsValue.getValues(),
                    properties.getValues()
            );
            return null;
        } catch (IOException e) {
            // IOException is wrapped so callers only see CyberixException.
            throw new CyberixException(e);
        }
    }
}
