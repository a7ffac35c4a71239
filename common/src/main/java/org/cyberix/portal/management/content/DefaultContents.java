/*
 * Holds the resource-key list for portal pages, a longer list than ContentLoader.DEFAULT_PAGES
 * that adds the privacy policy, data sharing description and payment rules pages.
 */
package org.cyberix.portal.management.content;

import java.util.Arrays;
import java.util.List;

import org.cyberix.portal.core.resource.LinkName;

/**
 * Константы по умолчанию для ресурсов
 */
public final class DefaultContents {
	/**
	 * The list has a fixed size, so adding or removing elements throws, though elements can still
	 * be replaced by any caller.
	 */
	public static final List<LinkName> PORTAL_PAGES = Arrays.asList(
		LinkName.PAGE_INDEX,
		LinkName.PAGE_INDEX_PHONE_REG_FORM_TITLE,
		LinkName.PAGE_INDEX_EMAIL_REG_FORM_TITLE,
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
	 * Throwing here keeps even reflective instantiation from producing an instance of this
	 * constants holder.
	 */
	private DefaultContents() {
		throw new UnsupportedOperationException();
	}
}
