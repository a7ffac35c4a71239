/*
 * Answers GET requests for vpScheduleManage.htm by returning the vpScheduleManage view with an
 * empty model.
 */
package org.cyberix.portal.admin.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Обработчик запросов к странице управления расписанием.
 */
@Controller
public class VpScheduleManageController {

    @RequestMapping(value = "vpScheduleManage.htm", method = RequestMethod.GET)
    public ModelAndView getPage() {
        // Spring's view resolver looks up this name, so it must match the page template's name.
        return new ModelAndView("vpScheduleManage");
    }
}
