/*
 * Resolves a per-request locale and time zone from session attributes, falling back to the
 * request's locale and the resolver's default time zone; the attribute names are kept locally and
 * also passed to the superclass, so reads here use the same session keys the superclass writes.
 */
package org.cyberix.portal.web.commons;

import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.i18n.LocaleContext;
import org.springframework.context.i18n.TimeZoneAwareLocaleContext;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;
import org.springframework.web.util.WebUtils;

/**
 * {@link SessionLocaleResolver} that falls back to the request locale and
 * replaces malformed session locales with English.
 */
public class CyberixSessionLocaleResolver extends SessionLocaleResolver {

    /**
     * Copies of the session keys, needed because the anonymous context below reads the session
     * directly.
     */
    private final String localeAttributeName;
    private final String timeZoneAttributeName;

    public CyberixSessionLocaleResolver(String localeAttributeName, String timeZoneAttributeName) {
        this.localeAttributeName = localeAttributeName;
        this.timeZoneAttributeName = timeZoneAttributeName;
        this.setLocaleAttributeName(localeAttributeName);
        this.setTimeZoneAttributeName(timeZoneAttributeName);
    }

    public CyberixSessionLocaleResolver() {
        this(LOCALE_SESSION_ATTRIBUTE_NAME, TIME_ZONE_SESSION_ATTRIBUTE_NAME);
    }

    @Override
    public LocaleContext resolveLocaleContext(final HttpServletRequest request) {
        // Both getters query the session on every call, so they reflect the session state at call
        // time rather than at resolve time.
        return new TimeZoneAwareLocaleContext() {
            @Override
            public Locale getLocale() {
                // Null when no session exists or the attribute is unset.
                Locale locale = (Locale) WebUtils.getSessionAttribute(request, CyberixSessionLocaleResolver.this.localeAttributeName);
                if (locale == null) {
                    // The servlet container supplies the server default locale when no
                    // Accept-Language header is sent.
                    locale = request.getLocale();
                }
                // A language code containing an underscore is malformed; use English instead
                if (locale.getLanguage().contains("_")) {
                    locale = Locale.ENGLISH;
                }
                return locale;
            }

            @Override
            public TimeZone getTimeZone() {
                TimeZone timeZone = (TimeZone) WebUtils.getSessionAttribute(request, CyberixSessionLocaleResolver.this.timeZoneAttributeName);
                if (timeZone == null) {
                    // Without a session value, the superclass decides the time zone.
                    timeZone = CyberixSessionLocaleResolver.this.determineDefaultTimeZone(request);
                }
                return timeZone;
            }
        };
    }
}
