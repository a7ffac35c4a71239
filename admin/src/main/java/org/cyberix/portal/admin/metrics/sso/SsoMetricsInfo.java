/*
 * Names and describes each SSO meter. The constant's name() is used as the Micrometer meter name
 * exactly as written, and the string argument becomes the meter description, so these lowercase
 * constants are the exported metric names.
 */
package org.cyberix.portal.admin.metrics.sso;

public enum SsoMetricsInfo {
    sso_auth_requests_count("Outgoing auth requests to SSO count"),
    sso_redirects_back_count("Redirects back from SSO count"),
    sso_authorization_results_count("Authorizations by SSO statuses"),
    sso_token_requests_count("Count by statuses of requests to get token"),
    sso_user_info_requests_count("Count by statuses of requests to receive user info"),
    sso_refresh_tokens_requests_count("Count by statuses of requests to refresh tokens"),
    sso_authorization_processed("Timer of processing authorization from moment of redirect back"),
    sso_token_request_processed("Timer of processing request to get token"),
    sso_user_info_request_processed("Timer of processing request to get user info"),
    sso_refresh_token_request_processed("Timer of processing request to refresh tokens");

    /**
     * Human-readable text attached to the meter when it is built.
     */
    private final String description;

    SsoMetricsInfo(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
