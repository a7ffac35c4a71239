package org.cyberix.portal.admin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;

/**
 * The key pair of the API tokens, made when the tests start: its public half goes to the file that
 * validation.public_key of admin-test.conf names, before the program starts.
 */
final class ApiTokens {

    static final Path PUBLIC_KEY = Path.of("target/api-token-public.pem");

    private static final KeyPair KEYS = newKeyPair();

    static {
        try {
            Files.createDirectories(PUBLIC_KEY.getParent());
            Files.writeString(PUBLIC_KEY, "-----BEGIN PUBLIC KEY-----\n"
                    + Base64.getMimeEncoder().encodeToString(KEYS.getPublic().getEncoded())
                    + "\n-----END PUBLIC KEY-----\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ApiTokens() {
    }

    /** Makes sure the public key is written: the first use of this class writes it. */
    static void writePublicKey() {
    }

    /** A token of the given claims signed with the tests' key. */
    static String sign(JWTCreator.Builder token) {
        return sign(token, KEYS);
    }

    /** A token signed with a key the program does not know. */
    static String signWithForeignKey(JWTCreator.Builder token) {
        return sign(token, newKeyPair());
    }

    /** An access token of the superuser role, which grants every right on every domain. */
    static String superuser() {
        return sign(JWT.create().withSubject("api-admin").withClaim("type", "access")
                .withArrayClaim("auth", new String[]{"ROLE_SUPERUSER"}));
    }

    private static String sign(JWTCreator.Builder token, KeyPair keys) {
        return token.sign(Algorithm.RSA256((RSAPublicKey) keys.getPublic(), (RSAPrivateKey) keys.getPrivate()));
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
