/*
 * Builds a TLS connector: createConnector copies the keystore path and any optional key settings
 * from the config block into an SslContextFactory, derives an HTTPS HttpConfiguration from the
 * caller's one, and chains TLS in front of HTTP on one connector bound to the given port.
 * GenericServer.configureHttpsConnector calls it only after checking that the keystore file is
 * readable, then adds the result to the server.
 */
package org.cyberix.portal.jetty;

import com.typesafe.config.Config;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

import static org.cyberix.portal.jetty.JettyServerConstants.CIPHERS;
import static org.cyberix.portal.jetty.JettyServerConstants.JETTY_KEYSTORE_FILE;
import static org.cyberix.portal.jetty.JettyServerConstants.KEY_ALIAS;
import static org.cyberix.portal.jetty.JettyServerConstants.OPT_KEYSTORE_PASS;
import static org.cyberix.portal.jetty.JettyServerConstants.OPT_KEYSTORE_TYPE;
import static org.cyberix.portal.jetty.JettyServerConstants.PROTOCOL_VALUE;

/**
 * Builds the HTTPS connector from the {@code jetty.https} config block: keystoreFile (required),
 * keystorePass, keystoreType, keyAlias and ciphers (a comma separated list of cipher suites).
 */
public class HttpsConnector {

    /**
     * The keystore file is read unconditionally, so a block without it makes getString throw; the
     * other keys are set only when hasPath finds them.
     */
    public ServerConnector createConnector(Server server, HttpConfiguration configuration, Config httpsConfig, int port) {
        SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
        sslContextFactory.setKeyStorePath(httpsConfig.getString(JETTY_KEYSTORE_FILE));
        if (httpsConfig.hasPath(OPT_KEYSTORE_PASS)) {
            sslContextFactory.setKeyStorePassword(httpsConfig.getString(OPT_KEYSTORE_PASS));
        }
        if (httpsConfig.hasPath(OPT_KEYSTORE_TYPE)) {
            sslContextFactory.setKeyStoreType(httpsConfig.getString(OPT_KEYSTORE_TYPE));
        }
        if (httpsConfig.hasPath(KEY_ALIAS)) {
            sslContextFactory.setCertAlias(httpsConfig.getString(KEY_ALIAS));
        }
        if (httpsConfig.hasPath(CIPHERS)) {
            // Any comma or space separates suite names and empty pieces are dropped, e.g. "A, B,C"
            // gives A, B and C.
            sslContextFactory.setIncludeCipherSuites(StringUtils.split(httpsConfig.getString(CIPHERS), ", "));
        }

        // Copying leaves the caller's HTTP configuration without the secure-request customizer.
        HttpConfiguration httpsConfiguration = new HttpConfiguration(configuration);
        httpsConfiguration.addCustomizer(new SecureRequestCustomizer());

        // TLS comes first and passes decrypted traffic on to the protocol named by PROTOCOL_VALUE;
        // the HTTP factory after it serves those requests.
        ServerConnector connector = new ServerConnector(server,
                new SslConnectionFactory(sslContextFactory, PROTOCOL_VALUE),
                new HttpConnectionFactory(httpsConfiguration));
        connector.setPort(port);
        return connector;
    }
}
