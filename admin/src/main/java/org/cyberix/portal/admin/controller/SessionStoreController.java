package org.cyberix.portal.admin.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.bean.SessionStoreBean;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.tools.SessionTools;
import org.json.JSONObject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * controller linking session store bean
 */

@Controller
public class SessionStoreController {

    private static final Logger logger = LogManager.getFormatterLogger(SessionStoreController.class);

    private final SessionStoreBean sessionStoreBean;

    public SessionStoreController(final SessionStoreBean sessionStoreBean) {
        this.sessionStoreBean = sessionStoreBean;
    }

    /**
     * Exchanges a stored uuid for a session id. The JSESSIONID cookie is set to the stored session
     * and the browser is redirected to the main page. A missing or unknown uuid gets the "error" view.
     */
    @SuppressWarnings("unused")
    @RequestMapping(value = "/getsession.htm", method = RequestMethod.GET)
    public String getSessionForUuid(final HttpServletRequest req,
            final HttpServletResponse response) {
        final String uuid = req.getParameter("uuid");
        if (uuid != null) {
            final String session = sessionStoreBean.get(uuid);
            if (session != null) {
                // The cookie path is the context path plus "/", e.g. "/admin/" for context
                // "/admin", so the cookie covers the whole application.
                final String path = req.getContextPath() + "/";
                response.addCookie(SessionTools.createCookie("JSESSIONID", session, path));
                return "redirect:main.htm";
            }
        }
        return "error";
    }

    /**
     * Returns the uuid stored for the caller's own session as JSON: {"result":{"text":"<uuid>"}}
     * when found, {"error":{"text":"..."}} otherwise.
     */
    @SuppressWarnings("unused")
    @RequestMapping(value = "/getuuid.htm", method = RequestMethod.GET)
    @ResponseBody
    public String getUuidForSession(final HttpServletRequest req, final HttpServletResponse resp) {
        // getSession() creates a session when none exists yet.
        final String sessionId = req.getSession().getId();
        final JSONObject jsonText = new JSONObject();
        final JSONObject jsonResponse = new JSONObject();
        logger.debug("User authorized: %s", UserBean.isAuthenticated());
        if (sessionId == null) {
            jsonText.put("text", "session id is not set");
            jsonResponse.put("error", jsonText);
        } else {
            final String uuid = sessionStoreBean.findUuidForSession(sessionId);
            if (uuid == null) {
                jsonText.put("text", "session id not found in the store");
                jsonResponse.put("error", jsonText);
            } else {
                jsonText.put("text", uuid);
                jsonResponse.put("result", jsonText);
            }
        }
        return jsonResponse.toString();
    }
}
