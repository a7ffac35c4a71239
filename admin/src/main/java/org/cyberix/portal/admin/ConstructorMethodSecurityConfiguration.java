/*
 * Turns on Spring method-level security and supplies the expression handler that evaluates method
 * security expressions, also registering it as a named bean.
 */
package org.cyberix.portal.admin;

import org.cyberix.portal.admin.elvis.spring.security.ElvisMethodSecurityExpressionHandler;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.access.expression.method.MethodSecurityExpressionHandler;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.method.configuration.GlobalMethodSecurityConfiguration;

@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true, securedEnabled = true)
public class ConstructorMethodSecurityConfiguration extends GlobalMethodSecurityConfiguration {

    /**
     * The bean name comes from the shared EpcBeans constants, so other definitions can refer to
     * this handler by that name.
     */
    @Bean(name = EpcBeans.METHOD_SECURITY_EXPRESSION_HANDLER)
    @Override
    protected MethodSecurityExpressionHandler createExpressionHandler() {
        return new ElvisMethodSecurityExpressionHandler();
    }
}
