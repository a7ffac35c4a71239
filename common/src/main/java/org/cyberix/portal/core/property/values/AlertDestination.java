/*
 * Models an alert destination as one of three final nested subclasses (email, SMS, SNMP), each
 * supplying its type and its own fields as JSON. toJson joins those fields with a "type" tag, and
 * fromJson reads the tag back and switches on it to build the matching subclass, so the field
 * names written and read must stay in step. PduType maps the SNMP choice onto snmp4j PDU codes.
 */
package org.cyberix.portal.core.property.values;

import java.util.Locale;

import org.json.JSONObject;
import org.snmp4j.PDU;

/**
 * Адресат оповещений. Stored in the alert module as a JSON object whose "type" is the lower-case
 * {@link AlertDestType} name, with the fields of that type.
 */
public abstract class AlertDestination {

    /**
     * The same key is written by toJson and read by fromJson, so subclass fields must not use it.
     */
    private static final String TYPE = "type";

    public abstract AlertDestType getType();

    /** JSON form with the "type" field. */
    public JSONObject toJson() {
        // The type is put after the subclass fields, so it overwrites any "type" they hold. For
        // example, an Sms yields {"phone": ..., "type": "sms"}.
        return fieldsToJson().put(TYPE, getType().name().toLowerCase(Locale.ROOT));
    }

    protected abstract JSONObject fieldsToJson();

    /**
     * Destination from its JSON form. A missing or unknown type, or a missing field, raises an
     * exception.
     */
    public static AlertDestination fromJson(JSONObject json) {
        // Upper-casing makes the tag case-insensitive ("sms" and "SMS" both work). A missing tag
        // or field makes getString throw JSONException; an unknown tag makes valueOf throw
        // IllegalArgumentException.
        final AlertDestType type = AlertDestType.valueOf(json.getString(TYPE).toUpperCase(Locale.ROOT));
        switch (type) {
            case EMAIL:
                return new Email(json.getString("address"));
            case SMS:
                return new Sms(json.getString("phone"));
            case SNMP:
                // retries and timeout may be absent and then read as 0 and 5. pduType is matched
                // case-insensitively like the type tag.
                return new Snmp(json.getString("host"), json.getInt("port"), json.getString("community"),
                        PduType.valueOf(json.getString("pduType").toUpperCase(Locale.ROOT)),
                        json.optInt("retries", 0), json.optInt("timeout", 5));
            // The compiler needs this branch to prove every path returns; it is only reached if
            // AlertDestType gains a constant with no case here.
            default:
                throw new IllegalArgumentException("Unknown alert destination type: " + type);
        }
    }

    @Override
    public String toString() {
        // Logs therefore show the same JSON form that is stored.
        return toJson().toString();
    }

    /** Адрес электронной почты. */
    public static final class Email extends AlertDestination {
        private final String address;

        public Email(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        @Override
        public AlertDestType getType() {
            return AlertDestType.EMAIL;
        }

        @Override
        protected JSONObject fieldsToJson() {
            return new JSONObject().put("address", address);
        }
    }

    /** Номер телефона для SMS. */
    public static final class Sms extends AlertDestination {
        private final String phone;

        public Sms(String phone) {
            this.phone = phone;
        }

        public String getPhone() {
            return phone;
        }

        @Override
        public AlertDestType getType() {
            return AlertDestType.SMS;
        }

        @Override
        protected JSONObject fieldsToJson() {
            return new JSONObject().put("phone", phone);
        }
    }

    /** Получатель SNMP-трапов. Retries and timeout (seconds) apply to INFORM only. */
    public static final class Snmp extends AlertDestination {
        private final String host;
        private final int port;
        private final String community;
        private final PduType pduType;
        private final int retries;
        private final int timeout;

        public Snmp(String host, int port, String community, PduType pduType, int retries, int timeout) {
            this.host = host;
            this.port = port;
            this.community = community;
            this.pduType = pduType;
            this.retries = retries;
            this.timeout = timeout;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public String getCommunity() {
            return community;
        }

        public PduType getPduType() {
            return pduType;
        }

        public int getRetries() {
            return retries;
        }

        public int getTimeout() {
            return timeout;
        }

        @Override
        public AlertDestType getType() {
            return AlertDestType.SNMP;
        }

        @Override
        protected JSONObject fieldsToJson() {
            // These keys must match what fromJson reads; the PDU type is written in lower case,
            // which fromJson upper-cases again.
            return new JSONObject()
                    .put("host", host)
                    .put("port", port)
                    .put("community", community)
                    .put("pduType", pduType.name().toLowerCase(Locale.ROOT))
                    .put("retries", retries)
                    .put("timeout", timeout);
        }
    }

    /** Вид SNMP-сообщения. */
    public enum PduType {
        /**
         * Each constant carries the matching snmp4j PDU type constant, which getCode hands to the
         * sender.
         */
        TRAP(PDU.TRAP),
        INFORM(PDU.INFORM);

        private final int code;

        PduType(int code) {
            this.code = code;
        }

        /** snmp4j PDU type. */
        public int getCode() {
            return code;
        }
    }
}
