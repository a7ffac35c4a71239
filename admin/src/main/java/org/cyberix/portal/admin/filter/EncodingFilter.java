package org.cyberix.portal.admin.filter;

import java.nio.charset.StandardCharsets;

import org.springframework.web.filter.CharacterEncodingFilter;

/**
 * Requests and responses of the constructor are read and written in UTF-8.
 */
public class EncodingFilter extends CharacterEncodingFilter {

    public EncodingFilter() {
        super(StandardCharsets.UTF_8.name(), true);
    }
}
