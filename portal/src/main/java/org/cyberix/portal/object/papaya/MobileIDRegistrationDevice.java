package org.cyberix.portal.object.papaya;

import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.cyberix.portal.app.Router;
import org.cyberix.portal.object.HotspotKey;

/**
 * A device waiting for its Mobile ID sign-in: the login and password it registered with, where it
 * stands, and the Papaya request id once Papaya has accepted the request.
 */
@Getter
@RequiredArgsConstructor
@ToString(exclude = "password")
public class MobileIDRegistrationDevice {
    private final String login;
    private final String password;
    private final HotspotKey hotspotKey;
    private final Router router;
    private final String nasMac;
    @Getter(lombok.AccessLevel.NONE)
    @Setter
    private volatile String authReqId;

    public Optional<String> getAuthReqId() {
        return Optional.ofNullable(authReqId);
    }
}
