package org.cyberix.portal.admin.elvis;

import org.cyberix.portal.core.Portal;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Вспомогательный класс для формирования ответов сервера и обработки запросов в Elvis API
 *
 */
public final class ElvisResponseUtils {

    /**
     * Принимает исключение, возвращает JSON-объект, содержащий поле <code>description</code> с описанием ошибки
     *
     * @param cause перехваченное исключение
     * @return JSON-объект для обработки
     */
    @NotNull
    public static JSONObject buildErrorMessage(@NotNull Throwable cause) {
        // If the exception message is null, org.json's put drops the key, so the object has no
        // description field at all.
        JSONObject error = new JSONObject();
        error.put("description", cause.getMessage());
        return error;
    }

    public static JSONObject portalToJsonObject(Portal portal) {
        JSONObject result = new JSONObject();
        result.put("id", portal.getId());
        result.put("name", portal.getName());
        result.put("domain", portal.getScope().toDomainString());
        return result;
    }

    /**
     * Throwing here blocks creation through reflection as well as through a direct call.
     */
    private ElvisResponseUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
