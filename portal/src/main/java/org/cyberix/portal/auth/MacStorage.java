package org.cyberix.portal.auth;

import javax.servlet.http.HttpServletRequest;

import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.HotspotUser;

/**
 * Интерфейс взаимодействия с хранилищем авторизованных по mac-адресу пользователей.
 */
public interface MacStorage {

    /**
     * Регистрация mac-адреса абонента на основе его логина, домена и mac-адреса
     *
     * @param user учетные данные и mac-адрес пользователя
     */
    void registerMac(HotspotUser user);

    /**
     * Удаление информации о пользователе из хранилища mac-адресов
     *
     * @param hotspotKey mac-адрес хотспота пользователя
     */
    void removeMac(HotspotKey hotspotKey);

    /**
     * Получение искомого абонента по mac-адресу (в том числе с помощью внешних сервисов) и {@link HotspotUser}
     *
     * @param request    HTTP-запрос пользователя. Используется при создании фейкового пользователя (SATS).
     * @param hotspotKey комплект: mac хотспота, MACID
     * @return объект HotspotUser, если он найден; null, если требуется стандартная авторизация
     */
    HotspotUser getUserByMac(HttpServletRequest request, HotspotKey hotspotKey);
}
