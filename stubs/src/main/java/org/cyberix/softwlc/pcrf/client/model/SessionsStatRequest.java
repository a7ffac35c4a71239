package org.cyberix.softwlc.pcrf.client.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's PCRF client library (module stubs): asks how many sessions of each type
 * ("active": authorized) match the parameters (user_name, user_domain).
 */
public class SessionsStatRequest {

    private List<ParamPair> avpair = new ArrayList<>();
    private final List<String> type = new ArrayList<>();

    public void setAvpair(List<ParamPair> avpair) {
        this.avpair = avpair;
    }

    public SessionsStatRequest addTypeItem(String typeItem) {
        type.add(typeItem);
        return this;
    }

    public List<ParamPair> getAvpair() {
        return avpair;
    }

    public List<String> getType() {
        return type;
    }
}
