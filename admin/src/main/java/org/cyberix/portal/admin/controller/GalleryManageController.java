/*
 * Renders the gallery management page for the current user. As on the dashboard, it refreshes the
 * user bean through UserTools and turns a failure into a warning instead of an error page. It then
 * computes the user's UTC offset and tells the view whether the user may change the gallery.
 */
package org.cyberix.portal.admin.controller;

import java.time.Instant;
import java.time.ZoneId;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.tools.UserTools;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.exception.CyberixException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Контроллер страницы управления галереей
 */
@Controller
public class GalleryManageController {
    private static final Logger logger = LogManager.getFormatterLogger(GalleryManageController
            .class);

    private final UserTools userTools;

    public GalleryManageController(UserTools userTools, PortalDatabase database) {
        this.userTools = userTools;
    }

    @RequestMapping("/galleryManage.htm")
    public ModelAndView showGalleryManage() {
        final UserBean user = UserBeanSecurityContext.getCurrentUser();
        String warningMsg = null;
        try {
            // Errors are logged and replaced by a localized warning; the remaining steps run on
            // the bean as it is.
            userTools.fillUserBean(user);
        } catch (CyberixException ex) {
            logger.error("unable to retrieve authUser from nbi!", ex);
            warningMsg = MessageService.getMessage("gallery.nbi_error");
        }

        final String timezoneId = user.getUserTimezone();
        int userTimeOffset = 0;
        // The current offset of the stored zone in seconds, so it reflects daylight saving at
        // request time; no zone means 0.
        if (timezoneId != null) {
            userTimeOffset = ZoneId.of(timezoneId).getRules().getOffset(Instant.now())
                    .getTotalSeconds();
        }

        final ModelAndView modelAndView = new ModelAndView("galleryManage");
        modelAndView.addObject("userTimeOffset", userTimeOffset);
        modelAndView.addObject("warningMsg", StringUtils.defaultString(warningMsg));
        // Only the GALLERY write authority enables editing; without it the view gets false.
        modelAndView.addObject("writeAllowed", user.getAuthorities().contains(Authorities.GALLERY
                .write()));
        return modelAndView;
    }
}
