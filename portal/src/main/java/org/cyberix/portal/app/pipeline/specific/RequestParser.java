/*
 * Shared parameter reader for the router session factories. A value found on the request is stored
 * in the HTTP session under its session key, so a later request missing a mandatory parameter can
 * reuse it. Each implementer supplies the exception thrown when neither source has the value.
 */
package org.cyberix.portal.app.pipeline.specific;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.exception.EncodedException;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

public interface RequestParser {
    /**
     * Interface fields are implicitly static and final, so every implementer shares this one
     * logger.
     */
    Logger logger = LogManager.getFormatterLogger(RequestParser.class);

    @Nullable
    @Contract("_, _, _, true -> !null")
    default String parseFromRequest(HttpServletRequest request, String paramKey, String sessionKey, boolean mandatory) {
        HttpSession session = request.getSession();
        String requestParameterValue = request.getParameter(paramKey);
        if (requestParameterValue != null) {
            session.setAttribute(sessionKey, requestParameterValue);
            logger.debug(() -> "Get param from http-request '" + paramKey + "': '" + requestParameterValue + "'");
        } else if (mandatory) {
            String sessionParameterValue = (String) session.getAttribute(sessionKey);
            if (sessionParameterValue != null)
                return sessionParameterValue; // fall back to the value stored by an earlier request
            logger.warn(() -> "Failed to find mandatory param in http-request with key '" + paramKey + "'");
            throw getMandatoryMissingException();
        }

        return requestParameterValue;
    }

    EncodedException getMandatoryMissingException();
}
