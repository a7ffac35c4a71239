/*
 * Answers GET requests on /idle by writing a success reply through AjaxTools, reading no request
 * input.
 */
package org.cyberix.portal.admin.controller;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.cyberix.portal.admin.tools.AjaxTools;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class PortalPingController {
    @RequestMapping(value = "/idle", method = RequestMethod.GET)
    public Void pingHandler(HttpServletResponse response)
            throws IOException {
        AjaxTools.sendSuccess(response);
        // The reply is written straight to the response, so no model or view is returned.
        return null;
    }
}
