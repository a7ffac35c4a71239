/*
 * Calls the RADIUS NBI SOAP client for domain timezone and SSID lookups. Each call borrows a
 * client from an NbiPool passed in by the caller and returns it in a finally block. Transport
 * failures are wrapped in NbiExecutionException and non-success response codes in
 * NbiResponseException. Each of these goes through a notifyAndThrow overload, which logs it, sends
 * an alert message and an SNMP notification, and then rethrows. The two SSID lookups treat one
 * extra not-found code as a normal result and hand it back to the caller.
 */
package org.cyberix.portal.service;

import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.EPCons;
import org.cyberix.portal.app.alert.AlertMessageService;
import org.cyberix.portal.app.alert.AlertSnmpService;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.NbiExecutionException;
import org.cyberix.portal.exception.NbiResponseException;
import org.cyberix.portal.objectpool.nbi.NbiPool;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.radius.nbi.object.response.ssidlink.xsd.NbiVendorSsidLinkParamsResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiCodeResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiCodeSsidResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class NbiService {

    private static final Logger logger = LogManager.getFormatterLogger(NbiService.class);

    private final AlertSnmpService snmpService;
    private final AlertMessageService messageService;

    public NbiService(@Lazy AlertSnmpService snmpService,
                      @Lazy AlertMessageService messageService) {

        this.snmpService = snmpService;
        this.messageService = messageService;
    }

    /**
     * Always ends by rethrowing the same exception, so control never continues past a call to it
     * in the caller.
     */
    private void notifyAndThrow(NbiExecutionException e) throws NbiExecutionException {
        logger.error(e.getMessage());
        messageService.sendMessages(
                "Cyberix portal. NBI error",
                e.getMessage()
        );
        String message = String.format("NBI error. Reason: '%s'", e.getMessage());
        snmpService.sendNotificationNBI(
                message,
                EPCons.LOG_SEVERITY_ERROR, 999
        );
        throw e;
    }

    /**
     * The format fills in the command name and numeric code, then appends a literal '%s' that is
     * not filled here; the detail is passed as a separate argument to sendMessages. The SNMP
     * notice gets command, detail and code as separate values.
     */
    private void notifyAndThrow(NbiResponseException e) throws NbiResponseException {
        logger.error(e.getMessage());
        String message = String.format(
                "Error from NBI SOAP/XML. Command '%s', error code %d",
                e.getCommandName(),
                e.getNbiResponseCode()
        ) + ", detail '%s'";
        messageService.sendMessages(
                "Cyberix portal. NBI error",
                message,
                e.getDetail()
        );

        snmpService.sendNotificationNBI(
                e.getCommandName(),
                e.getDetail(),
                e.getNbiResponseCode(),
                EPCons.LOG_SEVERITY_ERROR
        );
        throw e;
    }

    /**
     * The finally block returns the client to the pool on every path, including when
     * notifyAndThrow rethrows.
     */
    public String retrieveDomainTimezone(NbiPool pool, String domain) throws CyberixException {
        RadiusNbiClient client = borrowRadiusNbiClient(pool);

        try {
            NbiCodeResponse nbiCodeResponse =
                    client.getPort().retrieveDomainTimezone(domain);

            if (nbiCodeResponse.getCode().intValue() != EPCons.NBI_CODE_SUCCESS) {
                notifyAndThrow(new NbiResponseException(nbiCodeResponse, "retrieveDomainTimezone"));
            }

            return nbiCodeResponse.getResponse();
        } catch (RuntimeException e) {
            notifyAndThrow(new NbiExecutionException("retrieveDomainTimezone", e));
            // Never reached, because notifyAndThrow always throws; it only satisfies the
            // compiler's return requirement.
            return null;
        } finally {
            pool.returnObject(client);
        }
    }

    public NbiCodeSsidResponse retrieveSSID(
            NbiPool pool,
            String ssidName, String domain) throws CyberixException {
        RadiusNbiClient client = borrowRadiusNbiClient(pool);
        NbiCodeSsidResponse nbiCodeSsidResponse = null;

        // Only the remote call sits inside try, so the response code check below runs after the
        // client is already back in the pool.
        try {
            nbiCodeSsidResponse = client.getPort().retrieveSSID(ssidName, domain);
        } catch (Exception e) {
            notifyAndThrow(new NbiExecutionException("retrieveSSID", e));
        } finally {
            pool.returnObject(client);
        }

        // 16 means the SSID was not found and is not treated as an error
        if (nbiCodeSsidResponse.getCode().intValue() != EPCons.NBI_CODE_SUCCESS &&
                nbiCodeSsidResponse.getCode().intValue() != EPCons.NBI_CODE_NO_SUCH_SSID) {

            notifyAndThrow(new NbiResponseException(nbiCodeSsidResponse, "retrieveSSID"));
        }
        return nbiCodeSsidResponse;
    }

    /**
     * Any exception from the pool is wrapped in CyberixException. The locale is set to English on
     * every borrow because a pooled client can be reused across calls. Each caller must hand the
     * client back with pool.returnObject.
     */
    private RadiusNbiClient borrowRadiusNbiClient(NbiPool pool) throws CyberixException {
        RadiusNbiClient client;

        try {
            client = pool.borrowObject();
        } catch (Exception e) {
            throw new CyberixException(e);
        }

        client.setLocale(Locale.ENGLISH);
        return client;
    }

    public NbiVendorSsidLinkParamsResponse retrieveSSIDParametersByExternalUUID(
            NbiPool pool, String uuid) throws CyberixException {

        RadiusNbiClient client = borrowRadiusNbiClient(pool);
        // Stays null only if the call threw, and in that case notifyAndThrow has already rethrown,
        // so the code check below always has a response.
        NbiVendorSsidLinkParamsResponse nbiVendorSsidLinkParamsResponse = null;

        try {
            nbiVendorSsidLinkParamsResponse = client.getPort().retrieveSSIDParametersByExternalUUID(uuid);
        } catch (Exception e) {
            notifyAndThrow(new NbiExecutionException("RetrieveSSIDParametersByExternalUUID", e));
        } finally {
            pool.returnObject(client);
        }

        // 546 means the SSID link was not found and is not treated as an error
        if (nbiVendorSsidLinkParamsResponse.getCode().intValue() != EPCons.NBI_CODE_SUCCESS &&
                nbiVendorSsidLinkParamsResponse.getCode().intValue() != EPCons.VENDOR_SSID_LINK_NOT_EXISTS) {

            notifyAndThrow(
                    new NbiResponseException(
                            nbiVendorSsidLinkParamsResponse,
                            "RetrieveSSIDParametersByExternalUUID")
            );
        }

        return nbiVendorSsidLinkParamsResponse;
    }
}
