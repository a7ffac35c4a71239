/*
 * Spring MVC first asks supportsParameter about each handler parameter, then calls resolveArgument
 * only for the ones it accepts. resolveArgument reads the raw request body and parses it, turning
 * only parse errors into a client error. Nothing is cached, so each call reads the stream again.
 */
package org.cyberix.portal.admin.elvis.spring.resolver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.cyberix.portal.admin.elvis.exception.ElvisException;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Supplies any handler parameter declared as JSONObject with the JSON body of the request (UTF-8).
 * A body that is not a JSON object is answered with 400.
 */
@Component
public class HandlerJsonObjectArgumentResolver implements HandlerMethodArgumentResolver {

    @Override
    public boolean supportsParameter(final MethodParameter parameter) {
        // The match is exact, so a parameter typed as a JSONObject subclass or as Object is left
        // to other resolvers.
        return parameter.getParameterType().equals(JSONObject.class);
    }

    @Override
    public Object resolveArgument(final MethodParameter parameter,
                                  final ModelAndViewContainer mavContainer,
                                  final NativeWebRequest webRequest,
                                  final WebDataBinderFactory binderFactory)
            throws ElvisException, IOException {
        final HttpServletRequest request = (HttpServletRequest) webRequest.getNativeRequest();
        // The whole stream is read to its end. An empty body gives an empty string, which the
        // parser rejects, so it also ends as 400.
        final String body = StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            // The parser's message becomes the error text and the JSONException stays as the
            // cause. An IOException while reading is not wrapped.
            throw new ElvisException(HttpStatus.BAD_REQUEST, e.getMessage(), e);
        }
    }
}
