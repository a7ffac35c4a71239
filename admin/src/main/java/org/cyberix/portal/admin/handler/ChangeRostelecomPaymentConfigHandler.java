/*
 * Saves the Rostelecom payment settings submitted from the admin form and applies them to the
 * running module. handle checks access and calls persistProperties. That method validates the M2M
 * URL prefix, the source system id and any uploaded key container, then checks the container
 * against the submitted password. If no container was uploaded, it checks the stored one instead.
 * It then writes the settings and logs old versus new values. persistProperties returns null only
 * when the save went through; each rejection writes its own error response and returns an empty
 * string, so handle refreshes the cache, reconfigures the module and reports success only on null.
 */
package org.cyberix.portal.admin.handler;

import java.io.IOException;
import java.security.Provider;
import java.security.Security;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.cyberix.portal.admin.log.PortalConstructorAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.admin.tools.AjaxTools;
import org.cyberix.portal.commons.rpc.PortalCache;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.RostelecomPaymentProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.exception.CyberixException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;
import org.springframework.web.util.HtmlUtils;

/**
 * Обработчик, сохранения настроек платежной системы "Ростелеком"
 */
@AsyncHandler(action = "change_rtk_payment_settings")
public class ChangeRostelecomPaymentConfigHandler extends ChangePropertiesHandler {
    /**
     * Сервис для работы с порталом
     */
    private final PortalService portalService;
    /**
     * Регулярка для проверки {@link RostelecomPaymentProperties#ROSTELECOM_SRC_SYSTEM_ID} на пустую строку/пробел
     */
    private static final Pattern PATTERN_SRC_SYSTEM_ID = Pattern.compile("^[а-яА-ЯёЁa-zA-Z0-9]+$");
    /**
     * Префикс, с которого должен начинаться {@link RostelecomPaymentProperties#ROSTELECOM_BASE_M2M_URL}
     */
    private static final String HTTPS = "https://";

