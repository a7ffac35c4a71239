package org.cyberix.portal.service;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.portal.object.papaya.MobileIDRegistrationDevice;
import org.cyberix.softwlc.papaya.client.model.SmsCodeCheckResponse;

public interface PapayaService {

    SmsCodeCheckResponse checkSmsStatus(String phone, String code);

    boolean postMobileIdAuthentication(MobileIDRegistrationDevice device);

    boolean postMobileIdAuthenticationByMac(String mac);

    boolean isServiceEnabled();

    boolean authenticate(String phone);

    boolean authenticateByMac(String mac);

    void authenticationFail(AuthenticationStatus status, String errorMsg);

    void requireSmsCodeFromUser(String mac);

    AuthenticationStatus getAuthenticationStatusByMac(String mac);

    /**
     * Each constant carries the lowercase status string used for lookups.
     */
    enum AuthenticationStatus {

        /**
         * The flag when an authentication request was sent to Papaya,
         * the result of which is still pending, and the status is about to change.
         */
        AUTHENTICATION_REQUEST_SENT("authentication_request_sent"),

        OTP_STARTED("otp_started"),

        /**
         * Client authenticated.
         */
        AUTHENTICATED("authenticated"),

        /**
         * Client not authenticated.
         */
        UNAUTHENTICATED("unauthenticated"),

        /**
         * One of the steps for authentication caused a service call that was not successful due to client / carrier reasons.
         */
        UNSUPPORTED_OPERATOR("unsupported_operator"),

        /**
         * One of the passed steps of authentication was considered unsuccessful.
         */
        FAILED("failed");

        private final String status;

        AuthenticationStatus(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }


        /**
         * Filled once in the static block, after all constants exist. Keys are the status strings,
         * not the enum names.
         */
        private static final Map<String, AuthenticationStatus> STATUS_HASH_MAP = new HashMap<>();

        static {
            for (AuthenticationStatus authenticationStatus : values()) {
                STATUS_HASH_MAP.put(authenticationStatus.status, authenticationStatus);
            }
        }

        /**
         * Looks up by status string: "failed" gives FAILED, while "FAILED", unknown strings and
         * null give null.
         */
        public static AuthenticationStatus getByName(String name) {
            return STATUS_HASH_MAP.get(name);
        }

    }

}
