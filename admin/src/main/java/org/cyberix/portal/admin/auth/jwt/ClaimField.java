/*
 * Reads one named JWT claim and converts it with a supplied function. A missing claim and a
 * conversion that returns null both become a NullPointerException naming the claim, so callers get
 * either a non-null value or an exception.
 */
package org.cyberix.portal.admin.auth.jwt;

import com.auth0.jwt.impl.NullClaim;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

class ClaimField<T> implements Field<T> {
    private final String name;
    private final Function<Claim, T> reader;

    ClaimField(String name, Function<Claim, T> reader) {
        this.name = Objects.requireNonNull(name, "Field name must not be null");
        this.reader = Objects.requireNonNull(reader, "Field reader must not be null");
    }

    @Override
    public @NotNull T read(@NotNull DecodedJWT token) {
        final Claim claim = token.getClaim(name);
        // The auth0 library returns a NullClaim object rather than null for a missing name, so
        // absence is detected by type and not by a null check.
        if (claim instanceof NullClaim) {
            throw new NullPointerException("Token claim \"" + name + "\" is missing");
        }
        // Converters such as asString return null when the stored value has another type, and that
        // null is reported here.
        return Objects.requireNonNull(reader.apply(claim), "Token claim \"" + name + "\" has invalid type");
    }
}
