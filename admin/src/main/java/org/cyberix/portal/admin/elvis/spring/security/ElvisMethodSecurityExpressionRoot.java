/*
 * A Spring Security method-expression root that adds two portal checks for use in security
 * expressions. Each check either returns true or throws AccessDeniedException with a localized
 * message, so neither one ever yields false. The other members hold the filter object, the return
 * object and the target object that the framework sets while it evaluates an expression.
 */
package org.cyberix.portal.admin.elvis.spring.security;

import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.tools.AuthorityTools;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.expression.SecurityExpressionRoot;
import org.springframework.security.access.expression.method.MethodSecurityExpressionOperations;
import org.springframework.security.core.Authentication;

public class ElvisMethodSecurityExpressionRoot extends SecurityExpressionRoot implements MethodSecurityExpressionOperations {
    private static final Logger log = LoggerFactory.getLogger(ElvisMethodSecurityExpressionRoot.class);

    private Object filterObject;
    private Object returnObject;
    private Object target;

    public ElvisMethodSecurityExpressionRoot(Authentication authentication) {
        super(authentication);
    }

    public boolean checkAccessScope(Portal portal) {
        // The user comes from the thread's UserBeanSecurityContext, not from the Authentication
        // passed to the constructor.
        UserBean user = UserBeanSecurityContext.getCurrentUser();
        AccessScope accessScope = portal.getScope();

        if (!user.hasAccess(accessScope)) {
            String domain = accessScope.toDomainString();
            log.info("User {} has no access to domain {}", user.getUsername(), domain);
            throw new AccessDeniedException(MessageService.getMessage("elvis.vp_properties.no_rights", domain));
        }

        return true;
    }

    public boolean hasPortalEditAccess(Portal portal) {
        // Only the portal named "default" is restricted, and only for users without super-user
        // authority. Every other portal passes.
        if ("default".equals(portal.getName()) && !AuthorityTools.checkSuperUserAuthority()) {
            throw new AccessDeniedException(MessageService.getMessage("elvis.default.vp.edit.access.denied"));
        }

        return true;
    }

    @Override
    public void setFilterObject(Object obj) {
        this.filterObject = obj;
    }

    @Override
    public Object getFilterObject() {
        return filterObject;
    }

    @Override
    public void setReturnObject(Object returnObject) {
        this.returnObject = returnObject;
    }

    @Override
    public Object getReturnObject() {
        return returnObject;
    }

    /**
     * This setter is not part of the implemented interface, so whoever builds this root must call
     * it, or getThis returns null.
     */
    public void setThis(Object target) {
        this.target = target;
    }

    @Override
    public Object getThis() {
        return target;
    }
}
