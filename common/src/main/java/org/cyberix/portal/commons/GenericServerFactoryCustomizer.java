/*
 * Sets up the embedded Jetty server's ports before it starts. HTTPS is kept only when SSL is
 * switched on and a non-blank, readable key-store file is given; the server then serves HTTPS on
 * the HTTPS port and gets an extra plain HTTP connector on the HTTP port. Otherwise SSL is
 * switched off and the server serves only HTTP on the HTTP port.
 */
package org.cyberix.portal.commons;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.server.ServerConnector;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.embedded.jetty.JettyServerCustomizer;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;
import org.springframework.boot.web.server.Ssl;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.stereotype.Component;

@Component
public class GenericServerFactoryCustomizer implements WebServerFactoryCustomizer<JettyServletWebServerFactory> {

    private final int httpPort;
    private final int httpsPort;

    public GenericServerFactoryCustomizer(@Value("${jetty.http.port}") final int httpPort,
                                          @Value("${jetty.https.port}") final int httpsPort) {
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
    }

    @Override
    public void customize(final JettyServletWebServerFactory factory) {
        addHttpConnector(factory);
    }

    private void addHttpConnector(@NotNull final JettyServletWebServerFactory factory) {
        // With no Ssl set on the factory an empty one is used; it has no key store, so sslEnabled
        // ends false.
        final Ssl ssl = ObjectUtils.defaultIfNull(factory.getSsl(), new Ssl());
        final boolean sslEnabled = ssl.isEnabled()
                && StringUtils.isNotBlank(ssl.getKeyStore())
                && Files.isReadable(Paths.get(ssl.getKeyStore()));
        ssl.setEnabled(sslEnabled);
        factory.setPort(sslEnabled ? this.httpsPort : this.httpPort);
        factory.setSsl(ssl);
        if (sslEnabled) {
            // При включенном SSL дополнительно слушаем http-порт
            final InetSocketAddress address = new InetSocketAddress(factory.getAddress(), httpPort);
            // The customizer runs later, when Jetty builds the server, using the address captured
            // above.
            factory.addServerCustomizers((JettyServerCustomizer) server -> {
                // Passing -1 for acceptors and selectors lets Jetty pick its own defaults.
                final ServerConnector httpConnector = new ServerConnector(server, -1, -1);
                httpConnector.setHost(address.getHostString());
                httpConnector.setPort(httpPort);
                server.addConnector(httpConnector);
            });
        }
    }

}
