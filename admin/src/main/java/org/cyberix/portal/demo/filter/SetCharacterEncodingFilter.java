package org.cyberix.portal.demo.filter;

import org.cyberix.portal.admin.filter.EncodingFilter;

/**
 * Requests and responses of the portal preview are read and written in UTF-8.
 */
public class SetCharacterEncodingFilter extends EncodingFilter {
}
