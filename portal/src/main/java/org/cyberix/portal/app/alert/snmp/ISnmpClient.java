package org.cyberix.portal.app.alert.snmp;

import java.util.Map;

import org.cyberix.portal.exception.CyberixException;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * Sends a set of OID/value bindings as one SNMP v2 message.
 */
public interface ISnmpClient {

    /**
     * Sends SNMP V2 request.
     * @param oidValues - Map of OID's to send.
     * @throws CyberixException - if some error occurs.
     */
    void sendV2(Map<OID, Variable> oidValues) throws CyberixException;

}
