package org.cyberix.portal.app.pipeline.stages;

import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.Router;
import org.cyberix.portal.app.pipeline.PreHandleStage;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.pipeline.specific.RouterSessionFactory;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.BrasProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.EncodedException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.object.RouterSession;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Определение типа оборудования (cisco, point, bras) и создание соответсвующей {@link RouterSession} в {@link HttpSession}
 * <p>
 * По итогу проверки в {@link HttpSession} в атрибуте {@code routerSession} будет хранится {@link RouterSession},
 * а в атрибуте {@link #ROUTER_SESSION_ATTRIBUTE_KEY} выбранный {@link Router} <br>
 * Выбор типа оборудования выполняется в {@link #detectRouter(HttpServletRequest)} <p>
 * {@link RouterSession} определяется фабрикой оборудования.
 * <p>
 * Так же проверяет, выключен ли BRAS, если да, кидает исключение
 */
@Component
public class RouterSessionDetection implements PreHandleStage {

    /**
     * The parameter and the session key share the value "router" but are separate constants, so
     * they can diverge.
     */
    public static final String ROUTER_REQUEST_PARAMETER = "router";
    public static final String ROUTER_SESSION_ATTRIBUTE_KEY = "router";

    private final PropertiesDao propertiesDao;
    private final Map<String, RouterSessionFactory> factoryMap;
    private static final Logger logger = LogManager.getFormatterLogger(RouterSessionDetection.class);

    public RouterSessionDetection(final PortalDatabase database,
                                  final Map<String, RouterSessionFactory> factoryMap) {
        this.propertiesDao = database.getProperties();
        this.factoryMap = factoryMap;
    }

    @Override
    public void preprocess(final HttpServletRequest request, final WrapRequest annotation) {
        final Router router = detectRouter(request);
        // Spring fills a Map<String, Bean> keyed by bean name, so factory bean names must equal
        // Router ids.
        final RouterSessionFactory factory = factoryMap.get(router.getId());

        if (factory == null) {
            throw new IllegalStateException("Not supported: " + router);
        }

        // The enabled flag is read from the global BRAS group (null portal id) and is checked only
        // for BRAS.
        if (router == Router.BRAS) {
            PropertyGroup bras = propertiesDao.getGroup(Module.BRAS, null);
            boolean enabled = propertiesDao.getSingleValueOrDefault(bras, BrasProperties.ENABLED);
            if (!enabled) {
                throw new EncodedException(ErrorCode.BRAS_DISABLED);
            }
        }

        RouterSession session = factory.getSession(request);
        // Stored under "routerSession", a key separate from the Router stored under
        // ROUTER_SESSION_ATTRIBUTE_KEY.
        request.getSession().setAttribute("routerSession", session);
    }

    /**
     * Выбор типа оборудования <br>
     * <ul>
     *     <li>Если в запросе передается параметр {@link #ROUTER_REQUEST_PARAMETER}, то сохранить значение в сессию {@link HttpSession} {@link #ROUTER_SESSION_ATTRIBUTE_KEY}
     *     <li>Если в uri присутсвует хелпер /cisco, то оборудование CISCO
     *     <li>Если в сессии хранится параметр от прошлого запроса, и его не нашли в запросе или в uri, то взять его от прошлого {@link #getRouterFromSession(HttpServletRequest)}
     *     <li>Иначе используется ACCESS_POINT
     * </ul>
     *
     * @param request - входной запрос
     * @return Тип оборудования, используемы в системе
     */
    private Router detectRouter(final HttpServletRequest request) {
        // Priority order: request parameter, then the /cisco path segment, then the router stored
        // in the session, then ACCESS_POINT.
        Optional<Router> routerFromRequest = getRouterFromRequest(request);
        if (routerFromRequest.isPresent()) {
            logger.info(() -> "Router detected as " + routerFromRequest.get() + " from portal request");
            // An explicit parameter replaces whatever router the session already holds.
            setRouterInHttpSessionIfNotPresent(request, routerFromRequest.get());
            return routerFromRequest.get();
        }

        Optional<Router> ciscoRouter = getFromPathParameter(request, Router.CISCO.getId());
        if (ciscoRouter.isPresent()) {
            logger.info(() -> "Router detected as " + ciscoRouter.get() + " from path parameter: cisco");
            setRouterInHttpSessionIfNotPresent(request, ciscoRouter.get());
            return ciscoRouter.get();
        }

        // The session value is used only when neither the request nor the path names a router, and
        // it is not rewritten.
        Optional<Router> routerFromSession = getRouterFromSession(request);
        if (routerFromSession.isPresent()) {
            logger.info(() -> "Router detected as " + routerFromSession.get() + " from portal http session");
            return routerFromSession.get();
        }

        logger.warn(() -> "Unable to determine router, falling back to " + Router.ACCESS_POINT);
        // The session held no router here, so ACCESS_POINT is stored and later requests reuse it.
        setRouterInHttpSessionIfNotPresent(request, Router.ACCESS_POINT);
        return Router.ACCESS_POINT;
    }

    private Optional<Router> getRouterFromSession(HttpServletRequest request) {
        // Yields empty when the session has no router attribute.
        return Optional.ofNullable(request.getSession())
                .map(session -> (Router) session.getAttribute(ROUTER_SESSION_ATTRIBUTE_KEY));
    }

    private Optional<Router> getRouterFromRequest(HttpServletRequest request) {
        return Optional.ofNullable(request.getParameter(ROUTER_REQUEST_PARAMETER))
                .map(Router::getById);
    }

    private Optional<Router> getFromPathParameter(HttpServletRequest request, String pathParameter) {
        // getRequestURI excludes the query string. Whole segments are compared, so "/x/cisco"
        // matches but "/ciscoweb" does not.
        return UriComponentsBuilder.fromUriString(request.getRequestURI()).build().getPathSegments().stream()
                .filter(pathParameter::equals)
                .map(Router::getById)
                .findFirst();
    }

    private void setRouterInHttpSessionIfNotPresent(HttpServletRequest request, Router router) {
        Router routerFromSession = (Router) request.getSession().getAttribute(ROUTER_SESSION_ATTRIBUTE_KEY);
        // Writes when nothing is stored and also when a different router is stored.
        if (routerFromSession == null || routerFromSession != router) {
            request.getSession().setAttribute(ROUTER_SESSION_ATTRIBUTE_KEY, router);
        }
    }
}
