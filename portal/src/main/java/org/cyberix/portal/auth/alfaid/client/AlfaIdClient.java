package org.cyberix.portal.auth.alfaid.client;

import org.cyberix.portal.core.property.Values;
import org.json.JSONObject;

/**
 * Implemented by an HTTP client and by a disabled variant that returns null or an empty
 * JSONObject, so callers must treat those results as failure.
 */
public interface AlfaIdClient {
    /**
     * Выполняет попытку получить от сервиса аутентификации Альфа Банк
     * токен доступа к пользователю по переданному коду аутентификации
     *
     * @param authCode код аутентификации, предоставленный сервисом
     * @param redirectUri домен, на который был перенаправлен пользователь сервисом аутентификации
     * Должен совпадать с заданным ранее при регистрации приложения в {@code AlfaId}
     * @param properties Узел со значениями свойств сервиса, полученными из базы данных портала
     * @return токен доступа или {@code null}, если получить его не удалось
     */
    String getAccessToken(String authCode, String redirectUri, Values properties);

    /**
     * Получает от {@code AlfaId} информацию о пользователе по переданному токену
     *
     * @param accessToken токе доступа к пользователю
     * @return набор данных, предоставленный Альфа Банком о владельце токена
     */
    JSONObject getUserInfo(String accessToken);

    /**
     * Освобождает ресурсы клиента при переконфигурации или остановке
     */
    void destroy();
}
