/*
 * Builds the admin dashboard for the current user: refreshes the user bean from NBI through
 * UserTools, works out the user's current UTC offset, and passes role, operator details, login
 * time and an optional warning to the "dashboard" view.
 */
package org.cyberix.portal.admin.controller;

import java.time.Instant;
import java.time.ZoneId;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.tools.UserTools;
import org.cyberix.portal.exception.CyberixException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Контроллер для оформления главной страницы (dashboard)
 */
@Controller
public class DashboardController {
    private static final Logger logger = LogManager.getFormatterLogger(DashboardController.class);

    private final UserTools userTools;

    @Autowired
    public DashboardController(UserTools userTools) {
        this.userTools = userTools;
    }

    @RequestMapping("/dashboard.htm")
    public ModelAndView showDashboard() {
        final UserBean user = UserBeanSecurityContext.getCurrentUser();
        String warningMsg = null;
        // A failed refresh does not stop the page; the error is logged, a localized warning is
        // shown and the bean's existing fields are used.
        try {
            userTools.fillUserBean(user);
        } catch (CyberixException ex) {
            logger.error("Unable to retrieve user from NBI", ex);
            warningMsg = MessageService.getMessage("dashboard.nbi_error");
        }

        final String timezoneId = user.getUserTimezone();
        int userTimeOffset = 0;
        // The offset is taken in seconds at this moment, so it follows daylight saving;
        // "Asia/Tokyo" gives 32400, and without a timezone it stays 0, i.e. UTC.
        if (timezoneId != null) {
            userTimeOffset = ZoneId.of(timezoneId).getRules().getOffset(Instant.now())
                    .getTotalSeconds();
        }

        final ModelAndView modelAndView = new ModelAndView("dashboard");
        // defaultString turns null fields into empty strings so the view gets no null for these
        // values.
        modelAndView.addObject("role", StringUtils.defaultString(user.getRole()));
        modelAndView.addObject("operatorName", StringUtils.defaultString(user.getOperatorName()));
        modelAndView.addObject("operatorFamily", StringUtils.defaultString(user
                .getOperatorFamily()));
        modelAndView.addObject("userTimeOffset", userTimeOffset);
        // Login time is converted from milliseconds to whole seconds by integer division, e.g.
        // 123456789 ms becomes 123456.
        modelAndView.addObject("loginDate", user.getLoginDate().getTime() / 1000);
        modelAndView.addObject("warningMsg", StringUtils.defaultString(warningMsg));
        return modelAndView;
    }
}
