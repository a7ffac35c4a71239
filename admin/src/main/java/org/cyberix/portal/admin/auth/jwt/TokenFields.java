/*
 * Holds the shared readers for the token type, the subject and three string-list claims of a
 * decoded JWT. Each read returns a non-null value or throws a NullPointerException.
 */
package org.cyberix.portal.admin.auth.jwt;

import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.Payload;

import java.util.List;

public final class TokenFields {
    public static final Field<String> TYPE = new ClaimField<>("type", Claim::asString);
    /**
     * The label is used only in error messages, and the value comes from the standard subject
     * field.
     */
    public static final Field<String> USER = new PayloadField<>("user (subject)", Payload::getSubject);
    public static final Field<List<String>> ROLES = new ClaimField<>("auth", claim -> claim.asList(String.class));
    public static final Field<List<String>> DOMAINS = new ClaimField<>("domains", claim -> claim.asList(String.class));
    public static final Field<List<String>> AUTHORITIES = new ClaimField<>("authorities", claim -> claim.asList(String.class));

    /**
     * Throwing here means even a reflective call cannot create an instance, so the class stays a
     * holder of constants.
     */
    private TokenFields() {
        throw new UnsupportedOperationException();
    }
}
