/*
 * When Spring Security reports a destroyed session, this finds the UUID the session store keeps
 * for that session id and removes that entry.
 */
package org.cyberix.portal.admin;

import org.cyberix.portal.admin.bean.SessionStoreBean;
import org.springframework.context.ApplicationListener;
import org.springframework.security.core.session.SessionDestroyedEvent;
import org.springframework.stereotype.Component;

@Component
public class LogoutListener implements ApplicationListener<SessionDestroyedEvent> {

    private final SessionStoreBean sessionStoreBean;

    LogoutListener(SessionStoreBean sessionStoreBean) {
        this.sessionStoreBean = sessionStoreBean;
    }

    @Override
    public void onApplicationEvent(SessionDestroyedEvent event) {
        String session = event.getId();

        // The lookup comes first because remove is keyed by the UUID, not by the session id.
        String uuid = sessionStoreBean.findUuidForSession(session);
        sessionStoreBean.remove(uuid);
    }
}
