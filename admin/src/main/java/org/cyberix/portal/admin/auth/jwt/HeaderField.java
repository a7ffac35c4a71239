/*
 * Reads a value from a decoded token's JWT header. It uses either a standard header getter or a
 * reader that looks up a custom header claim by name. A null result becomes a NullPointerException
 * that names the field.
 */
package org.cyberix.portal.admin.auth.jwt;

import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.Header;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

class HeaderField<T> implements Field<T> {
    private final String name;
    private final Function<Header, T> defaultHeaderReader;
    private final BiFunction<Header, String, T> headerClaimReader;

    /**
     * With this constructor the name only labels the error message, because the getter alone picks
     * the value.
     */
    HeaderField(String name, Function<Header, T> defaultHeaderReader) {
        this.name = Objects.requireNonNull(name);
        this.defaultHeaderReader = Objects.requireNonNull(defaultHeaderReader);
        this.headerClaimReader = null;
    }

    /**
     * With this constructor the name is also the key handed to the reader, so it must match the
     * header claim's actual name.
     */
    HeaderField(String name, BiFunction<Header, String, T> headerClaimReader) {
        this.name = Objects.requireNonNull(name);
        this.defaultHeaderReader = null;
        this.headerClaimReader = Objects.requireNonNull(headerClaimReader);
    }

    @Override
    public @NotNull T read(@NotNull DecodedJWT token) {
        // Exactly one reader is non-null, depending on which constructor ran, and read branches on
        // that. A DecodedJWT is itself a Header, so it is passed directly.
        if (defaultHeaderReader != null) {
            return Objects.requireNonNull(defaultHeaderReader.apply(token), "Token header \"" + name + "\" is missing");
        }
        return Objects.requireNonNull(headerClaimReader.apply(token, name), "Token header claim \"" + name + "\" is missing");
    }
}
