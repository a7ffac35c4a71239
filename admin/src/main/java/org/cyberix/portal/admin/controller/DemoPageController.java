/*
 * Maps /demo.htm to the demoLogin view and passes no model data.
 */
package org.cyberix.portal.admin.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class DemoPageController {
	@RequestMapping("/demo.htm")
	public ModelAndView handle403Page() {
		return new ModelAndView("demoLogin");
	}
}
