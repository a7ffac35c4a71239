/*
 * Resolves each request's locale and time zone from the HTTP session, falling back to the
 * request's Accept-Language locale and to the inherited default time zone. The returned context
 * reads the session on every getter call rather than at creation, so a locale or time zone stored
 * in the session later in the same request is still picked up.
 */
package org.cyberix.portal.web.commons;

import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.i18n.LocaleContext;
import org.springframework.context.i18n.TimeZoneAwareLocaleContext;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;
import org.springframework.web.util.WebUtils;

public class CyberixSessionLocaleResolver extends SessionLocaleResolver {

    /**
     * Overrides the parent's context so the locale can be post-processed; the time zone lookup
     * keeps the parent's session-then-default order.
     */
    public LocaleContext resolveLocaleContext(final HttpServletRequest request) {
        return new TimeZoneAwareLocaleContext() {
            public Locale getLocale() {
                Locale locale =
                        (Locale) WebUtils.getSessionAttribute(request,
                                CyberixSessionLocaleResolver.LOCALE_SESSION_ATTRIBUTE_NAME);
                if (locale == null) {
                    locale = request.getLocale();
                }

                // Locale lowercases a language passed as one string, so "en_US" becomes language
                // "en_us"; such a compound value contains an underscore and is replaced by
                // English.
                if (locale.getLanguage().contains("_")) {
                    locale = Locale.ENGLISH;
                }

                return locale;


            }

            public TimeZone getTimeZone() {
                TimeZone timeZone =
                        (TimeZone) WebUtils.getSessionAttribute(request,
                                TIME_ZONE_SESSION_ATTRIBUTE_NAME);
                if (timeZone == null) {
                    // Used only when the session holds no time zone; this result may itself be
                    // null.
                    timeZone = determineDefaultTimeZone(request);
                }

                return timeZone;
            }
        };
    }
}
