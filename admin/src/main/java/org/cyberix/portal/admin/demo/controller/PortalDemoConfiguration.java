/*
 * Builds the demo application's Spring context by scanning the shared web commons package and the
 * demo package for components, then importing the demo MVC configuration.
 */
package org.cyberix.portal.admin.demo.controller;

import org.cyberix.portal.admin.demo.PortalDemoMvcConfiguration;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ComponentScans;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@ComponentScans({
        // The demo package scan also covers this controller package, so controllers such as the
        // resource redirects are registered without their own scan.
        @ComponentScan("org.cyberix.portal.web.commons"),
        @ComponentScan("org.cyberix.portal.admin.demo")
})
@Import(PortalDemoMvcConfiguration.class)
public class PortalDemoConfiguration {

}
