package org.cyberix.portal.admin.handler.spec;

import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Spec-interface for handling at constructor side, i.e. admin web module.
 */
public interface ConstructorHandler {

    /**
     * The return type is Void, so implementations can only return null; failures are reported as
     * exceptions.
     */
    Void handle(ServletRequestAttributes attributes) throws Exception;
}
