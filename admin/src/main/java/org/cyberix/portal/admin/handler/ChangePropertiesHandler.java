package org.cyberix.portal.admin.handler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.object.WebProtocol;
import org.cyberix.portal.tools.UrlUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.HtmlUtils;

/**
 * Сервис для редактирования настроечых параметров.
 */
@Service
public abstract class ChangePropertiesHandler extends AbstractConstructorHandler {

    /** Интерфейс доступа к БД свойств. */
    protected final PropertiesDao propertiesDao;

    /** Объект для протоколирования действий пользователя. */
    protected final UserActionsLogger userActionsLogger;

    /**
     * Конструктор.
     *
     * @param database        {@link PortalDatabase}
     * @param userActionsLogger    {@link UserActionsLogger}
     */
    @Autowired
    public ChangePropertiesHandler(PortalDatabase database, UserActionsLogger userActionsLogger) {
        super(database);
        this.propertiesDao = database.getProperties();
        this.userActionsLogger = userActionsLogger;
    }

    /**
     * Сохранить изменения настроек.
     *
     * @param requestAttributes данные запроса
     * @return содержимое ответа
     * @throws CyberixException             если сохранить настройки не удалось
     * @throws IOException                при ошибке ввода-вывода
     */
    protected abstract String persistProperties(ServletRequestAttributes requestAttributes)
                throws CyberixException, IOException;


    /**
     * Проверить наличие прав на запись.
     *
     * @throws CyberixException если доступ запрещен
     */
    protected void checkAccess() throws CyberixException {
        UserBean userBean = UserBeanSecurityContext.getCurrentUser();

        if (!userBean.hasAuthority(Authorities.SYSTEM_SETTINGS.write())) {
            throw new CyberixException(
                    1,
                    "You have no rights to save system settings"
            );
        }
    }

    /**
     * Проверить корректность протокола.
     *
     * @param protocol имя протокола
     * @throws CyberixException если протокол неизвестен
     */
    void validateProtocol(String protocol) throws CyberixException {
        try {
            WebProtocol.getByName(protocol);
        } catch(IllegalArgumentException e) {
            throw new CyberixException(MessageService.getMessage("portal.config.nbi.invalid_protocol"), null);
        }
    }

    /**
     * Проверить корректность имени хоста.
     *
     * @param host имя хоста
     * @return имя хоста
     * @throws CyberixException если имя хоста не соответствует формату
     */
    String validateHost(String host) throws CyberixException {
        String escaped = HtmlUtils.htmlUnescape(host);
        if (!UrlUtils.isValidHostFormat(escaped)) {
            throw new CyberixException(MessageService.getMessage("portal.config.invalid.host"), null);
        }
        return escaped;
    }

    /**
     * Проверить корректность порта.
     *
     * @param portString номер порта
     * @return номер порта
     * @throws CyberixException если порт не является целым числом
     */
    int validatePort(String portString) throws CyberixException {
        try {
            int port = Integer.parseInt(portString);
            if (port<1 || port>65535)
                throw new NumberFormatException("Illegal port number");
            return port;
        } catch (NumberFormatException e) {
            throw new CyberixException(MessageService.getMessage("propertieshandler.port_value.invalid"), null);
        }
    }

    /**
     * Проверить корректность URL.
     *
     * @param url url
     * @return url
     * @throws CyberixException если поле не соответстует формату
     */
    String validateUrl(String url) throws CyberixException {
        final String escaped = HtmlUtils.htmlUnescape(url);
        if (!UrlUtils.isValidUrlFormat(escaped)) {
            throw new CyberixException(MessageService.getMessage(
                    "portal.config.invalid.url"
            ), null);
        }
        return StringUtils.appendIfMissing(escaped, "/");
    }

    /**
     * Проверяет PKCS12-хранилище ключей/сертификатов.
     * <p>
     * Если хранилище пусто, указан неправильный пароль или в нем не оказалось запси со ключом и сертификатом,
     * то будет возвращено соответствующее сообщение.
     * </p>
     *
     * @param keyStoreData   содержимое хранилища
     * @param password       пароль
     * @return текст ошибки валидации или {@code null}, если проверка прошла успешно
     */
    String validateKeyStore(byte[] keyStoreData, String password) {
        try {
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream is = new ByteArrayInputStream(keyStoreData)) {
                keyStore.load(is, password.toCharArray());
            }
            final String alias = keyStore.aliases().nextElement();
            if (keyStore.getCertificate(alias) == null || keyStore.getKey(alias, password.toCharArray()) == null) {
                throw new IllegalStateException("No private key and certificate entry for alias " + alias);
            }
            return null;
        } catch (final Exception e) {
            return MessageService.getMessage("common.config.pkcs12_invalid", ObjectUtils.defaultIfNull(e.getMessage(), e.getClass().getSimpleName()));
        }
    }
}
