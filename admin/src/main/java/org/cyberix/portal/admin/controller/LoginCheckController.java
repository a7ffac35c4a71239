/*
 * Lets the WiFi cabinet site ask from a browser whether a given login is the one signed in to this
 * admin session. Both handlers answer on "/isloggedin.htm" and set CORS headers that allow exactly
 * one origin, built from the WIFI_CAB module's protocol, host and port properties, with
 * credentials, so the browser sends the session cookie. The OPTIONS handler answers the preflight,
 * and the GET handler returns the JSON result.
 */
package org.cyberix.portal.admin.controller;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.WifiCabProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Контроллер проверки аутентификации пользователя
 */
@Controller
public class LoginCheckController {
    private static final Logger logger = LogManager.getFormatterLogger(LoginCheckController.class);
    private final PropertiesDao propertiesDao;

    @Autowired
    public LoginCheckController(PortalDatabase database) {
        this.propertiesDao = database.getProperties();
    }

    private String getWifiCabBaseUrl() {
        final Values properties = propertiesDao.getProperties(Module.WIFI_CAB);
        final String protocol = properties.get(WifiCabProperties.PROTOCOL);
        final String host = properties.get(WifiCabProperties.HOST);
        final Integer port = properties.get(WifiCabProperties.PORT);
        return String.format("%s://%s:%d", protocol, host, port);
    }

    /**
     * Специальный обработчик для OPTIONS запросов
     */
    @RequestMapping(value = "/isloggedin.htm", method = RequestMethod.OPTIONS)
    public Void isLoggedInOptions(HttpServletResponse response) {
        // Only the headers matter for the preflight; the handler returns null and builds no body.
        logger.debug("Got OPTIONS request");
        response.setHeader("Access-Control-Allow-Origin", getWifiCabBaseUrl());
        response.setHeader("Access-Control-Allow-Credentials", "true");
        return null;
    }

    /**
     * Контроллер для проверки статуса аутентификации пользователя
     *
     * @return - json вида {"result":{"authenticated":false}} или {"result":{"authenticated":true}}
     * <p>
     * Пример запроса:<br>
     * $ curl -k --cookie 'JSESSIONID=SESSION_ID_PLACEHOLDER'
     * https://localhost:8080/cyberix_portal_admin/isloggedin.htm?login=admin<br>
     * {"result":{"authenticated":true}}
     */
    @RequestMapping(value = "/isloggedin.htm", method = RequestMethod.GET)
    @ResponseBody
    public String isLoggedIn(@RequestParam(value = "login") String login, HttpServletResponse
            response) {
        response.setHeader("Access-Control-Allow-Origin", getWifiCabBaseUrl());
        response.setHeader("Access-Control-Allow-Credentials", "true");
        response.setHeader("Access-Control-Max-Age", "60");
        logger.debug("Got login check request for login %s", login);
        final JSONObject result = new JSONObject();
        final JSONObject data = new JSONObject();
        // A session that is not authenticated reports false whatever login was asked for.
        if (UserBean.isAuthenticated()) {
            final UserBean userBean = UserBeanSecurityContext.getCurrentUser();
            final String localUsername = userBean.getUsername();
            logger.debug("User authenticated with login %s", localUsername);
            // True only when the session's username equals the requested login exactly, case
            // included; a different signed-in user reports false.
            data.put("authenticated", localUsername.equals(login));
        } else {
            data.put("authenticated", false);
        }
        result.put("result", data);
        return result.toString();
    }
}
