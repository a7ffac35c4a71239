package org.cyberix.portal.tools;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.tuple.Pair;
import org.cyberix.portal.core.PortalLanguage;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Текущий язык портала: the locale of the request being handled (LocaleContextHolder), which the
 * request's LocaleResolver keeps in the session once it is set.
 */
public final class LocaleUtils {

    private LocaleUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * A locale of no portal language gives English.
     */
    public static PortalLanguage getCurrent() {
        PortalLanguage language = byLocale(LocaleContextHolder.getLocale());
        return language != null ? language : PortalLanguage.ENGLISH;
    }

    /**
     * The current language (null when the locale is of no portal language) and whether it was set
     * for the session rather than taken from the browser: it counts as set when the resolved
     * locale differs from the one the request asks for.
     */
    public static Pair<PortalLanguage, Boolean> getCurrentIfSet() {
        Locale locale = LocaleContextHolder.getLocale();
        ServletRequestAttributes attributes = currentAttributes();
        boolean set = attributes != null && !locale.equals(attributes.getRequest().getLocale());
        return Pair.of(byLocale(locale), set);
    }

    /**
     * Sets the language for the rest of the request and, when {@code persist} is true, keeps it in
     * the session through the request's LocaleResolver.
     */
    public static void setCurrent(PortalLanguage language, boolean persist) {
        LocaleContextHolder.setLocale(language.toLocale());
        ServletRequestAttributes attributes = currentAttributes();
        if (persist && attributes != null) {
            HttpServletRequest request = attributes.getRequest();
            LocaleResolver resolver = RequestContextUtils.getLocaleResolver(request);
            if (resolver != null) {
                resolver.setLocale(request, attributes.getResponse(), language.toLocale());
            }
        }
    }

    private static PortalLanguage byLocale(Locale locale) {
        return PortalLanguage.ALL_BY_TAG.get(locale.getLanguage());
    }

    private static ServletRequestAttributes currentAttributes() {
        return (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
    }
}
