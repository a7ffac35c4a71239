/*
 * Names and descriptions of the gateway's Micrometer counters; RostelecomPaymentGatewayMetrics
 * uses each constant's name() as the meter name, so renaming a constant renames the exported
 * metric.
 */
package org.cyberix.portal.service.rostelecom.metrics;

public enum RostelecomMetricsInfo {
    rostelecom_payment_gw_request("Counter of the total payment requests."),
    rostelecom_payment_gw_redirect_back_clients("Counter of the returned client requests."),
    rostelecom_payment_gw_status("Counter of the payment status requests."),
    rostelecom_payment_gw_confirmed_status("Counter of the confirmed payment requests.");

    private final String description;

    RostelecomMetricsInfo(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
