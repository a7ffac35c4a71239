package org.cyberix.portal.object;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.jetbrains.annotations.Nullable;

/**
 * Bean-объект, представляющий базовую информацию, описывающую сессию
 * пользователя.
 */
@SuppressWarnings({"Lombok", "WeakerAccess"})
@Getter
@Setter
@ToString
public abstract class RouterSessionImpl implements RouterSession {
    /**
     * IP-Address роутера.
     */
    private String routerIp;

    /**
     * Портал, к которому авторизуется пользователь.
     */
    private String portalName;

    /**
     * Wifi сеть, к которой пытается подключиться пользователь.
     */
    private String ssidName;

    /**
     * Логин пользователя.
     */
    @Nullable
    private String userName;

    /**
     * Домен пользователя.
     */
    private String userDomain;

    /**
     * MAC адрес устройства пользователя.
     */
    private String userMac;

    /**
     * IP-адрес устройства пользователя.
     */
    private String userIp;

    /**
     * Доменное имя точки доступа, к которой подключается пользователь.
     */
    @Nullable
    private String apDomain;

    /**
     * Уникальный идентификатор сессии.
     */
    private String sessionId;

    /**
     * MAC адрес роутера.
     */
    private String routerMac;

    /**
     * Флаг, прошел ли атворизацию.
     */
    private boolean authorized;
}
