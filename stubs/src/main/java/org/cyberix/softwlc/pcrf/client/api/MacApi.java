package org.cyberix.softwlc.pcrf.client.api;

import java.util.Collections;
import java.util.List;

import org.cyberix.softwlc.pcrf.client.model.MacReply;
import org.cyberix.softwlc.pcrf.client.model.MacRequest;
import org.cyberix.softwlc.pcrf.client.model.Reply;
import org.cyberix.softwlc.pcrf.client.tools.ApiClient;
import org.cyberix.softwlc.pcrf.client.tools.ApiException;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;

/**
 * Stand-in for the maker's PCRF client library (module stubs): the MAC addresses registered for
 * subscribers, kept in {@link PcrfData}.
 */
public class MacApi {

    private final PcrfData data = PcrfData.get();

    public MacApi(ApiClient apiClient) {
    }

    public MacReply getMac(String mac, String userDomain) throws ApiException {
        MacRequest found = data.mac(mac, userDomain);
        return found == null
                ? new MacReply(PcrfErrorCode.macNotFound.getCode(), List.of(mac), null)
                : new MacReply(PcrfErrorCode.success.getCode(), Collections.emptyList(), found);
    }

    public Reply insertMac(MacRequest request) throws ApiException {
        data.macs.put(PcrfData.key(request.getMac(), request.getUserDomain()), request);
        return RadiusApi.reply(PcrfErrorCode.success);
    }

    public Reply deleteMac(String mac, String userDomain) throws ApiException {
        return RadiusApi.reply(data.macs.remove(PcrfData.key(mac, userDomain)) == null
                ? PcrfErrorCode.macNotFound : PcrfErrorCode.success, mac);
    }
}
