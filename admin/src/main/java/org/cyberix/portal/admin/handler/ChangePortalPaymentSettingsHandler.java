/*
 * Saves which payment gateway a portal uses, together with that gateway's settings, from an admin
 * form. handle maps the "gateway-select" parameter to a PaymentGateway and answers 400 for an
 * unknown name. Otherwise it dispatches to one branch that validates its fields, writes the
 * PAYMENT_GATEWAY module properties, logs old and new values, invalidates the properties cache and
 * sends the response itself. Each branch loads the stored module values first and changes only its
 * own keys, so settings for other gateways stay stored.
 */
package org.cyberix.portal.admin.handler;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.cyberix.portal.admin.log.PortalAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.admin.tools.AjaxTools;
import org.cyberix.portal.commons.rpc.PortalCache;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.PaymentGatewayProperties;
import org.cyberix.portal.core.property.values.PaymentGateway;
import org.cyberix.portal.core.property.values.SberbankEnvironment;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.MessageException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Обработчик на сохранение настроек платёжного шлюза.
 */
@AsyncHandler(action = "change_portal_payment_settings")
public class ChangePortalPaymentSettingsHandler extends AbstractConstructorHandler {

    private final PropertiesDao propertiesDao;
    private final PortalService portalService;
    private final UserActionsLogger userActionsLogger;

    /**
     * Конструктор.
     *
     * @param database        {@link PortalDatabase}
     * @param portalService   {@link PortalService}
     * @param userActionsLogger    {@link UserActionsLogger}
     */
    @Autowired
    public ChangePortalPaymentSettingsHandler(
            final PortalDatabase database,
            final PortalService portalService,
            final UserActionsLogger userActionsLogger) {
        super(database);
        this.propertiesDao = database.getProperties();
        this.portalService = portalService;
        this.userActionsLogger = userActionsLogger;
    }


    @Override
    public Void handle(final ServletRequestAttributes requestAttributes) throws Exception {
        HttpServletRequest request = requestAttributes.getRequest();

        String selectedGateway = request.getParameter("gateway-select");
        Optional<PaymentGateway> gatewayOptional = PaymentGateway.findByName(selectedGateway);

        // An unrecognised gateway name produces a 400 "Unknown gateway" response, and no property
        // is read or written.
        if(!gatewayOptional.isPresent()){
            HttpServletResponse response = requestAttributes.getResponse();
            Objects.requireNonNull(response);
            AjaxTools.sendError(400, "Unknown gateway", response);
            return null;
        }

        PaymentGateway paymentGateway = gatewayOptional.get();

        // Every branch writes its own response, so handle returns null without touching the
        // response again; any gateway other than SBERBANK or ROSTELECOM falls to disableGateway.
        switch (paymentGateway) {
            case SBERBANK:
                editSberbankSettings(requestAttributes);
                break;
            case ROSTELECOM:
                editRtkSettings(requestAttributes);
                break;
            default:
                disableGateway(requestAttributes);
        }

        return null;
    }

    private void editSberbankSettings(ServletRequestAttributes requestAttributes)
            throws MessageException, IOException {
        HttpServletRequest request = requestAttributes.getRequest();

        // defaultString turns a missing parameter into an empty string, so the length checks below
        // report it instead of throwing.
        String username = StringUtils.defaultString(
                request.getParameter(PaymentGatewayProperties.SBERBANK_USERNAME.getName())
        );
        String password = StringUtils.defaultString(
                request.getParameter(PaymentGatewayProperties.SBERBANK_PASSWORD.getName())
        );
        // Enum.valueOf throws for a missing or unknown environment name, and this failure is not
        // reported through errorFields.
        SberbankEnvironment environment = SberbankEnvironment.valueOf(
                request.getParameter(PaymentGatewayProperties.SBERBANK_ENVIRONMENT.getName())
        );

        JSONObject errorFields = new JSONObject();
        // The username and password must each be 1 to 50 characters; for example, an empty
        // password and a 51-character username give two entries, both sent in one validation
        // response.
        if (username.isEmpty() || username.length() > 50) {
            errorFields.put(
                    PaymentGatewayProperties.SBERBANK_USERNAME.getName(),
                    MessageService.getMessage("vppaymentsmanage.sberbank.field_length")
            );
        }
        if (password.isEmpty() || password.length() > 50) {
            errorFields.put(
                    PaymentGatewayProperties.SBERBANK_PASSWORD.getName(),
                    MessageService.getMessage("vppaymentsmanage.sberbank.field_length")
            );
        }

        // Any validation error ends the request here, before properties are loaded or saved.
        if (errorFields.length() != 0) {
            AjaxTools.sendValidationErrorResponse(requestAttributes.getResponse(), errorFields);
            return;
        }

        Portal portal = getPortal(request);
        int portalId = portal.getId();

        // Starting from the stored values keeps every key this branch does not set, and the copy
        // is the "before" side of the log entry.
        Values.Mutable values = propertiesDao.getProperties(Module.PAYMENT_GATEWAY, portalId)
                .toMutable();
        Values oldValues = values.copy();

        values.set(PaymentGatewayProperties.GATEWAY, PaymentGateway.SBERBANK);
        values.set(PaymentGatewayProperties.SBERBANK_ENVIRONMENT, environment);
        values.set(PaymentGatewayProperties.SBERBANK_USERNAME, username);
        values.set(PaymentGatewayProperties.SBERBANK_PASSWORD, password);
        propertiesDao.setProperties(values, portalId);
        userActionsLogger.logWithChangedValues(PortalAction.PAYMENT_SETTINGS_EDIT, oldValues.getValues(), values.getValues());
        // Only the properties cache is invalidated, and only after the save, so later readers get
        // the new gateway settings.
        portalService.invalidateCache(PortalCache.PROPERTIES);

        AjaxTools.sendSuccess(requestAttributes.getResponse());
    }

