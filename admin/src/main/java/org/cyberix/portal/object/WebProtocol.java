/*
 * Names the two web protocols by their lowercase URL scheme and maps a scheme string back to its
 * constant.
 */
package org.cyberix.portal.object;

/**
 * Протокол веб-сервиса.
 */
public enum WebProtocol {
    HTTP("http"),
    HTTPS("https");

    private final String protocolName;

    WebProtocol(String protocolName) {
        this.protocolName = protocolName;
    }

    public String getProtocolName() {
        return protocolName;
    }

    /**
     * @throws IllegalArgumentException for a name that is neither "http" nor "https"
     */
    public static WebProtocol getByName(String name) {
        for (WebProtocol protocol : values()) {
            // The match is exact and case-sensitive, so "HTTPS" or a null name ends in the
            // exception.
            if (protocol.protocolName.equals(name)) {
                return protocol;
            }
        }
        throw new IllegalArgumentException("Unknown protocol: " + name);
    }
}
