/*
 * Supplies the user's own login name as the NBI real username; registered when SSO is disabled, or
 * when SSO is enabled with the rtk provider.
 */
package org.cyberix.portal.admin.service.nbi;

import org.cyberix.portal.admin.bean.UserBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@ConditionalOnExpression("!${sso.enabled} or (${sso.enabled} and '${sso.provider}'.equalsIgnoreCase('rtk'))")
@Component
public class DefaultRealUsernameProvider implements NbiRealUsernameProvider {

    @Override
    public String getNbiRealUsername(UserBean userBean) {
        return userBean.getUsername();
    }

}
