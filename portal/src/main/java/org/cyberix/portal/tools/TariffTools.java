/*
 * Static helpers for tariffs: one copies a MercuryTariff's fields and attribute groups into a
 * RadiusTariff, and the other reports a portal that has no linked tariffs by raising alerts and
 * then failing. The class cannot be instantiated.
 */
package org.cyberix.portal.tools;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.alert.AlertMessageService;
import org.cyberix.portal.app.alert.AlertSnmpService;
import org.cyberix.portal.app.alert.PaymentMessage;
import org.cyberix.portal.exception.EncodedException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.object.MercuryAttribute;
import org.cyberix.portal.object.MercuryTariff;
import org.cyberix.portal.object.RadiusTariff;

/**
 * Provide some basic functionality for working with tariffs
 */
public final class TariffTools {

    private static final Logger logger = LogManager.getFormatterLogger(TariffTools.class);

    /**
     * Method build {@link RadiusTariff} with parameter from {@link MercuryTariff}
     * @param tariff Basic tariff ({@link RadiusTariff})
     * @param mercuryTariff Tariff with data from REST request
     */
    public static void fillTariffWithParams(
        RadiusTariff tariff,
        MercuryTariff mercuryTariff
    ) {
        // Mutates the given tariff in place and returns nothing. Scalar fields are overwritten,
        // while parameters are only added, so any parameters already on the tariff remain.
        tariff.setName(mercuryTariff.getName());
        tariff.setDescr(mercuryTariff.getDescr());
        tariff.setDomain(mercuryTariff.getDomain());
        tariff.setCreateDate(mercuryTariff.getCreated());
        tariff.setDeactivated(mercuryTariff.isDeactivated());
        tariff.setType(mercuryTariff.getType());
        // Each of the five attribute groups maps to the matching ParamType: check, reply,
        // groupcheck, groupreply and portal. Attributes are added one by one in source order, and
        // how a repeated name is handled is up to RadiusTariff.addParam.
        for (MercuryAttribute attr : mercuryTariff.getCheckAttrs())
            tariff.addParam(RadiusTariff.ParamType.check, attr.getName(), attr.getValue());
        for (MercuryAttribute attr : mercuryTariff.getReplyAttrs())
            tariff.addParam(RadiusTariff.ParamType.reply, attr.getName(), attr.getValue());
        for (MercuryAttribute attr : mercuryTariff.getGroupCheckAttrs())
            tariff.addParam(RadiusTariff.ParamType.groupcheck, attr.getName(), attr.getValue());
        for (MercuryAttribute attr : mercuryTariff.getGroupReplyAttrs())
            tariff.addParam(RadiusTariff.ParamType.groupreply, attr.getName(), attr.getValue());
        for (MercuryAttribute attr : mercuryTariff.getPortalAttrs())
            tariff.addParam(RadiusTariff.ParamType.portal, attr.getName(), attr.getValue());
    }

    /**
     * Sends SNMP and message alerts about a portal without linked tariffs,
     * then throws {@link EncodedException} with {@link ErrorCode#NO_AVAILABLE_TARIFFS}
     * @param portalName Current portal name info
     */
    public static void notifyOnEmptyTariffs(
        String portalName,
        AlertSnmpService snmpTools,
        AlertMessageService messagesTools
    ) {
        // The steps run in a fixed order: SNMP notification, then message, then log, then the
        // exception. If an alert call throws, the later steps are skipped.
        snmpTools.sendPaymentsNotification(
            3,
            PaymentMessage.TARIFFS_ARE_NOT_AVAILABLE
        );

        var message = "Portal has no tariffs linked. Change on the Tariffs page.";
        messagesTools.sendMessages(
            "Cyberix portal. Error",
            message
        );

        // The logged text repeats the message already sent, prefixed with the portal name.
        logger.error("Invalid configuration of portal %s: %s", portalName, message);
        // Always thrown, so this method never returns normally and callers can treat the call as
        // the end of their flow.
        throw new EncodedException(ErrorCode.NO_AVAILABLE_TARIFFS);
    }

    private TariffTools() {
        // Throwing stops instantiation even through reflection, keeping the class a static holder.
        throw new UnsupportedOperationException();
    }
}
