/*
 * Holds the fixed-size list of link names for the pages a portal must have. Compared with the
 * content loader's default page list, it adds the privacy policy and data-sharing description
 * pages.
 */
package org.cyberix.portal.management.content;

import static org.cyberix.portal.core.resource.LinkName.*;

import java.util.Arrays;
import java.util.List;

import org.cyberix.portal.core.resource.LinkName;

/**
 *
 * Содержит стандартные наборы контента (например, обязательные страницы)
 *
 */
public class DefaultContents {

    /**
     * Список обязательных страниц портала
     */
    public static final List<LinkName> PORTAL_PAGES = Arrays.asList(
            PAGE_INDEX,
            PAGE_INDEX_REG_FORM_TITLE,
            PAGE_INDEX_AUTH_FORM_TITLE,
            PAGE_AGREEMENT,
            PAGE_PROMO_AGREEMENT,
            PAGE_HELP,
            PAGE_ACCESS_DENIED,
            PAGE_CREDIT_LIMIT,
            PAGE_WELCOME,
            PAGE_OUT_OF_SERVICE,
            PAGE_ACCESS_LIMITED,
            PAGE_PRIVACY_POLICY,
            DATA_SHARING_DESCRIPTION);

    /**
     * The constructor throws even when reached through reflection, so the class only exposes its
     * static list.
     */
    private DefaultContents() {
        throw new UnsupportedOperationException();
    }
}
