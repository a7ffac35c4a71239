package org.cyberix.softwlc.notification.general;

import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.client.Gateway;

/**
 * Stand-in for the maker's notification gateway (NGW) client library (module stubs): asks for the
 * gateway's configuration.
 */
public class GetInfoRequest extends AbstractRequest<InfoResponse> {

    @Override
    protected InfoResponse execute(Gateway gateway) {
        return new InfoResponse(gateway.getConfigurationInfo());
    }
}
