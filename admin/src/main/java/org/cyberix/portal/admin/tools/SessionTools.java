package org.cyberix.portal.admin.tools;

import javax.servlet.http.Cookie;

import org.cyberix.portal.admin.EpcCons;

/**
 * Session cookies handed to a browser that takes over an existing session.
 */
public final class SessionTools {

    private SessionTools() {
        throw new UnsupportedOperationException();
    }

    public static Cookie createCookie(String name, String value, String path) {
        Cookie cookie = new Cookie(name, value);
        cookie.setPath(path);
        cookie.setHttpOnly(true);
        cookie.setMaxAge(EpcCons.COOKIE_AGE);
        return cookie;
    }
}
