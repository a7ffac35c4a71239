package org.cyberix.softwlc.notification;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Stand-in for the maker's notification gateway (NGW) client library (module stubs): which channels
 * the gateway offers and the numbers subscribers call or text to sign in.
 */
public class ConfigurationInfo {

    private final JSONObject info;

    public ConfigurationInfo(JSONObject info) {
        this.info = info;
    }

    public boolean isOutgoingSms() {
        return info.optBoolean("outgoingSms");
    }

    public boolean isIncomingSms() {
        return info.optBoolean("incomingSms");
    }

    public boolean isOutgoingCall() {
        return info.optBoolean("outgoingCall");
    }

    public boolean isIncomingCall() {
        return info.optBoolean("incomingCall");
    }

    public boolean isEmailEnabled() {
        return info.optBoolean("emailEnabled");
    }

    public List<String> getNumbersForIncomingSms() {
        return numbers("numbersForIncomingSms");
    }

    public List<String> getNumbersForIncomingCalls() {
        return numbers("numbersForIncomingCalls");
    }

    private List<String> numbers(String key) {
        return info.optJSONArray(key) == null ? List.of()
                : info.getJSONArray(key).toList().stream().map(Object::toString).collect(Collectors.toList());
    }
}
