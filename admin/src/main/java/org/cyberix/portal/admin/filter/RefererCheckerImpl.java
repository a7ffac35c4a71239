/*
 * Decides whether a request may receive a portal resource: types not matched by HTML or JavaScript
 * pass, while matched ones need a Referer on the same host whose path starts with "/ep-demo".
 */
package org.cyberix.portal.admin.filter;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.cyberix.portal.core.PortalResource;
import org.cyberix.portal.core.resource.MimeType;
import org.cyberix.portal.core.resource.MimeTypes;
import org.cyberix.portal.web.RefererChecker;
import org.springframework.stereotype.Component;

/**
 * Проверщик заголовка referer для ограничения доступа к файлам из сомнительных источников.
 */
@Component
public class RefererCheckerImpl implements RefererChecker
{
    /**
     * Checked with includes on each entry, so any type these two include is held back as well.
     */
    private static final List<MimeType> UNSAFE_TYPES =
            Arrays.asList(MimeTypes.HTML, MimeTypes.JAVASCRIPT);

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean check(final HttpServletRequest request, final PortalResource resource)
    {
        try
        {
            String referer = request.getHeader("Referer");
            MimeType mimeType = resource.getContent().getType();

            return UNSAFE_TYPES.stream().noneMatch(type -> type.includes(mimeType))
                    || (new URL(referer).getHost().equalsIgnoreCase(request.getServerName())
                        && new URL(referer).getPath().startsWith("/ep-demo"));
        }
        catch (Exception e)
        {
            // Any failure, such as an absent or malformed Referer making new URL throw, denies
            // access.
            return false;
        }
    }
}
