/*
 * Supplies controller method parameters of type Portal from the request parameters portal_id or
 * portal_name, looked up through the portals DAO taken from the database at construction.
 * resolveArgument picks the lookup path, and the private helpers turn each failure into an
 * ElvisException carrying an HTTP status: 400 for a missing or non-integer parameter, 404 for an
 * unknown portal.
 */
package org.cyberix.portal.admin.elvis.spring.resolver;

import javax.servlet.http.HttpServletRequest;

import org.cyberix.portal.admin.elvis.exception.ElvisException;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PortalsDao;
import org.cyberix.portal.database.exceptions.EntityNotFoundException;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

@Component
public class HandlerPortalArgumentResolver implements HandlerMethodArgumentResolver {
  private static final String PORTAL_ID_PARAM = "portal_id";
  private static final String PORTAL_NAME_PARAM = "portal_name";

  private PortalsDao portals;

  public HandlerPortalArgumentResolver(final PortalDatabase database) {
    portals = database.getPortals();
  }

  @Override
  public boolean supportsParameter(final MethodParameter parameter) {
    // Class equality matches only parameters declared exactly as Portal, not its subclasses or
    // supertypes.
    return parameter.getParameterType().equals(Portal.class);
  }

  @Override
  public Object resolveArgument(final MethodParameter parameter,
                                 final ModelAndViewContainer mavContainer,
                                 final NativeWebRequest webRequest,
                                 final WebDataBinderFactory binderFactory)
          throws ElvisException {
    final HttpServletRequest request = (HttpServletRequest) webRequest.getNativeRequest();
    final String idParam = request.getParameter(PORTAL_ID_PARAM);
    final String portalName = request.getParameter(PORTAL_NAME_PARAM);

    // Only when both parameters are absent is this 400 raised, and its message names both
    // parameter names.
    if (idParam == null && portalName == null)
      throw new ElvisException(HttpStatus.BAD_REQUEST,
              MessageService.getMessage(
                      "elvis.missing.param",
                              PORTAL_ID_PARAM +", " +PORTAL_NAME_PARAM
              )
      );
    // When both parameters are sent, portal_id wins and portal_name is never read.
    if (idParam != null) {
      // If parameter empty or not number
      int portalId = extractPortalId(idParam);
      return getPortalById(portalId);
    }

    return getPortalByName(portalName);
  }

  private Portal getPortalById(final int portalId)
          throws ElvisException {
    try {
      // A missing id surfaces as EntityNotFoundException, which becomes a 404 that keeps the
      // original exception as its cause.
      return portals.get(portalId);
    } catch (EntityNotFoundException e) {
      final String errorMessage = "Portal not found with id = " + portalId;
      throw new ElvisException(HttpStatus.NOT_FOUND, errorMessage, e);
    }
  }

  private Portal getPortalByName(final String portalName)
          throws ElvisException {
    // A name lookup signals absence with null rather than an exception, so the null check below is
    // what produces the 404.
    final Portal portal = portals.findByName(portalName);

    if (portal == null) {
      final String errorMessage = "Portal not found with name = " + portalName;
      throw new ElvisException(HttpStatus.NOT_FOUND, errorMessage);
    }

    return portal;
  }

  private int extractPortalId(final String idParam) throws ElvisException {
    try {
      // For example "12" gives 12, while "", "12a" or "3000000000" (past int range) throw
      // NumberFormatException and become a 400 without the cause attached.
      return Integer.parseInt(idParam);
    } catch (NumberFormatException e) {
      throw new ElvisException(
              HttpStatus.BAD_REQUEST,
              "Parameter " + PORTAL_ID_PARAM + " must be a valid integer"
      );
    }
  }
}
