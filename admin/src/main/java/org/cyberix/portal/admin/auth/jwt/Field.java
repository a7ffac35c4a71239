package org.cyberix.portal.admin.auth.jwt;

import com.auth0.jwt.interfaces.DecodedJWT;

import org.jetbrains.annotations.NotNull;

/**
 * One typed value read from a decoded token. Failures are signalled by exception, never by null.
 */
public interface Field<T> {
    /**
     * Tries to read field value from token
     * @param token - decoded JWT token
     * @return field value
     * @throws NullPointerException if the field is missing or has invalid type
     */
    @NotNull T read(@NotNull DecodedJWT token);
}
