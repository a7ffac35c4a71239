/*
 * Supplies the RouterSession belonging to an incoming HTTP request.
 */
package org.cyberix.portal.app.pipeline.specific;

import javax.servlet.http.HttpServletRequest;

import org.cyberix.portal.object.RouterSession;

public interface RouterSessionFactory {
	RouterSession getSession(HttpServletRequest request);
}
