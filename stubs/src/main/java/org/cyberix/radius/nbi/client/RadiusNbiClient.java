package org.cyberix.radius.nbi.client;

import java.net.URL;
import java.util.Locale;

import org.apache.logging.log4j.Logger;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs). The real client talks SOAP
 * to the NBI of the Wi-Fi management system; this one answers from a data file (see
 * {@link NbiData}) with the same checks: every call is made with the client's login and password,
 * and a wrong pair fails with a SOAP fault of type FailedAuthentication.
 */
public class RadiusNbiClient {

    private final URL wsdlLocation;
    private final String login;
    private final String password;
    private final Logger logger;
    private final RadiusNbiPort port;
    private volatile String realUserName;
    private volatile Locale locale = Locale.ENGLISH;

    public RadiusNbiClient(URL wsdlLocation, String login, String password, Logger logger,
                           int connectTimeout, int requestTimeout) {
        this.wsdlLocation = wsdlLocation;
        this.login = login;
        this.password = password;
        this.logger = logger;
        this.port = new RadiusNbiPort(this, NbiData.get());
        logger.debug("NBI stand-in client for %s at %s", login, wsdlLocation);
    }

    public RadiusNbiPort getPort() {
        return port;
    }

    public URL getWsdlLocation() {
        return wsdlLocation;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    /** The admin user on whose behalf the calls are made (null: the client's own login). */
    public void setRealUserName(String realUserName) {
        this.realUserName = realUserName;
    }

    String getRealUserName() {
        return realUserName;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    Locale getLocale() {
        return locale;
    }

    Logger getLogger() {
        return logger;
    }
}
