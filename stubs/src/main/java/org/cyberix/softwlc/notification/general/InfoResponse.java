package org.cyberix.softwlc.notification.general;

import org.cyberix.softwlc.notification.ConfigurationInfo;

/**
 * Stand-in for the maker's notification gateway (NGW) client library (module stubs): the gateway's
 * configuration.
 */
public class InfoResponse {

    private final ConfigurationInfo configurationInfo;

    public InfoResponse(ConfigurationInfo configurationInfo) {
        this.configurationInfo = configurationInfo;
    }

    public ConfigurationInfo getConfigurationInfo() {
        return configurationInfo;
    }
}
