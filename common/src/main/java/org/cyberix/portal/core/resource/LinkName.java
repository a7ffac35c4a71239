/*
 * Names the link slots a portal uses, including stylesheets, scripts, redirect targets, pages and
 * images, each by a string key. A flag on each slot marks whether it points at a shared resource.
 * A static map built from all constants gives a reverse lookup from a string key to the constant,
 * and an unknown key throws.
 */
package org.cyberix.portal.core.resource;

import java.util.Map;

import org.cyberix.portal.core.util.EnumUtils;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"unused"})
public enum LinkName {
    // The first argument is the external key and the second is the shared flag; in this list only
    // image slots set it to true.
    STYLE("style", false),
    COMMON_STYLE("common-style", false),
    CUSTOM_CSS("custom-css", false),
    CUSTOM_JS("custom-js", false),
    REDIRECT_URL("redirect-url-main", false),
    REDIRECT_URL_BANNER_BOTTOM("redirect-url-banner-bottom", false),
    REDIRECT_URL_BANNER_PROMO("redirect-url-banner-promo", false),
    REDIRECT_URL_INTERNAL("redirect-url-internal", false),
    DATA_SHARING_DESCRIPTION("data-sharing-description", false),
    RTK_PAYMENT_RULES("rtk-payment-rules", false),

    PAGE_INDEX("index", false),
    PAGE_INDEX_PHONE_REG_FORM_TITLE("phone-confirm", false),
    PAGE_INDEX_EMAIL_REG_FORM_TITLE("email-confirm", false),
    PAGE_INDEX_AUTH_FORM_TITLE("auth-form-title", false),
    PAGE_INDEX_PMS_AUTH_FORM_TITLE("pms-auth-form-title", false),
    PAGE_AGREEMENT("agreement", false),
    PAGE_PROMO_AGREEMENT("promo-agreement", false),
    PAGE_CUSTOM_AGREEMENT("custom-agreement", false),
    PAGE_HELP("help", false),
    PAGE_ACCESS_DENIED("access-denied", false),
    PAGE_ACCESS_LIMITED("access-limited", false),
    PAGE_CREDIT_LIMIT("credit-limit", false),
    PAGE_WELCOME("welcome", false),
    PAGE_WELCOME_IMAGE("welcome-img", true),
    PAGE_OUT_OF_SERVICE("out-of-service", false),
    PAGE_PRIVACY_POLICY("privacy-policy", false),
    PAGE_SUCCESS("success", false),
    PAGE_CUSTOM("custom-page", false),

    FAVICON("favicon", true),
    BACKGROUND("background", true),
    HEADER_IMAGE("top-image", true),
    PROMO_START_IMAGE("promo-start-image", true),
    PROMO_FINAL_IMAGE("promo-final-image", true),
    TOP_BANNER("logo", true),
    LEFT_BANNER("left-image", true),
    RIGHT_BANNER("right-image", true),
    BOTTOM_BANNER("bottom-image", true),
    BIG_BOTTOM_IMAGE("big-bottom-image", true),
    CUSTOM("custom-image", true),
    PAYMENT_SYSTEMS_IMAGE("payment-systems-image", true),

    PAGE_ACCESS_DENIED_IMAGE("access-denied-img", true),

    PAGE_SUCCESS_IMAGE("success-img", true),
    PAGE_INDEX_IMAGE("index-img", true),
    PAGE_AGREEMENT_IMAGE("agreement-img", true),
    PAGE_PROMO_AGREEMENT_IMAGE("promo-agreement-img", true),
    PAGE_HELP_IMAGE("help-img", true),
    PAGE_CREDIT_LIMIT_IMAGE("credit-limit-img", true),
    PAGE_OUT_OF_SERVICE_IMAGE("out-of-service-img", true),
    PAGE_CUSTOM_IMAGE("custom-page-img", true);

    // Built once during class initialisation from every constant, keyed by value(), so byValue is
    // a single map lookup.
    private static final Map<String, LinkName> BY_VALUE = EnumUtils.collectToMap(values(), LinkName::value);

    private final String value;
    // Backs isTargetsSharedResource; for example, FAVICON and PAGE_WELCOME_IMAGE are true, while
    // PAGE_WELCOME is false.
    private final boolean shared;


    LinkName(String value, boolean shared) {
        this.value = value;
        this.shared = shared;
    }

    public boolean isTargetsSharedResource() {
        return shared;
    }

    public String value() {
        return value;
    }

    // For example, "welcome-img" resolves to PAGE_WELCOME_IMAGE, while "welcome-image" has no
    // entry and throws IllegalArgumentException, so the result is never null.
    @NotNull
    public static LinkName byValue(String value) {
        LinkName name = BY_VALUE.get(value);

        if (name == null) {
            throw new IllegalArgumentException("Unknown value: " + value);
        }

        return name;
    }

}
