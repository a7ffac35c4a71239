/*
 * Holds a single Papaya API client for the mobile-ID module, rebuilt from database properties by
 * initialize, which reconfigure also calls. The constructor reads nothing, so getPapayaApi returns
 * null and getEnabled false until initialize has run. When the module is enabled the client gets
 * its own HTTP connection pool and timeouts; otherwise a stub client built with no arguments is
 * used.
 */
package org.cyberix.portal.objectpool.papaya;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.MobileIDProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.softwlc.papaya.client.PapayaApi;

/**
 * Фабрика Папая-клиентов с конфигурацией из БД.
 */
public class DefaultPapayaFactory implements PapayaFactory {

    private static final Logger logger = LogManager.getFormatterLogger(DefaultPapayaFactory.class);

    private final PropertiesDao propertiesDao;

    private PapayaApi papayaApi;

    private boolean enabled;

    /**
     * Конструктор класса.
     *
     * @param database база данных
     */
    public DefaultPapayaFactory(PortalDatabase database) {
        this.propertiesDao = database.getProperties();
    }

    @Override
    public boolean getEnabled() {
        return enabled;
    }

    @Override
    public PapayaApi getPapayaApi() {
        return papayaApi;
    }

    /**
     * Инициализировать клиент Папайи значениями из бд, либо дефолтными.
     */
    public void initialize() {
        logger.debug("Initializing Papaya client factory");
        Values properties = propertiesDao.getProperties(Module.MOBILE_ID);
        this.enabled = properties.getOrDefault(MobileIDProperties.ENABLED);
        if (enabled) {
            String url = properties.getOrDefault(MobileIDProperties.API_URL);
            // New settings are derived with newBuilder from the library's default client, so
            // anything not overridden below is inherited from it.
            OkHttpClient defaultClient = PapayaApi.getDefaultClient();
            int connectionTimeoutSeconds =
                    properties.getOrDefault(MobileIDProperties.CONNECTION_TIMEOUT);
            int maxTotalConnections =
                    properties.getOrDefault(MobileIDProperties.MAX_TOTAL_CONNECTIONS);
            // The first argument caps idle connections kept alive, and an idle connection is
            // evicted after five minutes.
            ConnectionPool connectionPool =
                    new ConnectionPool(maxTotalConnections, 5, TimeUnit.MINUTES);
            // One value sets all three timeouts; for example 10 gives 10 seconds each for connect,
            // read and write.
            OkHttpClient modifiedClient = defaultClient.newBuilder()
                    .connectTimeout(connectionTimeoutSeconds, TimeUnit.SECONDS)
                    .readTimeout(connectionTimeoutSeconds, TimeUnit.SECONDS)
                    .writeTimeout(connectionTimeoutSeconds, TimeUnit.SECONDS)
                    .connectionPool(connectionPool)
                    .build();
            this.papayaApi = new PapayaApi(url, modifiedClient);
            logger.debug("Successfully initialized Papaya Client.");
        } else {
            logger.debug("Papaya integration switched off. Using stub client.");
            // Replaces any previously built client, so a reconfigure that disables the module
            // swaps in the stub.
            this.papayaApi = new PapayaApi();
        }
    }


    @Override
    public void reconfigure() {
        initialize();
    }


}