    private void editRtkSettings(ServletRequestAttributes requestAttributes)
            throws MessageException, IOException {
        HttpServletRequest request = requestAttributes.getRequest();

        String svcTypeId = StringUtils.defaultString(
                request.getParameter(PaymentGatewayProperties.ROSTELECOM_SVC_TYPE_ID.getName())
        );
        String svcNum = StringUtils.defaultString(
                request.getParameter(PaymentGatewayProperties.ROSTELECOM_SVC_NUM.getName())
        );

        String getStatusTimeout = StringUtils.defaultString(
                request.getParameter(PaymentGatewayProperties.ROSTELECOM_GET_STATUS_TIMEOUT.getName())
        );

        JSONObject errorFields = new JSONObject();

        // NumberUtils.toInt yields 0 for an empty or non-numeric value, so "", "abc" and "5" all
        // fail while "6" passes.
        if (NumberUtils.toInt(getStatusTimeout, 0) <= 5) {
            errorFields.put(
                    PaymentGatewayProperties.ROSTELECOM_GET_STATUS_TIMEOUT.getName(),
                    MessageService.getMessage("field.non.empty.and.more.than", "5")
            );
        }

        if (svcTypeId.isEmpty()) {
            errorFields.put(
                    PaymentGatewayProperties.ROSTELECOM_SVC_TYPE_ID.getName(),
                    MessageService.getMessage("field.non.empty")
            );
        }

        if (svcNum.isEmpty()) {
            errorFields.put(
                    PaymentGatewayProperties.ROSTELECOM_SVC_NUM.getName(),
                    MessageService.getMessage("field.non.empty")
            );
        }

        // All three Rostelecom checks run before this point, so one response lists every failing
        // field, and nothing is saved if any failed.
        if (errorFields.length() != 0) {
            AjaxTools.sendValidationErrorResponse(requestAttributes.getResponse(), errorFields);
            return;
        }

        Portal portal = getPortal(request);
        int portalId = portal.getId();

        Values.Mutable values = propertiesDao.getProperties(Module.PAYMENT_GATEWAY, portalId)
            .toMutable();
        Values oldValues = values.copy();

        // Only the gateway selector and the Rostelecom keys change here, so stored Sberbank
        // credentials remain.
        values.set(PaymentGatewayProperties.GATEWAY, PaymentGateway.ROSTELECOM);

        values.set(PaymentGatewayProperties.ROSTELECOM_SVC_NUM, svcNum);
        values.set(PaymentGatewayProperties.ROSTELECOM_SVC_TYPE_ID, svcTypeId);
        // This line is reached only when the timeout parsed as an int above 5, so Integer.valueOf
        // gets the same number and cannot throw here.
        values.set(PaymentGatewayProperties.ROSTELECOM_GET_STATUS_TIMEOUT, Integer.valueOf(getStatusTimeout));

        propertiesDao.setProperties(values, portalId);
        userActionsLogger.logWithChangedValues(PortalAction.PAYMENT_SETTINGS_EDIT, oldValues.getValues(), values.getValues());
        portalService.invalidateCache(PortalCache.PROPERTIES);

        AjaxTools.sendSuccess(requestAttributes.getResponse());
    }

    /**
     * Only the selector is set to UNSELECTED, with no validation, and credentials and options
     * stored earlier for any gateway are kept.
     */
    private void disableGateway(ServletRequestAttributes requestAttributes)
        throws MessageException, IOException {
        HttpServletRequest request = requestAttributes.getRequest();

        Portal portal = getPortal(request);
        int portalId = portal.getId();

        Values.Mutable paymentGatewayValues = propertiesDao.getProperties(Module.PAYMENT_GATEWAY, portalId)
                .toMutable();
        Values oldPaymentValues = paymentGatewayValues.copy();
        paymentGatewayValues.set(PaymentGatewayProperties.GATEWAY, PaymentGateway.UNSELECTED);
        propertiesDao.setProperties(paymentGatewayValues, portalId);
        userActionsLogger.logWithChangedValues(PortalAction.PAYMENT_SETTINGS_EDIT, oldPaymentValues.getValues(), paymentGatewayValues.getValues());
        portalService.invalidateCache(PortalCache.PROPERTIES);

        AjaxTools.sendSuccess(requestAttributes.getResponse());
    }
}
