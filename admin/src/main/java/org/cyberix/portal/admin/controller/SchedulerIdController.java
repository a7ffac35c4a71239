/*
 * Handles a POST that stores a scheduler id in the current user's EpcSession, which wraps the HTTP
 * session, so later requests in that session can read it. The response body is empty.
 */
package org.cyberix.portal.admin.controller;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.math.NumberUtils;
import org.cyberix.portal.admin.bean.EpcSession;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class SchedulerIdController {

    @RequestMapping(value = "/scheduler-id-set", method = RequestMethod.POST)
    @ResponseBody
    public void setSchedulerId(
            @RequestParam("schedulerId") String schedulerIdStr,
            HttpServletRequest request
    ) {
        final EpcSession session =
                EpcSession.forHttpSession(request.getSession());

        // NumberUtils.toInt returns -1 when the parameter cannot be parsed as an int. For example,
        // "12" stores 12, while "abc" or "1.5" stores -1.
        session.setScheduleId(NumberUtils.toInt(schedulerIdStr, -1));
    }
}
