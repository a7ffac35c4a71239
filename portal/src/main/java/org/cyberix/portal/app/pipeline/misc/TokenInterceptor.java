/*
 * Spring MVC interceptor that admits a request either by a signed, unexpired JWT in the
 * Authorization header or by a "token" parameter equal to the stored service token. Requests using
 * the service token are tracked in a static map keyed by session id. preHandle refuses a token
 * already held by another request and afterCompletion releases it, so the two calls must pair up.
 * Without a readable public key, only the service token path is used.
 */
package org.cyberix.portal.app.pipeline.misc;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.security.PublicKey;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.EpcProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.CachedDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.tools.PemUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Интерецптор, отвечающий за проверку сервисного токенпа.
 */
@Component
public class TokenInterceptor extends HandlerInterceptorAdapter {

  private static final Logger logger = LogManager.getFormatterLogger(TokenInterceptor.class);

  /**
   * Static, so it is shared by every instance of the interceptor; maps session id to the service
   * token in use.
   */
  private static final ConcurrentMap<String, String> ACTIVE_TOKENS = new ConcurrentHashMap<>();
  private static final String ALGORITHM = "RSA";

  private final PropertiesDao propertiesDao;
  /**
   * Null when the key file is missing or unreadable; then the JWT check is skipped for every
   * request.
   */
  private JwtParser parser;

  public TokenInterceptor(final PortalDatabase portalDatabase,
                          @Value("${validation.public_key}") final String key)
      throws IOException, CyberixException {
    propertiesDao = portalDatabase.getProperties();
    try {
      final PublicKey publicKey = PemUtils.readPublicKeyFromFile(key, ALGORITHM);
      this.parser = Jwts.parser().verifyWith(publicKey).build();
    } catch (final FileNotFoundException e) {
      this.parser = null;
      logger.warn("Couldn't find Doors public key at %s", key);
    } catch (final AccessDeniedException e) {
      this.parser = null;
      logger.error("Couldn't read Doors public key at %s, access denied", key, e);
    }
  }

  @Override
  public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response,
      final Object handler) {
    // The cache is dropped on every request, so a changed service token takes effect right away.
    if (propertiesDao instanceof CachedDao) {
      ((CachedDao) propertiesDao).invalidateCache();
    }

    final String authHeader = request.getHeader("Authorization");
    if (parser != null && authHeader != null) {
      // Example: "Bearer abc" becomes "abc". All occurrences of "Bearer" are removed, not just a
      // leading one.
      final String incomingJWT = authHeader.replace("Bearer", "").trim();
      // A JWT that fails validation is not rejected outright; the request falls through to the
      // service token check.
      if (isValidJWT(incomingJWT)) {
        return true;
      }
    }

    final String incomingToken = request.getParameter("token");
    final PropertyGroup epcGroup = propertiesDao.getGroup(Module.CONSTRUCTOR, null);
    final String serviceToken = propertiesDao.getSingleValue(epcGroup,
        EpcProperties.SERVICE_TOKEN);

    // If no service token is stored, every request on this path gets 403.
    if (serviceToken == null || !serviceToken.equals(incomingToken)) {
      logger.warn("Service token mismatch: got [" + incomingToken + "]");
      response.setStatus(HttpStatus.FORBIDDEN.value());
      return false;
    } else {
      final String session = request.getSession().getId();
      // A token held by any session is refused, so one token serves one request at a time until
      // afterCompletion releases it.
      if (ACTIVE_TOKENS.containsValue(incomingToken)) {
        logger.warn("Concurrent duplicate token for session " + session);
        response.setStatus(HttpStatus.FORBIDDEN.value());
        return false;
      }
      // getSession creates a session when none exists, so each request here has an id to key the
      // entry.
      ACTIVE_TOKENS.put(session, incomingToken);
    }
    return true;
  }

  @Override
  public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler,
                         Exception ex) throws Exception {
    // Removes by session id. On the JWT path nothing was stored, so this removes nothing.
    ACTIVE_TOKENS.remove(request.getSession().getId());
  }

  private boolean isValidJWT(final String JWT) {
    final Jws<Claims> claims;
    try {
      // Any parsing or signature failure is logged and gives false, so it never escapes to
      // preHandle.
      claims = parser.parseSignedClaims(JWT);
    } catch (final Exception e) {
      logger.error("Error happened during JWT parsing: ", e);
      return false;
    }

    final Date now = new Date();
    final Date exp = claims.getPayload().getExpiration();
    // A token without an expiration claim is not accepted
    return exp != null && now.before(exp);
  }
}
