/*
 * Reads a standard payload value from a decoded token through a getter function. It fails with a
 * NullPointerException when the getter returns null.
 */
package org.cyberix.portal.admin.auth.jwt;

import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.Payload;

import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

class PayloadField<T> implements Field<T> {
    private final String name;
    private final Function<Payload, T> reader;

    PayloadField(String name, Function<Payload, T> reader) {
        this.name = Objects.requireNonNull(name, "Field name must not be null");
        this.reader = Objects.requireNonNull(reader, "Field reader must not be null");
    }

    @Override
    public @NotNull T read(@NotNull DecodedJWT token) {
        // The token is passed directly because a DecodedJWT is itself a Payload. The name is used
        // only for the error text.
        return Objects.requireNonNull(reader.apply(token), "Token field \"" + name + "\" is missing");
    }
}
