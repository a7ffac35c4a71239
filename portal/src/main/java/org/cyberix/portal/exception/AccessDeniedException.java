package org.cyberix.portal.exception;

import org.jetbrains.annotations.NotNull;

/**
 * Исключение возникает при неактивном статусе устройства или попытки аутентификации пользователя с блокированной учетной записью пользователя.
 * Данное исключение - это расширение служебного исключения {@link CyberixRuntimeException}.
 */
public class AccessDeniedException extends CyberixRuntimeException {

    private final String identityType;

    private final String listType;

    /**
     * Both values are stored as given; the getters are marked not null, so callers must pass
     * non-null type names.
     */
    public AccessDeniedException(@NotNull String identityType, @NotNull String listType) {
        this.identityType = identityType;
        this.listType = listType;
    }

    @NotNull
    public String getIdentityType() {
        return identityType;
    }

    @NotNull
    public String getListType() {
        return listType;
    }
}
