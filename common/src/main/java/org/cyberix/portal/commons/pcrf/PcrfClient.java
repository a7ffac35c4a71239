/*
 * Builds the RADIUS, service and MAC API objects once, each over the same ApiClient, and hands out
 * those same instances from its getters, so every call goes through one client and its settings.
 */
package org.cyberix.portal.commons.pcrf;

import org.cyberix.softwlc.pcrf.client.api.MacApi;
import org.cyberix.softwlc.pcrf.client.api.RadiusApi;
import org.cyberix.softwlc.pcrf.client.api.ServiceApi;
import org.cyberix.softwlc.pcrf.client.tools.ApiClient;

/**
 * Клиент PCRF: API сессий (RADIUS), сервисов и MAC-адресов поверх одного ApiClient.
 */
public class PcrfClient {

    private final ApiClient apiClient;
    private final RadiusApi radiusApi;
    private final ServiceApi serviceApi;
    private final MacApi macApi;

    /**
     * The client is not copied: each API holds this very reference, as does getApiClient.
     */
    public PcrfClient(ApiClient apiClient) {
        this.apiClient = apiClient;
        this.radiusApi = new RadiusApi(apiClient);
        this.serviceApi = new ServiceApi(apiClient);
        this.macApi = new MacApi(apiClient);
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    public RadiusApi getRadiusApi() {
        return radiusApi;
    }

    public ServiceApi getServiceApi() {
        return serviceApi;
    }

    public MacApi getMacApi() {
        return macApi;
    }
}
