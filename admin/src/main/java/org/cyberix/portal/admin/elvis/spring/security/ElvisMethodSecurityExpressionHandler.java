/*
 * Makes method security expressions evaluate against an ElvisMethodSecurityExpressionRoot in place
 * of the standard root. Each root receives the handler's permission evaluator and role hierarchy,
 * the one trust resolver the handler keeps, and the invoked object as its target.
 */
package org.cyberix.portal.admin.elvis.spring.security;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;
import org.springframework.security.access.expression.method.MethodSecurityExpressionOperations;
import org.springframework.security.authentication.AuthenticationTrustResolver;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.core.Authentication;

public class ElvisMethodSecurityExpressionHandler extends DefaultMethodSecurityExpressionHandler {
    private final AuthenticationTrustResolver trustResolver = new AuthenticationTrustResolverImpl();

    @Override
    protected MethodSecurityExpressionOperations createSecurityExpressionRoot(Authentication authentication,
                                                                              MethodInvocation invocation) {
        // A new root is built for every secured method invocation, bound to that call's
        // Authentication.
        ElvisMethodSecurityExpressionRoot root =
                new ElvisMethodSecurityExpressionRoot(authentication);

        root.setPermissionEvaluator(getPermissionEvaluator());
        root.setTrustResolver(trustResolver);
        root.setRoleHierarchy(getRoleHierarchy());
        root.setThis(invocation.getThis());
        return root;
    }
}
