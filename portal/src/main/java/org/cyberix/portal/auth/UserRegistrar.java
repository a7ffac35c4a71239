package org.cyberix.portal.auth;

import java.util.List;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.object.MercuryAttribute;
import org.cyberix.portal.object.VerificationWay;
import org.jetbrains.annotations.NotNull;

/**
 * Сервис регистрации новых пользователей.
 */
public interface UserRegistrar {

    /**
     * Предрегистрация пользователя перед перенаправлением на страницу аутентифкации
     */
    @NotNull
    Registration registerUser(String login, String password, List<MercuryAttribute> additionalAttrs,
                              VerificationWay verifWay, HttpServletRequest request) throws CyberixException;

    /**
     * Данные предрегистрации, если есть для заданного MAC-адреса.
     */
    @Nullable
    Registration getRegistration(String clientMac);

    /**
     * Дополнительный API, чтобы указать, что аккаунт пользователя уже существует и хранится в базе данных
     */
    void setUserAccountExists(String clientMac);

    /**
     * Called when registration for the MAC is finished. The pre-registration for it is dropped, so
     * getRegistration returns null afterwards.
     */
    void onCompleteRegistration(String clientMac);
}
