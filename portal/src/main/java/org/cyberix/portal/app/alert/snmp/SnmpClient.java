/*
 * SnmpClient is a pooled object that sends SNMP v2c messages to one configured destination.
 * setDestination must be called before initialize, which builds the target address, opens a UDP
 * transport and starts the Snmp session. sendV2 then turns a map of OIDs and values into one PDU
 * and sends it over that transport. destroy closes the session. validate reports false from the
 * moment initialize fails.
 */
package org.cyberix.portal.app.alert.snmp;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.core.property.values.AlertDestination;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.objectpool.AbstractPoolableObject;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * SNMP client class.
 */
public class SnmpClient extends AbstractPoolableObject
        implements ISnmpClient {

    private static final Logger logger = LogManager.getFormatterLogger(SnmpClient.class);

    private static final long serialVersionUID = 1L;

    private Address address;

    private TransportMapping<UdpAddress> transport;

    private Snmp snmp;

    private AlertDestination.Snmp destination;

    /**
     * Starts true and becomes false only when initialize throws, so validate stays true for a
     * client that was never initialized.
     */
    private boolean valid;

    public SnmpClient() {
        address = null;
        transport = null;

        valid = true;
    }

    @Override
    public void initialize() throws CyberixException {
        try {
            address = new UdpAddress(destination.getHost() + "/" + destination.getPort());
            transport = (TransportMapping)new DefaultUdpTransportMapping();
            snmp = new Snmp(transport);
            // listen starts the transport so that replies, such as INFORM acknowledgements, can be
            // received.
            snmp.listen();
        } catch (Exception e) {
            valid = false;
            logger.info("Could not initialize " + SnmpClient.class.getSimpleName(), e);
            throw new CyberixException("Could not initialize "
                    + SnmpClient.class.getSimpleName(), e);
        }
    }

    /**
     * Closes SNMP transport connection.
     */
    @Override
    public void destroy() {
        logger.info("Destroying " + SnmpClient.class.getSimpleName());
        // destroyed is inherited and set only after close succeeds. If close throws, a later call
        // tries again.
        if (!destroyed) {
            try {
                if (snmp != null) {
                    snmp.close();
                }
                destroyed = true;
            } catch (Exception e) {
                logger.info("Error destroying " + SnmpClient.class.getSimpleName(), e);
            }
        }
    }

    /**
     * Sends V2 SNMP trap.
     */
    @Override
    public void sendV2(Map<OID, Variable> oidValues) throws CyberixException {
        try {
            int pduType = destination.getPduType().getCode();
            CommunityTarget target = new CommunityTarget();
            target.setCommunity(new OctetString(destination.getCommunity()));
            target.setAddress(address);
            target.setVersion(SnmpConstants.version2c);
            // Only INFORM PDUs, which expect an acknowledgement, get retries and a timeout from
            // the destination. Other types keep the target defaults. The timeout is configured in
            // seconds, e.g. 5 becomes 5000 ms.
            if (pduType == PDU.INFORM) {
                target.setRetries(destination.getRetries());
                target.setTimeout(TimeUnit.SECONDS.toMillis(destination.getTimeout()));
            }

            PDU pdu = new PDU();
            pdu.setType(pduType);
            // One binding per map entry, in the map's iteration order. An empty map sends a PDU
            // with no bindings.
            for (OID oid: oidValues.keySet()) {
                pdu.add(new VariableBinding(oid, oidValues.get(oid)));
            }
            // Any failure, including use before initialize when snmp is null, is logged and
            // rethrown as CyberixException.
            snmp.send(pdu, target, transport);
        } catch (Exception e) {
            logger.info("Could not send trap", e);
            throw new CyberixException("Could not send trap", e);
        }
    }

    @Override
    public boolean validate() {
        return valid;
    }

    /**
     * @return the Destination
     */
    public AlertDestination.Snmp getDestination() {
        return destination;
    }

    /**
     * @param destination - the Destination.
     */
    public void setDestination(AlertDestination.Snmp destination) {
        this.destination = destination;
    }

}
