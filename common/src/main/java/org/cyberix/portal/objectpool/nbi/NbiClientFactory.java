/*
 * Builds NBI RADIUS clients for a commons pool from the NBI module's database properties.
 * initialize, called by the constructor and by reconfigure, combines protocol, host, port and path
 * into a WSDL URL and reads a login and password. create and createNbiClient refuse to build a
 * client while that URL is null. validateObject rejects a pooled client whose URL, login or
 * password differs from the current values, so clients made before a reconfigure fail validation.
 */
package org.cyberix.portal.objectpool.nbi;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.commons.Reconfigurable;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.NbiProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.springframework.stereotype.Component;

/**
 * Фабрика клиентов NBI по конфигурации из БД.
 */
@Component
public class NbiClientFactory extends BasePooledObjectFactory<RadiusNbiClient> implements
        Reconfigurable {

    private static final Logger logger = LogManager.getFormatterLogger(NbiClientFactory.class);

    /**
     * Passed as both timeout arguments to every client this factory builds.
     */
    private static final int NBI_TIMEOUT = 80000;

    private final PropertiesDao propertiesDao;

    /**
     * Volatile so threads creating or validating clients see values written by a reconfigure on
     * another thread; null when the properties do not form a URL.
     */
    private volatile URL wsdlLocation;

    private volatile String login;

    private volatile String password;

    /**
     * Иинициализируем пул начальными значениями из бд, либо дефолтными.
     *
     * @param database база данных
     */
    public NbiClientFactory(PortalDatabase database) {
        this.propertiesDao = database.getProperties();
        initialize();
    }

    /**
     * Иинициализировать пул начальными значениями из бд, либо дефолтными.
     */
    public void initialize() {
        logger.trace("Initializing NBI client factory");
        Values properties = propertiesDao.getProperties(Module.NBI);
        String protocol = properties.getOrDefault(NbiProperties.PROTOCOL);
        String host = properties.getOrDefault(NbiProperties.HOST);
        Integer port = properties.getOrDefault(NbiProperties.PORT);
        String file = properties.getOrDefault(NbiProperties.PATH);
        try {
            // A malformed combination, such as an unknown protocol, leaves the URL null instead of
            // throwing, so the factory is still constructed and only client creation fails.
            this.wsdlLocation = new URL(protocol, host, port, file);
        } catch (MalformedURLException e) {
            this.wsdlLocation = null;
        }
        this.login = properties.getOrDefault(NbiProperties.LOGIN);
        this.password = properties.getOrDefault(NbiProperties.PASSWORD);

    }

    @Override
    public void reconfigure() {
        initialize();
    }

    @Override
    public RadiusNbiClient create() throws Exception {
        if (wsdlLocation == null) {
            throw new IllegalStateException("NBI client is unavailable");
        }
        return new RadiusNbiClient(
                wsdlLocation,
                login,
                password,
                logger,
                NBI_TIMEOUT,
                NBI_TIMEOUT
        );
    }

    /**
     * Создать клиент NBI с заданными учётными данными и адресом из бд.
     *
     * @param login логин пользователя
     * @param password пароль пользователя
     * @return клиент NBI
     * @throws Exception ошибка создания и инициализации клиента
     */
    public RadiusNbiClient createNbiClient(String login, String password) throws Exception {
        // Uses the current URL but the caller's credentials; a client from here would pass
        // validateObject only if those credentials equal the stored ones.
        if (wsdlLocation == null) {
            throw new IllegalStateException("NBI client is unavailable");
        }
        return new RadiusNbiClient(
                wsdlLocation,
                login,
                password,
                logger,
                NBI_TIMEOUT,
                NBI_TIMEOUT
        );
    }

    @Override
    public PooledObject<RadiusNbiClient> wrap(RadiusNbiClient obj) {
        return new DefaultPooledObject<>(obj);
    }

    @Override
    public void passivateObject(PooledObject<RadiusNbiClient> p) {
        // Only logs how long the client was borrowed and changes nothing on it.
        long activeTimeMillis = p.getActiveTimeMillis();
        logger.trace("NBI client released after being used for %d ms", activeTimeMillis);
    }

    @Override
    public boolean validateObject(PooledObject<RadiusNbiClient> p) {
        RadiusNbiClient client = p.getObject();
        // Example: after a reconfigure changes the password, every earlier client fails here and,
        // with test-on-return, is destroyed when returned.
        return client.getWsdlLocation().equals(wsdlLocation)
                && client.getLogin().equals(login)
                && client.getPassword().equals(password);
    }

}
