/*
 * Connects the admin side to the NGW notification server and exposes its configuration info and
 * portal templates. initialize builds an NgwClient from the host and port stored under the NGW
 * properties module and registers session handlers: on open, sendGetInfoRequest fetches and caches
 * the configuration, and on close the cache is cleared. getConfigurationInfo connects lazily while
 * nothing is cached, and the template methods send synchronous requests over the same client.
 * reinitialize closes the current client before building a new one, so edited settings are read
 * again.
 */
package org.cyberix.portal.admin.bean;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.NgwProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.softwlc.notification.ConfigurationInfo;
import org.cyberix.softwlc.notification.client.NgwClient;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.general.GetInfoRequest;
import org.cyberix.softwlc.notification.general.InfoResponse;
import org.cyberix.softwlc.notification.template.GetTemplateByCategoryRequest;
import org.cyberix.softwlc.notification.template.GetTemplateByIdRequest;
import org.cyberix.softwlc.notification.template.GetTemplateResponse;
import org.cyberix.softwlc.notification.template.TemplateCategory;
import org.cyberix.softwlc.notification.template.TemplateItem;
import org.springframework.stereotype.Component;

@Component
public class ConstructorNotificationClient {

    private static final Logger logger = LogManager.getFormatterLogger(ConstructorNotificationClient.class);

    /**
     * Obtained once in the constructor; initialize reads the NGW settings through it on every
     * call, so reinitialize sees edited host and port values.
     */
    private final PropertiesDao propertiesDao;

    private NgwClient ngwClient;
    /**
     * Filled by sendGetInfoRequest when a session opens and reset to null by the close-session
     * handler; while it is null, getConfigurationInfo tries to connect again.
     */
    private ConfigurationInfo configurationInfo;

    public ConstructorNotificationClient(PortalDatabase portalDatabase) {
        this.propertiesDao = portalDatabase.getProperties();
    }

    @PostConstruct
    public void initialize() throws NgwException {
        Values values = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.NGW);
        String host = values.getOrDefault(NgwProperties.HOST);
        Integer port = values.getOrDefault(NgwProperties.PORT);
        ngwClient = new NgwClient(host, port, "EPadmin");
        // Applies to every sendSyncRequest made through this client, including the info request
        // sent from the open-session handler.
        ngwClient.setSyncRequestTimeout(5);
        ngwClient.setOpenSessionHandler(this::sendGetInfoRequest);
        ngwClient.setCloseSessionHandler(() -> configurationInfo = null);
    }

    public void reinitialize() throws NgwException {
        // Closing first matters because initialize overwrites ngwClient, and the previous client
        // would otherwise be replaced without being closed.
        close();
        initialize();
    }

    @PreDestroy
    public void close() {
        if (ngwClient != null) {
            try {
                ngwClient.close();
            } catch (NgwException e ) {
                logger.error(e);
            }
        }
    }

    /**
     * @return Информация о конфигурации NGW, если партал успешно подключился либо {@code null}.
     * @throws NgwException В случае ошибки при подключении к серверу
     */
    @Nullable
    public ConfigurationInfo getConfigurationInfo() throws NgwException {
        // Connects only when nothing is cached and a client exists; the value returned is whatever
        // the open-session handler stored, so it can still be null if the info request failed.
        if (configurationInfo == null && ngwClient != null) {
            try {
                ngwClient.connectToServer();
            } catch (NgwException e) {
                logger.error("Can't connect to NGW server", e);
                throw e;
            }
        }
        return configurationInfo;
    }

    /**
     * Вызывается при открытии сессии с NGW, запрашивает информацию о конфигурации
     */
    private ConfigurationInfo sendGetInfoRequest() {
        try {
            InfoResponse responseGet = ngwClient.sendSyncRequest(new GetInfoRequest());
            // On failure the field keeps its previous value, which is then returned.
            configurationInfo = responseGet.getConfigurationInfo();
        } catch (NgwException e) {
            logger.error("Can't get gate info from NGW", e);
        }
        return configurationInfo;
    }

    public List<TemplateItem> getTemplates() throws NgwException {
        GetTemplateByCategoryRequest requestGet = new GetTemplateByCategoryRequest(TemplateCategory.portal);
        try {
            GetTemplateResponse responseByCategory = ngwClient.sendSyncRequest(requestGet);
            return responseByCategory.getTemplates();
        } catch (NgwException e) {
            // Unlike getTemplateById, errors here reach the caller after logging.
            logger.error("Can't get templates from NGW: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Возвращает шаблон по id с{@link GetTemplateByIdRequest}, если такой существует
     */
    public TemplateItem getTemplateById(int id) {
        GetTemplateByIdRequest requestGet = new GetTemplateByIdRequest(id);
        try {
            GetTemplateResponse response = ngwClient.sendSyncRequest(requestGet);
            // Returns the first template of the response; a null response or an empty template
            // list gives null, as does an NgwException below.
            return Optional.ofNullable(response)
                    .flatMap(e -> e.getTemplates().stream().findFirst())
                    .orElse(null);
        } catch (NgwException e) {
            logger.error("Can't get templates from NGW", e);
            return null;
        }
    }
}
