/*
 * Builds PCRF clients for a commons pool from the PCRF module's database properties. initialize,
 * called by the constructor and by reconfigure, forms an http base URL from host and port and
 * stores three timeouts as seconds. create applies these to a new ApiClient's HTTP client and
 * wraps it in a PcrfClient. validateObject accepts a pooled client only while its base path and
 * connect timeout match the current settings, so clients made before a relevant change fail
 * validation.
 */
package org.cyberix.portal.objectpool.pcrf;

import com.squareup.okhttp.OkHttpClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.commons.Reconfigurable;
import org.cyberix.portal.commons.pcrf.PcrfClient;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.PcrfProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.softwlc.pcrf.client.tools.ApiClient;
import org.springframework.stereotype.Component;

/**
 * Фабрика клиентов PCRF. Берет настройки из БД.
 */
@Component
public class PcrfClientFactory extends BasePooledObjectFactory<PcrfClient> implements
        Reconfigurable {

    private static final Logger logger = LogManager.getFormatterLogger(PcrfClientFactory.class);

    private final PropertiesDao propertiesDao;

    private volatile URL pcrfUrl;

    /**
     * Kept in seconds because create applies them with TimeUnit.SECONDS.
     */
    private volatile int connectionTimeout;
    private volatile int readTimeout;
    private volatile int writeTimeout;

    /**
     * Иинициализируем пул начальными значениями из бд, либо дефолтными.
     *
     * @param database база данных
     */
    public PcrfClientFactory(PortalDatabase database) {
        this.propertiesDao = database.getProperties();
        initialize();
    }

    /**
     * Иинициализировать пул начальными значениями из бд, либо дефолтными.
     */
    public void initialize() {
        logger.debug("Initializing PCRF client factory");
        Values properties = propertiesDao.getProperties(Module.PCRF);
        final String pcrfHost = properties.getOrDefault(PcrfProperties.HOST);
        final int pcrfPort = properties.getOrDefault(PcrfProperties.PORT);
        // getSeconds is cast to int, so only whole seconds are kept.
        this.connectionTimeout = (int) properties
                .getOrDefault(PcrfProperties.CONNECTION_TIMEOUT).getSeconds();
        this.readTimeout = (int) properties
                .getOrDefault(PcrfProperties.READ_TIMEOUT).getSeconds();
        this.writeTimeout = (int) properties
                .getOrDefault(PcrfProperties.WRITE_TIMEOUT).getSeconds();
        try {
            // The empty path makes the base path just scheme, host and port.
            this.pcrfUrl = new URL("http", pcrfHost, pcrfPort, "");
        } catch (MalformedURLException e) {
            // On failure the error is logged and the URL cleared, so create throws until a later
            // reconfigure forms a valid URL.
            logger.error("Unable to initialize PCRF client", e);
            this.pcrfUrl = null;
        }
    }

    @Override
    public PcrfClient create() throws Exception {
        if (pcrfUrl == null) {
            throw new IllegalAccessException("PCRF client is unavailable");
        }
        ApiClient apiClient = new ApiClient().setBasePath(pcrfUrl.toString());
        OkHttpClient httpClient = apiClient.getHttpClient();
        // Set on the ApiClient's own HTTP client, which is the object validateObject later
        // inspects.
        httpClient.setConnectTimeout(connectionTimeout, TimeUnit.SECONDS);
        httpClient.setReadTimeout(readTimeout, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(writeTimeout, TimeUnit.SECONDS);
        return new PcrfClient(apiClient);
    }

    @Override
    public PooledObject<PcrfClient> wrap(PcrfClient obj) {
        return new DefaultPooledObject<>(obj);
    }

    @Override
    public void passivateObject(PooledObject<PcrfClient> p) {
        long activeTimeMillis = p.getActiveTimeMillis();
        // Only logs how long the client was borrowed and changes nothing on it.
        logger.debug("PCRF client released after being used for %d ms", activeTimeMillis);
    }

    @Override
    public boolean validateObject(PooledObject<PcrfClient> p) {
        PcrfClient pcrfClient = p.getObject();
        ApiClient apiClient = pcrfClient.getApiClient();
        // Read and write timeouts are not compared; for example a reconfigure that changes only
        // the read timeout leaves every existing client valid, while a new host makes each one
        // fail on return.
        return apiClient.getConnectTimeout() == connectionTimeout
            && apiClient.getBasePath().equals(pcrfUrl.toString());
    }

    @Override
    public void reconfigure() {
        // Only reloads settings; clients already in the pool are left as they are and judged
        // against the new values by validateObject.
        initialize();
    }
}
