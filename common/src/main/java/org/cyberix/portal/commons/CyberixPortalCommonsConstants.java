package org.cyberix.portal.commons;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.cyberix.portal.core.resource.LinkName;

/**
 * Общие константы для работы портала
 */
public final class CyberixPortalCommonsConstants {

    /**
     * Имя http-параметра с доменом
     */
    public static final String X_CYBERIX_CP_DOMAIN = "X-Cyberix-CP-Domain";
    /**
     * Имя http-параметра с именем SSID
     */
    public static final String X_CYBERIX_CP_SSID = "X-Cyberix-CP-SSID";
    /**
     * Имя http-параметра с именем
     */
    public static final String X_CYBERIX_CP_NAME = "X-Cyberix-CP-Name";
    /**
     * Имя http-параметра с секретом
     */
    public static final String X_CYBERIX_CP_SECRET = "X-Cyberix-CP-Secret";
    /**
     * Имя http-параметра с IP-адресом NAS'а
     */
    public static final String X_CYBERIX_NAS_IP = "X-Cyberix-NAS-IP";
    /**
     * Имя http-параметра с состоянием
     */
    public static final String X_CYBERIX_CP_STATE = "X-Cyberix-CP-State";
    /**
     * Имя http-параметра с причиной завершения сессии пользователя
     */
    public static final String X_CYBERIX_CP_SESSION_END_REASON = "X-Cyberix-CP-Session-End-Reason";
    /**
     * Имя http-параметра с признаком привязки сессии
     */
    public static final String X_CYBERIX_CP_SESSION_BOUND = "X-Cyberix-CP-Session-Bound";
    /**
     * Имя http-параметра с MAC-адресом устройства пользователя
     */
    public static final String X_CYBERIX_CP_CLIENT_MAC = "X-Cyberix-CP-Client-MAC";
    /**
     * Имя http-параметра с IP-адресом пользователя
     */
    public static final String X_CYBERIX_CP_CLIENT_IP = "X-Cyberix-CP-Client-IP";
    /**
     * Имя http-параметра с MAC-адресом точки доступа
     */
    public static final String X_CYBERIX_CP_AP_MAC = "X-Cyberix-CP-AP-MAC";
    /**
     * Имя http-параметра с именем пользователя
     */
    public static final String X_CYBERIX_CP_CLIENT_LOGIN = "X-Cyberix-CP-Client-Login";
    /**
     * Имя http-параметра с альтернативным IP-адресом точки доступа
     */
    public static final String X_CYBERIX_CP_AP_IP_ALIAS = "X-Cyberix-CP-AP-IP-Alias";
    /**
     * Имя http-параметра с местоположением точки доступа
     */
    public static final String X_CYBERIX_CP_AP_LOCATION = "X-Cyberix-CP-AP-Location";
    /**
     * Parameter values used by the BRAS integration. Several of them equal the general names
     * below: "nas.mac", "sessionId" and "vrf" appear twice, so a lookup by either constant reads
     * the same parameter.
     */
    public static final String BRAS = "bras";
    public static final String AP = "ap";
    /**
     * Имя http-параметра IP-адреса NAS'а
     */
    public static final String BRAS_NAS_IP = "nasIp";
    /**
     * Имя http-параметра MAC-адреса NAS'а
     */
    public static final String BRAS_NAS_MAC = "nas.mac";
    /**
     * Имя http-параметра MAC-адреса устройства пользователя
     */
    public static final String BRAS_CLIENT_MAC = "clientMac";
    /**
     * Имя http-параметра IP-адреса устройства пользователя
     */
    public static final String BRAS_CLIENT_IP = "clientIp";
    /**
     * Имя http-параметра с идентификатором сессии
     */
    public static final String BRAS_SESSION_ID = "sessionId";
    /**
     * Имя http-параметра с VRF
     */
    public static final String BRAS_VRF = "vrf";
    /**
     * Имя http-параметра с местоположением
     */
    public static final String BRAS_LOC = "loc";
    /**
     * Имя http-параметра с L2-местоположением
     */
    public static final String BRAS_L2LOC = "L2loc";
    /**
     * Имя http-параметра с именем портала
     */
    public static final String PORTAL_NAME = "name";
    /**
     * Имя http-параметра с IP-адресом NAS'а
     */
    public static final String NAS_IP = "nas.ip";
    /**
     * Имя http-параметра с MAC-адресом NAS'а
     */
    public static final String NAS_MAC = "nas.mac";
    /**
     * Имя http-параметра с альтернативным IP-адресом NAS'а
     */
    public static final String NAS_IP_ALIAS = "nas.ip.alias";
    /**
     * Имя http-параметра с доменом точки доступа
     */
    public static final String AP_DOMAIN = "ap.domain";
    /**
     * Имя http-параметра с MAC-адресом устройства пользователя
     */
    public static final String CLIENT_MAC = "client.mac";
    /**
     * Имя http-параметра с IP-адресом устройства пользователя
     */
    public static final String CLIENT_IP = "client.ip";
    /**
     * Имя http-параметра с логином авторизованного пользователя
     */
    public static final String AUTHORIZED_LOGIN = "client.username";
    /**
     * Имя http-параметра с именем SSID
     */
    public static final String SSID_NAME = "ssid";
    /**
     * Имя http-параметра с доменом SSID
     */
    public static final String SSID_DOMAIN = "domain";
    /**
     * Имя атрибута сессии с количеством ошибок
     */
    public static final String ERRORS_COUNT = "session.errors.count";
    /**
     * Имя http-параметра с уникальным идентификатором сессии
     */
    public static final String SESSION_ID = "sessionId";
    /**
     * Имя http-параметра с VRF
     */
    public static final String VRF = "vrf";
    /**
     * Имя http-параметра с наименованием тарифа
     */
    public static final String TARIFF = "tariff";
    public static final String APPLE = "apple";
    /**
     * Период кэширования ресурсов по умолчанию, в секундах
     */
    public static final int DEFAULT_RESOURCE_CACHE_PERIOD = (int) Duration.ofDays(365).getSeconds();
    /**
     * Список типов баннеров
     */
    public static final List<LinkName> PROMO_BANNERS = Collections.unmodifiableList(
            Arrays.asList(LinkName.PROMO_START_IMAGE, LinkName.PROMO_FINAL_IMAGE)
    );

    /**
     * Throwing also blocks instantiation through reflection.
     */
    private CyberixPortalCommonsConstants() {
        throw new UnsupportedOperationException();
    }

}
