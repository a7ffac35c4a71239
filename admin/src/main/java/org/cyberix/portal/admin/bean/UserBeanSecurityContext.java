package org.cyberix.portal.admin.bean;

import org.apache.commons.lang3.tuple.Pair;
import org.cyberix.portal.admin.auth.sso.AccessToken;
import org.jetbrains.annotations.NotNull;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Подсистема контекста безопасности для бина пользователя
 * <p>
 * Взаимодействует с {@link SecurityContextHolder}
 */
public final class UserBeanSecurityContext {

    /**
     * Только "класс-утилита"
     */
    private UserBeanSecurityContext() throws IllegalAccessException {
        // Throwing here also blocks instantiation through reflection.
        throw new IllegalAccessException("Utility class can not be instantiated");
    }

    /**
     * Взять из контекста безопасности информацию о текущем пользователе
     * <p>
     * Если пользователь не авторизован выбрасывает доступ налево
     *
     * @return текущий пользователь (залогиненый)
     * @throws AccessDeniedException Случилось странное событие, анонимный пользователь пытается достучаться до ресурса
     */
    @NotNull
    public static UserBean getCurrentUser() throws AccessDeniedException {
        // SecurityContextHolder keeps the context per thread under its default strategy, so this
        // is the user of the current request.
        SecurityContext context = SecurityContextHolder.getContext();

        Authentication authentication = context.getAuthentication();
        if (authentication != null) {
            Object principal = authentication.getPrincipal();
            // A principal of any other type, such as an anonymous one, is denied just like a
            // missing authentication.
            if (principal instanceof UserBean) {
                return (UserBean) principal;
            }
        }
        throw new AccessDeniedException("Access denied: user is not authenticated");
    }

    /**
     * Устанавливает текущему пользователю переданные токены и возвращает его.
     * Если пользователь вошёл не через SSO, то метод не делает ничего
     */
    public static UserBean updateUserTokens(Pair<AccessToken, String> tokens) {
        // Throws AccessDeniedException before the tokens are read when no user is logged in.
        UserBean currentUser = getCurrentUser();

        // Non-SSO users are returned unchanged and the given tokens are ignored.
        if (!currentUser.isSSO()) {
            return currentUser;
        }

        // обновляем вообще оба токена
        AccessToken newToken = tokens.getLeft();
        String newRefreshToken = tokens.getRight();

        // Both values are stored exactly as given, including nulls.
        currentUser.setAccessToken(newToken);
        currentUser.setRefreshToken(newRefreshToken);

        return currentUser;
    }
}
