/*
 * Holds a fixed, ordered list of link names for the portal's default pages and texts, in a class
 * that is never instantiated.
 */
package org.cyberix.portal.management.content;

import java.util.Arrays;
import java.util.List;

import org.cyberix.portal.core.resource.LinkName;

/**
 * Содержимое сайта по умолчанию.
 */
public class DefaultContents {

    /**
     * Arrays.asList returns a fixed-size list, so add or remove throws
     * UnsupportedOperationException, but set can still replace an entry because the list writes
     * through to its backing array.
     */
    public static final List<LinkName> PORTAL_PAGES = Arrays.asList(
            LinkName.PAGE_INDEX,
            LinkName.PAGE_INDEX_REG_FORM_TITLE,
            LinkName.PAGE_INDEX_AUTH_FORM_TITLE,
            LinkName.PAGE_INDEX_PMS_AUTH_FORM_TITLE,
            LinkName.PAGE_AGREEMENT,
            LinkName.PAGE_PROMO_AGREEMENT,
            LinkName.PAGE_HELP,
            LinkName.PAGE_ACCESS_DENIED,
            LinkName.PAGE_CREDIT_LIMIT,
            LinkName.PAGE_WELCOME,
            LinkName.PAGE_OUT_OF_SERVICE,
            LinkName.PAGE_ACCESS_LIMITED,
            LinkName.PAGE_PRIVACY_POLICY,
            LinkName.DATA_SHARING_DESCRIPTION,
            LinkName.RTK_PAYMENT_RULES);

    /**
     * Throwing here means even a reflective call to this constructor fails.
     */
    private DefaultContents() {
        throw new UnsupportedOperationException();
    }
}
