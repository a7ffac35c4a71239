/*
 * Before a handler runs, this stage looks up the portal named in the router session and stores it
 * as a request attribute, and handlers read it back through the static getter. The stage must run
 * before getPortal is called for the same request, or getPortal throws IllegalStateException. An
 * unknown portal name ends the request with an encoded PORTAL_NOT_FOUND error.
 */
package org.cyberix.portal.app.pipeline.stages;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.pipeline.PreHandleStage;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PortalsDao;
import org.cyberix.portal.exception.EncodedException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.object.RouterSession;
import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

/**
 * Перед всем делом - грузит информацию по порталу в отдельный реквест атрибут для hotspot приложения
 */
@Component
public class PortalLoad implements PreHandleStage {

	public final static Logger logger = LogManager.getFormatterLogger(PortalLoad.class);

	public static final String REQUEST_ATTR = "hotspot.portal";

	private final PortalsDao portalsDao;

	public PortalLoad(PortalDatabase database) {
		this.portalsDao = database.getPortals();
	}

	@Override
	public void preprocess(HttpServletRequest request, WrapRequest annotation) {
		// getSession() with no argument creates an HTTP session if none exists, so the router
		// session is always read from some session.
		RouterSession routerSession = RouterSession.forHttpSession(request.getSession());

		Portal portal = portalsDao.findByName(routerSession.getPortalName());

		if (portal == null) {
			logger.error("No such portal with name: "+routerSession.getPortalName());
			throw new EncodedException(ErrorCode.PORTAL_NOT_FOUND);
		}

		request.setAttribute(PortalLoad.REQUEST_ATTR, portal);
	}

	@NotNull
	public static Portal getPortal(HttpServletRequest request) {
		Portal portal = (Portal) request.getAttribute(PortalLoad.REQUEST_ATTR);
		if (portal == null) {
			throw new IllegalStateException("Portal is not loaded");
		}
		return portal;
	}

}