    /**
     * Создаёт ChangeRostelecomPaymentConfigHandler
     * @param propertiesDao        Дао работы с настройками
     * @param portalService        Сервис для работы с порталом
     * @param userActionsLogger    Логировщик действий пользователя
     */
    @Autowired
    public ChangeRostelecomPaymentConfigHandler(final PortalDatabase propertiesDao,
                                                final PortalService portalService,
                                                final UserActionsLogger userActionsLogger) {
        super(propertiesDao, userActionsLogger);
        // "BC" is the name the BouncyCastle provider registers under. If it is absent a new one is
        // added. If it is present it is removed and added again, and because addProvider appends,
        // it ends up last in the JVM-wide provider list. This runs each time an instance is
        // created and affects the whole process.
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
    public Void handle(final ServletRequestAttributes request) throws CyberixException {
        // Access is checked before the request is read, so a refused caller changes nothing.
        checkAccess();
        try {
            String alert = persistProperties(request);
            if (alert == null) {
                // Runs only after a successful save. The cache is dropped first, then the module
                // is reconfigured. When persistProperties returned an empty string, the error
                // response is already written, so nothing more is sent.
                portalService.invalidateCache(PortalCache.PROPERTIES);
                portalService.reconfigureModule(Module.ROSTELECOM_PAYMENT);
                AjaxTools.sendSuccess(request.getResponse());
            }
            return null;
        } catch (IOException e) {
            // IOException from either the save or the success response is wrapped so callers only
            // see CyberixException.
            throw new CyberixException(e);
        }
    }

    @Override
    protected String persistProperties(final ServletRequestAttributes data)
            throws CyberixException, IOException {
        HttpServletRequest request = data.getRequest();
        HttpServletResponse response = data.getResponse();
        String userUrl = request.getParameter(RostelecomPaymentProperties.ROSTELECOM_USER_URL.getName());
        String m2mUrl = request.getParameter(RostelecomPaymentProperties.ROSTELECOM_BASE_M2M_URL.getName());
        JSONObject errorFields = new JSONObject();
        if (!m2mUrl.startsWith(HTTPS)) {
            errorFields.put(RostelecomPaymentProperties.ROSTELECOM_BASE_M2M_URL.getName(),
                    MessageService.getMessage("paymentManageRtk.rostelecom.base.m2m.url.title"));
        }
        String srcSystemId = request.getParameter(RostelecomPaymentProperties.ROSTELECOM_SRC_SYSTEM_ID.getName());
        // The pattern needs one or more Cyrillic or Latin letters or digits and nothing else. For
        // example "" or " " or "abc-1" fail, while "Portal01" passes.
        if (!PATTERN_SRC_SYSTEM_ID.matcher(srcSystemId).matches()) {
            errorFields.put(RostelecomPaymentProperties.ROSTELECOM_SRC_SYSTEM_ID.getName(),
                    MessageService.getMessage("paymentManageRtk.rostelecom.src.system.id.title"));
        }
        try {
            byte[] keyStoreData = null;
            // Only a multipart request can carry the certificate file; a plain form post leaves
            // keyStoreData null, which is treated as "keep the stored container".
            if (ServletFileUpload.isMultipartContent(request)) {
                MultipartFile certificate = new StandardMultipartHttpServletRequest(request).
                        getFile(RostelecomPaymentProperties.ROSTELECOM_CONTAINER_CERTIFICATE.getName());
                // A missing part and an empty file are both treated as no upload.
                keyStoreData = certificate != null && !certificate.isEmpty() ? certificate.getBytes() : null;
                // The limit is 10240 bytes inclusive: a 10240-byte file passes, a 10241-byte file
                // is flagged.
                if (keyStoreData != null && keyStoreData.length > 10240) {
                    errorFields.put(RostelecomPaymentProperties.ROSTELECOM_CONTAINER_CERTIFICATE.getName(),
                            MessageService.getMessage("paymentManageRtk.rostelecom.container.certificate.title"));
                }
            }
            // All field checks run before this point, so one validation response lists every bad
            // field at once.
            if (errorFields.length() != 0) {
                AjaxTools.sendValidationErrorResponse(response, errorFields);
                return StringUtils.EMPTY;
            }
            // toInt returns 0 for a missing or non-numeric value, so "abc" is stored as 0 rather
            // than rejected.
            Integer maxM2mConnection = NumberUtils.toInt(request.getParameter(
                    RostelecomPaymentProperties.ROSTELECOM_MAX_M2M_CONNECTION.getName()));
            Integer connectionTimeout = NumberUtils.toInt(request.getParameter(
                    RostelecomPaymentProperties.ROSTELECOM_CONNECTION_TIMEOUT.getName()));
            // Undoes HTML escaping, e.g. "a&amp;b" becomes "a&b".
            String containerPass = HtmlUtils.htmlUnescape(request.getParameter(
                    RostelecomPaymentProperties.ROSTELECOM_CONTAINER_PASSWORD.getName()));
            Values.Mutable newProperties = propertiesDao.getProperties(Module.ROSTELECOM_PAYMENT).toMutable();
            // The copy is taken before any change so the action log can compare old and new
            // values.
            Values existsProperties = newProperties.copy();
            byte[] selectedKeyStore = keyStoreData;
            // Without an upload, the stored container is checked instead, so the password is
            // always tested against the container that will be in effect. If none is stored
            // either, the request fails with 400.
            if (selectedKeyStore == null) {
                selectedKeyStore = newProperties.get(RostelecomPaymentProperties.ROSTELECOM_CONTAINER_CERTIFICATE);
                if (selectedKeyStore == null) {
                    AjaxTools.sendError(400,
                            MessageService.getMessage("payment.manage.rtk.certificate_not_set"),
                            response
                    );
                    return StringUtils.EMPTY;
                }
            }

            // validateKeyStore comes from the parent; a non-null result is the message sent back
            // with status 400, and nothing is saved.
            String alert = validateKeyStore(selectedKeyStore, containerPass);
            if (alert != null) {
                AjaxTools.sendError(400, alert, response);
                return StringUtils.EMPTY;
            }
            newProperties.set(RostelecomPaymentProperties.ROSTELECOM_USER_URL, userUrl);
            newProperties.set(RostelecomPaymentProperties.ROSTELECOM_BASE_M2M_URL, m2mUrl);
            newProperties.set(RostelecomPaymentProperties.ROSTELECOM_MAX_M2M_CONNECTION, maxM2mConnection);
            newProperties.set(RostelecomPaymentProperties.ROSTELECOM_CONNECTION_TIMEOUT, connectionTimeout);
            newProperties.set(RostelecomPaymentProperties.ROSTELECOM_SRC_SYSTEM_ID, srcSystemId);
            // The stored certificate is replaced only by a new upload, while the password is
            // always overwritten with the submitted value.
            if (keyStoreData != null) {
                newProperties.set(RostelecomPaymentProperties.ROSTELECOM_CONTAINER_CERTIFICATE, keyStoreData);
            }
            newProperties.set(RostelecomPaymentProperties.ROSTELECOM_CONTAINER_PASSWORD, containerPass);
            propertiesDao.setProperties(newProperties, null);
            // Logging happens after the save, so a failed write is never recorded as an edit.
            userActionsLogger.logWithChangedValues(
                    PortalConstructorAction.PAYMENT_SETTINGS_EDIT,
                    existsProperties.getValues(),
                    newProperties.getValues()
            );
            return null;
        } catch (IOException e) {
            throw new CyberixException(e);
        }
    }
}
