/*
 * Pre-handle stage that throws AccessLimitedException when the request's session holds a true
 * "access.limited" flag. Requests whose annotation disables checks pass untouched.
 */
package org.cyberix.portal.app.pipeline.stages;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.ObjectUtils;
import org.cyberix.portal.app.pipeline.PreHandleStage;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.exception.AccessLimitedException;
import org.springframework.stereotype.Component;

/**
 * Проверка ограничения доступа, отмеченного в сессии.
 */
@Component
public class AccessLimitedCheck implements PreHandleStage {
    @Override
    public void preprocess(HttpServletRequest request, WrapRequest annotation) {
        if (!annotation.performChecks()) {
            return;
        }
        // getSession() creates a session if none exists, so a new visitor gets an empty session
        // and passes.
        HttpSession session = request.getSession();
        Boolean accessLimited = (Boolean) session.getAttribute(
                "access.limited");
        // A missing attribute becomes false, so only an explicit true blocks the request.
        if (ObjectUtils.defaultIfNull(accessLimited, false)) {
            throw new AccessLimitedException();
        }
    }
}
