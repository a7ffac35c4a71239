/*
 * Checks RS256-signed JWTs against an RSA public key read as PEM from the path in the
 * validation.public_key property when the bean is created. A missing or unreadable key file only
 * logs and leaves the verifier null, so construction still succeeds but every decode call then
 * fails. Other IOException or CyberixException from key loading propagate and abort bean creation.
 */
package org.cyberix.portal.admin.filter;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.security.interfaces.RSAPublicKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.tools.PemUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class JwtDecoder {
  private static final Logger logger = LogManager.getFormatterLogger();
  private static final String ALGORITHM = "RSA";

  private JWTVerifier verifier;

  public JwtDecoder(@Value("${validation.public_key}")
                    String publicKeyPath) throws IOException, CyberixException {
    try {
      verifier = forRSA(publicKeyPath);
    } catch (FileNotFoundException e) {
      verifier = null;
      logger.warn("Couldn't find Doors public key at %s", publicKeyPath);
    } catch (AccessDeniedException e) {
      verifier = null;
      logger.error("Couldn't read Doors public key at %s, access denied", publicKeyPath, e);
    }
  }

  private static JWTVerifier forRSA(String publicKeyPath) throws IOException, CyberixException {
    RSAPublicKey publicKey = (RSAPublicKey) PemUtils.readPublicKeyFromFile(publicKeyPath, ALGORITHM);
    // Passing null as the private key makes this algorithm usable only for verifying signatures,
    // not for signing.
    Algorithm algorithm = Algorithm.RSA256(publicKey, null);
    // Only the algorithm is configured, so no issuer, audience or custom claim is required.
    return JWT.require(algorithm)
            .build();
  }

  public DecodedJWT decode(String accessToken) throws JWTVerificationException {
    // Throwing the library's own verification exception lets callers handle a missing key exactly
    // like an invalid token.
    if (verifier == null) throw new JWTVerificationException("Public key not set");
    return verifier.verify(accessToken);
  }
}
