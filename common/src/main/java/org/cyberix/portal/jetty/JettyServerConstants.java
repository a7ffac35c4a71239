/*
 * String keys and fixed values for setting up the Jetty server. WarmupServer reads the ports and
 * keystore path from both command-line options and the config, the config file path from the
 * command line only, and the HTTPS settings from the jetty.https config section.
 */
package org.cyberix.portal.jetty;

public final class JettyServerConstants {

    public static final String OPT_HTTP_PORT = "jetty.http.port";
    public static final String OPT_HTTPS_PORT = "jetty.https.port";
    public static final String OPT_CONFIG = "config.files";
    public static final String OPT_KEYSTORE_PASS = "keystorePass";
    public static final String OPT_KEYSTORE_TYPE = "keystoreType";
    public static final String OPT_KEYSTORE_FILE = "jetty.https.keystoreFile";

    public static final String JETTY_KEYSTORE_FILE = "keystoreFile";
    public static final String JETTY_HTTPS_CONFIG = "jetty.https";
    public static final String PROTOCOL_VALUE = "HTTP/1.1";
    public static final String HTTPS_SCHEME = "https";
    public static final String CIPHERS = "ciphers";
    public static final String KEY_ALIAS = "keyAlias";
    public static final String ACCESS_LOGGER_NAME = "AccessLogger";
    public static final String DEFAULT_CONFIG_FILE_NAME = "default.conf";

    /**
     * Throwing as well as being private blocks creation even through reflection.
     */
    private JettyServerConstants() {
        throw new UnsupportedOperationException();
    }

}
