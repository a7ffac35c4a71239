/*
 * Renders admin-side previews of the portal's user pages, using request parameters and fixed
 * sample values rather than stored data. Most page handlers first call putCommonParams. It rejects
 * a request without a locale, parses the JSON parameters for resource links, style, common style
 * and portal locales, and escapes echoed text through XssSanitizer targets. Each handler then adds
 * its page-specific values, and any attribute it adds again replaces the common one. The style
 * endpoint returns generated CSS directly. The poll preview either parses a posted poll or falls
 * back to a fixed demo poll built once when the controller is constructed.
 */
package org.cyberix.portal.admin.demo.controller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.poll.Poll;
import org.cyberix.portal.core.poll.Question;
import org.cyberix.portal.core.poll.QuestionType;
import org.cyberix.portal.core.poll.option.Option;
import org.cyberix.portal.core.poll.option.TextOption;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.css.CssGenerator;
import org.cyberix.portal.database.json.PollJsonUtils;
import org.cyberix.portal.tools.XssSanitizer;
import org.cyberix.portal.tools.XssSanitizer.Target;
import org.cyberix.portal.web.commons.MessageService;
import org.cyberix.portal.web.commons.exceptions.BadRequestException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Spring creates this bean only when it is first needed, so the field initializers, including the
 * demo poll, run at that point rather than at context startup.
 */
@Controller
@Lazy
public class DemoController {

    /**
     * Shared request parameter names; "customContent" is also read by literal name in
     * privacyPolicy and rtkPaymentRules.
     */
    private static final String PARAM_STYLE = "style";
    private static final String PARAM_CONTENT_PAGES_PATH = "contentPagesPath";
    private static final String PARAM_CONTENT_PAGE = "customContent";
    private static final String PARAM_CUSTOM_PAGE_INDEX = "customPageIndex";

    /**
     * A flag is on only when its parameter is exactly "true"; "TRUE", "1" or an absent parameter
     * all give false, because equals is case-sensitive and is called on the constant, which makes
     * null input harmless.
     */
    private static final String ENABLED_VALUE = "true";

    /**
     * Download URL prefixes to which a resource id or file name is appended; putResourceLinks uses
     * the shared prefix for images and putResourceUrl uses the private one for custom CSS and JS.
     */
    private static final String SHARED_RESOURCE_URL_PREFIX = "/epadmin/download/shared/";
    private static final String PRIVATE_RESOURCE_URL_PREFIX = "/epadmin/download/private/";

    /**
     * Created once with the controller and used by every handler call; style, putCommonParams and
     * the other handlers reach both through these fields.
     */
    private final XssSanitizer sanitizer = new XssSanitizer();
    private final CssGenerator cssGenerator = new CssGenerator();

    /**
     * Built during construction and returned unchanged by pollDemo whenever no pollJson parameter
     * is sent.
     */
    private final Poll demoPoll = prepareDemoPoll();

    @RequestMapping(path = "/style", method = RequestMethod.POST, produces = "text/css")
    @ResponseBody
    public String style(@RequestParam("params") final String params) {
        try {
            final JSONObject json = new JSONObject(params);
            return cssGenerator.generateCss(sanitizer.sanitizeJSON(json, Target.CSS));
        } catch (JSONException | IllegalArgumentException e) {
            throw new BadRequestException();
        }
    }

    /**
     * Builds the login/registration landing page preview. Almost every feature switch is copied
     * from a same-named "true"/absent parameter, so the admin UI can toggle each one
     * independently.
     */
    @RequestMapping("/index")
    public ModelAndView index(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("index");
        putCommonParams(request, view);
        view.addObject("useAdditionalParams", ENABLED_VALUE.equals(request.getParameter("useAdditionalParams")));
        view.addObject("useParamName", ENABLED_VALUE.equals(request.getParameter("useParamName")));
        view.addObject("requiredParamName", ENABLED_VALUE.equals(request.getParameter("requiredParamName")));
        view.addObject("useParamFamily", ENABLED_VALUE.equals(request.getParameter("useParamFamily")));
        view.addObject("requiredParamFamily", ENABLED_VALUE.equals(request.getParameter("requiredParamFamily")));
        view.addObject("useParamEmail", ENABLED_VALUE.equals(request.getParameter("useParamEmail")));
        view.addObject("requiredParamEmail", ENABLED_VALUE.equals(request.getParameter("requiredParamEmail")));
        view.addObject("outboundSms", ENABLED_VALUE.equals(request.getParameter("outboundSms")));
        view.addObject("inboundSms", ENABLED_VALUE.equals(request.getParameter("inboundSms")));
        view.addObject("inboundCall", ENABLED_VALUE.equals(request.getParameter("inboundCall")));
        view.addObject("outboundCall", ENABLED_VALUE.equals(request.getParameter("outboundCall")));
        view.addObject("outboundEmail", ENABLED_VALUE.equals(request.getParameter("outboundEmail")));

        {
            // Escaping runs before the blank check, so a label of only spaces falls back to the
            // localized message; the braces keep each label's local variable out of the rest of
            // the method.
            final String mobileIdAuthButtonLabel = StringUtils.defaultIfBlank(
                    escapedParameter(request, "indexMobileIdButtonLabel"),
                    MessageService.getMessage("get.password.get.code.mobileId"));
            view.addObject("indexMobileIdButtonLabel", mobileIdAuthButtonLabel);
        }
        view.addObject("mobileId", ENABLED_VALUE.equals(request.getParameter("mobileId")));
        view.addObject("esiaLogin", ENABLED_VALUE.equals(request.getParameter("esiaLogin")));
        view.addObject("alfaIdLogin", ENABLED_VALUE.equals(request.getParameter("alfaIdLogin")));
        view.addObject("sberIdLogin", ENABLED_VALUE.equals(request.getParameter("sberIdLogin")));
        view.addObject("fanIdAuthEnabled", ENABLED_VALUE.equals(request.getParameter("fanIdAuthEnabled")));
        view.addObject("helpEnabled", ENABLED_VALUE.equals(request.getParameter("helpEnabled")));
        view.addObject("smsDemoMode", ENABLED_VALUE.equals(request.getParameter("smsDemoMode")));
        view.addObject("regEnabled", ENABLED_VALUE.equals(request.getParameter("regEnabled")));
        view.addObject("allowAdvertising", ENABLED_VALUE.equals(request.getParameter("allowAdvertising")));
        view.addObject("advertisingRequired", ENABLED_VALUE.equals(request.getParameter("advertisingRequired")));
        view.addObject("authEnabled", ENABLED_VALUE.equals(request.getParameter("authEnabled")));
        view.addObject("pmsAuthEnabled", ENABLED_VALUE.equals(request.getParameter("pmsAuthEnabled")));
        view.addObject("ageConfirmEnabled", ENABLED_VALUE.equals(request.getParameter("ageConfirmEnabled")));
        view.addObject("ageConfirmRequired", ENABLED_VALUE.equals(request.getParameter("ageConfirmRequired")));
        view.addObject("ageConfirmValue", escapedParameter(request, "ageConfirmValue"));
        // Same path-plus-page URL that help and the other content pages use, stored under
        // customContentUrl.
        putContentPageParam("customContentUrl", request, view);
        // Each form title URL is the content pages path followed directly by the link name's
        // value, with no separator inserted, so the path must already end with one.
        view.addObject("regPhoneFormTitleHtml",
                escapedParameter(request, PARAM_CONTENT_PAGES_PATH) + LinkName.PAGE_INDEX_PHONE_REG_FORM_TITLE.value());
        view.addObject("regEmailFormTitleHtml",
                escapedParameter(request, PARAM_CONTENT_PAGES_PATH) + LinkName.PAGE_INDEX_EMAIL_REG_FORM_TITLE.value());
        view.addObject("authFormTitleHtml",
                escapedParameter(request, PARAM_CONTENT_PAGES_PATH) + LinkName.PAGE_INDEX_AUTH_FORM_TITLE.value());
        view.addObject("pmsAuthFormTitleHtml",
                escapedParameter(request, PARAM_CONTENT_PAGES_PATH) + LinkName.PAGE_INDEX_PMS_AUTH_FORM_TITLE.value());
        // Fixed empty or false values that the index template still needs to have present.
        view.addObject("siteTitle", "");
        view.addObject("usernameRegex", "");
        view.addObject("allowCountrySelection", ENABLED_VALUE.equals(request.getParameter("allowCountrySelection")));
        // The whole country parameter is echoed, including the part before the '/' that
        // getPhonePlaceholder discards.
        view.addObject("defaultCountryCode",
                Target.HTML.escape(request.getParameter("defaultCountryCode")));
        // The parameter must be a JSON array text. Unlike style and tariffs, a parse error here is
        // not converted to BadRequestException. Each element is HTML-sanitized and the result is
        // handed to the template as a List.
        view.addObject("preferredCountryCodes",
                sanitizer.sanitizeJSONArray(new JSONArray(request.getParameter("preferredCountryCodes")), Target.HTML)
                        .toList());
        view.addObject("needCaptcha", false);
        view.addObject("captchaSrc", "");
        {
            final String authLoginButtonTitle = StringUtils.defaultIfBlank(
                    escapedParameter(request, "indexNameFieldLabel"),
                    MessageService.getMessage("page.index.username.label"));
            view.addObject("indexNameFieldLabel", authLoginButtonTitle);
        }
        {
            final String pmsAuthLoginButtonTitle = StringUtils.defaultIfBlank(
                    escapedParameter(request, "indexPmsNameFieldLabel"),
                    MessageService.getMessage("page.index.pms.username.label"));
            view.addObject("indexPmsNameFieldLabel", pmsAuthLoginButtonTitle);
        }
        {
            final String authPasswordButtonTitle = StringUtils.defaultIfBlank(
                    escapedParameter(request, "indexPasswordFieldLabel"),
                    MessageService.getMessage("page.index.password.label"));
            view.addObject("indexPasswordFieldLabel", authPasswordButtonTitle);
        }
        {
            final String pmsAuthPasswordButtonTitle = StringUtils.defaultIfBlank(
                    escapedParameter(request, "indexPmsPasswordFieldLabel"),
                    MessageService.getMessage("page.index.pms.password.label"));
            view.addObject("indexPmsPasswordFieldLabel", pmsAuthPasswordButtonTitle);
        }
        {
            final String authButtonLabel = StringUtils.defaultIfBlank(
                    escapedParameter(request, "indexAuthButtonLabel"),
                    MessageService.getMessage("page.index.login"));
            view.addObject("indexAuthButtonLabel", authButtonLabel);
        }
        {
            final String pmsAuthButtonLabel = StringUtils.defaultIfBlank(
                    escapedParameter(request, "indexPmsAuthButtonLabel"),
                    MessageService.getMessage("page.index.login.pms"));
            view.addObject("indexPmsAuthButtonLabel", pmsAuthButtonLabel);
        }
        {
            final String regButtonLabel = StringUtils.defaultIfBlank(
                    escapedParameter(request, "indexRegisterButtonLabel"),
                    MessageService.getMessage("page.index.registration"));
            view.addObject("indexRegisterButtonLabel", regButtonLabel);
        }
        {
            final String emailAuthButtonLabel = StringUtils.defaultIfBlank(
                    escapedParameter(request, "indexRegisterEmailButtonLabel"),
                    MessageService.getMessage("page.index.email"));
            view.addObject("indexRegisterEmailButtonLabel", emailAuthButtonLabel);
        }
        // Fixed sample domains: splitting on commas and trimming turns "ya.ru , mail.loc" into
        // ["ya.ru", "mail.loc"]; the blank guard only skips the loop if the string is emptied.
        final String allowedDomainsStr = "ya.ru , mail.loc";
        final List<String> allowedDomains = new ArrayList<>();

        if (StringUtils.isNotBlank(allowedDomainsStr)) {
            for (String allowedDomain : allowedDomainsStr.split(",")) {
                allowedDomains.add(allowedDomain.trim());
            }
        }
        view.addObject("allowedDomains", allowedDomains);
        view.addObject("indexPlaceholderPhoneEnable",
                ENABLED_VALUE.equals(request.getParameter("indexPlaceholderPhoneEnable")));
        {
            final String adCheckboxTitle = StringUtils.defaultIfBlank(
                    escapedParameter(request, "adCheckboxTitle"),
                    MessageService.getMessage("page.index.advertisement.approval"));
            view.addObject("adCheckboxTitle", adCheckboxTitle);
        }
        // Promo settings are fixed (promo off, 10 second timeout), but promoImage is still filled
        // so the template receives a link object with an empty URL when no image is sent.
        view.addObject("promoImageTimeout", 10);
        view.addObject("needPromo", false);
        putResourceLinks("promoImage", request, view, false);
        return view;
    }

    /**
     * SMS code entry preview with fixed sample values for outbound SMS. The message shows a
     * placeholder number, so "a/7" as defaultCountryCode produces "+71234567890", and a missing
     * country parameter is rejected.
     */
    @RequestMapping("/login")
    public ModelAndView login(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("login");
        putCommonParams(request, view);
        view.addObject("siteTitle", "");
        view.addObject("hiddenLogin", "");
        view.addObject("password", Target.HTML.escape("code"));
        view.addObject("message",
                MessageService.getMessage("get.password.wait.sms", "+" + getPhonePlaceholder(request)));
        view.addObject("checkStatusUrl", "");
        view.addObject("smsEmailAttemptsPeriod", "60");
        view.addObject("country", "Russia");
        view.addObject("code", "7");
        view.addObject("authType", "outbound_sms");
        view.addObject("checkStatus", false);
        view.addObject("needCaptcha", false);
        view.addObject("captchaSrc", "");
        view.addObject("authUrl", false);
        return view;
    }

    /**
     * Reuses the "login" template for the email flow: authType is outbound_email, country and code
     * are empty, and the message shows a fixed sample address. The country parameter is therefore
     * not required here.
     */
    @RequestMapping("/email-login")
    public ModelAndView emailLogin(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("login");
        putCommonParams(request, view);
        view.addObject("siteTitle", "");
        view.addObject("hiddenLogin", "");
        view.addObject("password", Target.HTML.escape("code"));
        view.addObject("message", MessageService.getMessage("get.password.wait.email", "address@mail.example"));
        view.addObject("checkStatusUrl", "");
        view.addObject("smsEmailAttemptsPeriod", "60");
        view.addObject("country", "");
        view.addObject("code", "");
        view.addObject("authType", "outbound_email");
        view.addObject("checkStatus", false);
        view.addObject("needCaptcha", false);
        view.addObject("captchaSrc", "");
        view.addObject("authUrl", false);
        return view;
    }

    /**
     * Tariff list preview. Any RuntimeException raised while parsing or sanitizing the tariffs
     * JSON becomes a 400. The sanitized object is converted to nested Maps and Lists with toMap so
     * the template can read it.
     */
    @RequestMapping("/tariffs")
    public ModelAndView tariffs(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("tariffs");
        putCommonParams(request, view);
        final JSONObject tariffsJson;
        try {
            tariffsJson = sanitizer.sanitizeJSON(new JSONObject(request.getParameter("tariffs")), Target.HTML);
        } catch (RuntimeException e) {
            throw new BadRequestException();
        }
        view.addObject("tariffs", tariffsJson.toMap());
        // Set again after putCommonParams because the common parameters do not include this flag.
        view.addObject("helpEnabled", ENABLED_VALUE.equals(request.getParameter("helpEnabled")));
        view.addObject("currentTariffCode", "");
        return view;
    }

    /**
     * Success page preview with promo and all auto-click behaviour switched off, and promoImage
     * filled the same way as on the index page.
     */
    @RequestMapping("/success")
    public ModelAndView success(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("success");
        putCommonParams(request, view);
        putContentPageParam("successHtml", request, view);
        view.addObject("needPromo", false);
        view.addObject("promoRedirectEnabled", false);
        view.addObject("promoImageTimeout", 10);
        view.addObject("autoClickSuccessEnabled", false);
        view.addObject("autoClickAfterPromoCloseEnabled", false);
        view.addObject("autoClickSuccessTimeout", 10);
        putResourceLinks("promoImage", request, view, false);
        return view;
    }

    @RequestMapping("/help")
    public ModelAndView help(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("help");
        putCommonParams(request, view);
        putContentPageParam("customContentUrl", request, view);
        return view;
    }

    /**
     * Both paths render the shared "info" template with the same content URL.
     */
    @RequestMapping(value = {"/promo-agreement", "/agreement"})
    public ModelAndView agreement(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("info");
        putCommonParams(request, view);
        putContentPageParam("customContentUrl", request, view);
        return view;
    }

    /**
     * The content URL ignores contentPagesPath and is built from the private prefix, a "default"
     * folder, the locale and the page name; locale "en" and customContent "policy.html" give
     * "/epadmin/download/private/default/en/policy.html".
     */
    @RequestMapping("/privacy-policy")
    public ModelAndView privacyPolicy(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("privacy-policy");
        putCommonParams(request, view);
        final String locale = escapedParameter(request, "locale");
        final String customContent = escapedParameter(request, "customContent");
        view.addObject("customContentUrl",
                PRIVATE_RESOURCE_URL_PREFIX + "default/" + locale + "/" + customContent);
        return view;
    }

    /**
     * Like the other single-content pages, this one differs only in the view name and the model
     * attribute that receives the path-plus-page URL.
     */
    @RequestMapping("/credit-limit")
    public ModelAndView creditLimit(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("credit-limit");
        putCommonParams(request, view);
        putContentPageParam("creditLimitHtml", request, view);
        return view;
    }

    @RequestMapping("/access-denied")
    public ModelAndView accessDenied(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("access-denied");
        putCommonParams(request, view);
        putContentPageParam("accessDeniedHtml", request, view);
        return view;
    }

    @RequestMapping("/access-limited")
    public ModelAndView accessLimited(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("access-limited");
        putCommonParams(request, view);
        putContentPageParam("accessLimitedHtml", request, view);
        return view;
    }

    /**
     * Welcome page preview for a logged-in client. clientLogin uses the same placeholder phone as
     * login, so the country parameter must contain a dial code.
     */
    @RequestMapping("/welcome")
    public ModelAndView welcome(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("welcome");
        putCommonParams(request, view);
        putContentPageParam("welcomeHtml", request, view);
        view.addObject("siteRedirect", "");
        view.addObject("needRefresh", Boolean.FALSE);
        view.addObject("authType", "DEMO");
        view.addObject("clientLogin", Target.HTML.escape(getPhonePlaceholder(request)));
        // The name is built only when additional parameters are on. With both name flags on it is
        // "first second", joined by a single space. With only the family flag on, the length check
        // leaves no leading space.
        String clientName = "";
        if (ENABLED_VALUE.equals(request.getParameter("useAdditionalParams"))) {
            if (ENABLED_VALUE.equals(request.getParameter("useParamName"))) {
                clientName = MessageService.getMessage("first.name.placeholder");
            }
            if (ENABLED_VALUE.equals(request.getParameter("useParamFamily"))) {
                if (clientName.length() > 0) {
                    clientName += " ";
                }
                clientName += MessageService.getMessage("second.name.placeholder");
            }
        }
        view.addObject("clientName", clientName);
        return view;
    }

    @RequestMapping("/redirect-page")
    public ModelAndView redirectPage(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("redirect-page");
        putCommonParams(request, view);

        // toInt returns 0 for an absent or non-numeric value, so "abc" yields "?index=0"; path
        // "/p/", page "r.html" and index "3" yield "/p/r.html?index=3".
        final int index = NumberUtils.toInt(request.getParameter(PARAM_CUSTOM_PAGE_INDEX));
        view.addObject("redirectPageHtml", escapedParameter(request, PARAM_CONTENT_PAGES_PATH)
                + escapedParameter(request, PARAM_CONTENT_PAGE) + "?index=" + index);
        return view;
    }

    /**
     * Wait screen for call or SMS login. The requested authType is echoed escaped, and the inbound
     * phone list holds one bracketed localized placeholder instead of real numbers.
     */
    @RequestMapping("/wait-call-sms")
    public ModelAndView waitCallSms(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("wait-call-sms");
        putCommonParams(request, view);
        view.addObject("authType", escapedParameter(request, "authType"));
        view.addObject("phonesForInbound", Collections.singletonList("<"
                + MessageService.getMessage("demo.phone.numbers") + ">"));
        view.addObject("login", "");
        return view;
    }

    @RequestMapping("/out-of-service")
    public ModelAndView outOfService(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("out-of-service");
        putCommonParams(request, view);
        putContentPageParam("customContentUrl", request, view);
        return view;
    }

    @RequestMapping("/sberbank")
    public ModelAndView payment(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("sberbank");
        putCommonParams(request, view);
        putContentPageParam("customContentUrl", request, view);
        // Fixed sample price shown in the payment preview.
        view.addObject("price", 999f);
        return view;
    }

    /**
     * Builds its content URL the same way as privacyPolicy: private prefix, "default", locale,
     * page name.
     */
    @RequestMapping("/rtk-payment-rules")
    public ModelAndView rtkPaymentRules(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("rtk-payment-rules");
        putCommonParams(request, view);
        final String locale = escapedParameter(request, "locale");
        final String customContent = escapedParameter(request, "customContent");
        view.addObject("customContentUrl",
                PRIVATE_RESOURCE_URL_PREFIX + "default/" + locale + "/" + customContent);
        return view;
    }

    @RequestMapping("/session-expired")
    public ModelAndView sessionExpired(HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("session-expired");
        putCommonParams(request, view);
        // "#" keeps the preview's form from submitting anywhere.
        view.addObject("formAction", "#");
        return view;
    }

    /**
     * With pollJson, the posted poll is parsed and shown in the "poll-demo" view without
     * putCommonParams, so no style or resource parameters are needed. Without it, the built-in
     * demo poll is shown in the full "poll" page with the common parameters. Either way the poll
     * is serialized back to JSON for the template.
     */
    @RequestMapping("/poll-demo")
    public ModelAndView pollDemo(final HttpServletRequest request) {
        final Poll pollFromJson;
        final ModelAndView view;
        final String pollJson = request.getParameter("pollJson");
        if (pollJson != null) {
            pollFromJson = PollJsonUtils.pollFromJson(pollJson);
            view = new ModelAndView("poll-demo");
        } else {
            pollFromJson = demoPoll;
            view = new ModelAndView("poll");
            putCommonParams(request, view);
        }
        // Set in both branches because the pollJson branch skips putCommonParams; in the other
        // branch it replaces an equal value.
        view.addObject("locale", new Locale(request.getParameter("locale")));
        view.addObject("pollJson", PollJsonUtils.pollToJson(pollFromJson));
        view.addObject("pollDemoMode", true);
        view.addObject("pollRetry", false);
        return view;

    }

    /**
     * Mobile ID wait screen with a bracketed placeholder instead of a phone number.
     */
    @RequestMapping("/mobile-id-wait")
    public ModelAndView waitMobileId(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("mobile-id-wait");
        putCommonParams(request, view);
        view.addObject("phoneNumber", Collections
                .singletonList("<" + MessageService.getMessage("demo.phone.numbers") + ">"));
        // Replaces the true that putCommonParams stored under the same key; this works only
        // because putCommonParams runs first.
        view.addObject("disableTimers", Boolean.FALSE);
        return view;
    }

    /**
     * Fills the attributes shared by every full page. Callers must invoke it before adding their
     * own values so their overrides win. The locale check comes first, so a missing language fails
     * with a message before any JSON is parsed. Only the style parse has its JSONException turned
     * into a 400; errors in the other JSON parameters propagate.
     */
    private void putCommonParams(final HttpServletRequest request, final ModelAndView view) {
        final String language = request.getParameter("locale");
        if (language == null) {
            throw new BadRequestException("Language can't be null");
        }
        view.addObject("userAgreementPosition", escapedParameter(request, "userAgreementPosition"));
        view.addObject("disableControls", true);
        view.addObject("disableTimers", true);
        view.addObject("locale", new Locale(language));
        view.addObject("version", escapedParameter(request, "version"));
        view.addObject("siteDescr", escapedParameter(request, "siteDescr"));
        view.addObject("cookiePageEnabled", false);
        // Kept as a sanitized JSONObject, while commonStyle and portalLocales are converted to
        // Maps.
        view.addObject("resourceLinks", sanitizer
                .sanitizeJSON(new JSONObject(request.getParameter("resourceLinks")), Target.HTML));
        // Images get link objects under the shared prefix; custom CSS and JS get plain URLs under
        // the private prefix.
        putResourceLinks("topImage", request, view, false);
        putResourceLinks("bgImage", request, view, false);
        putResourceLinks("favicon", request, view, false);
        putResourceUrl("customCssUrl", request, view, true);
        putResourceUrl("customJsUrl", request, view, true);
        view.addObject("captchaSrc", "");
        view.addObject("generatedCssUrl", "");
        final JSONObject styleJson;
        try {
            // Same sanitize-then-generate path as the /style endpoint, but the CSS is placed
            // inline in the model instead of being returned.
            styleJson = sanitizer.sanitizeJSON(new JSONObject(request.getParameter(PARAM_STYLE)), Target.CSS);
        } catch (JSONException e) {
            throw new BadRequestException();
        }
        view.addObject("generatedCss", cssGenerator.generateCss(styleJson));
        // Sanitized with the JavaScript target rather than HTML before conversion to a Map.
        view.addObject("commonStyle", sanitizer
                .sanitizeJSON(new JSONObject(request.getParameter("commonStyle")), Target.JAVA_SCRIPT)
                .toMap());
        final JSONObject locales = sanitizer.sanitizeJSON(new JSONObject(request.getParameter("portalLocales")), Target.HTML);
        view.addObject("portalLocales", locales.toMap());
    }

    /**
     * Escapes the parameter as a CSS URL and prefixes it, so customCssUrl "a.css" with
     * privateResource true becomes "/epadmin/download/private/a.css". isNotEmpty treats null and
     * "" alike, and both give an empty URL.
     */
    private void putResourceUrl(final String attributeName, final HttpServletRequest request, final ModelAndView view, final boolean privateResource) {
        final String parameter = Target.CSS_URL.escape(request.getParameter(attributeName));
        final String url;
        if (StringUtils.isNotEmpty(parameter)) {
            if (privateResource) {
                url = PRIVATE_RESOURCE_URL_PREFIX + parameter;
            } else {
                url = SHARED_RESOURCE_URL_PREFIX + parameter;
            }
        } else {
            url = "";
        }
        view.addObject(attributeName, url);
    }

    // Expects a JSON parameter with "id", "mimeType" and "params"; an absent parameter yields empty values
    private void putResourceLinks(final String attributeName, final HttpServletRequest request, final ModelAndView view, final boolean privateResource) {
        // For {"id":5,"mimeType":"image/png","params":{}} the stored object gets url
        // "/epadmin/download/shared/5". A missing or wrongly typed key makes the getters throw
        // JSONException, which is not caught here.
        final String jsonParams = request.getParameter(attributeName);
        final JSONObject jsonObject;
        final Integer id;
        final String mimeType;
        final JSONObject params;
        final String url;
        if (StringUtils.isNotEmpty(jsonParams)) {
            jsonObject = new JSONObject(jsonParams);
            id = jsonObject.getInt("id");
            mimeType = jsonObject.getString("mimeType");
            params = jsonObject.getJSONObject("params");
            if (privateResource) {
                url = PRIVATE_RESOURCE_URL_PREFIX + id;
            } else {
                url = SHARED_RESOURCE_URL_PREFIX + id;
            }
        } else {
            id = null;
            url = "";
            mimeType = "";
            params = new JSONObject();
            jsonObject = new JSONObject();
        }
        // The values are written back into the parsed object, so any extra keys from the input
        // stay and url is added. In the empty branch org.json removes a key whose value is null,
        // so that object has no "id".
        jsonObject.put("id", id);
        jsonObject.put("url", url);
        jsonObject.put("mimeType", mimeType);
        jsonObject.put("params", params);
        view.addObject(attributeName, jsonObject);
    }

    /**
     * Joins the escaped path and page name with nothing between them, so "/p/" plus "help.html"
     * gives "/p/help.html".
     */
    private void putContentPageParam(final String attributeName, final HttpServletRequest request,
            final ModelAndView view) {
        view.addObject(attributeName, escapedParameter(request, PARAM_CONTENT_PAGES_PATH)
                + escapedParameter(request, PARAM_CONTENT_PAGE));
    }

    /**
     * Every plain string echoed from the request into a page goes through HTML escaping here.
     */
    private static String escapedParameter(final HttpServletRequest request, final String name) {
        return Target.HTML.escape(request.getParameter(name));
    }

    // Sample phone number built from the dial code that follows the '/' in the country code parameter
    private String getPhonePlaceholder(final HttpServletRequest request) {
        final String countryCode = request.getParameter("defaultCountryCode");
        // StringUtils.split drops empty tokens, so "a/7" and "a//7" both give "71234567890". A
        // missing value, or one with nothing after the '/', is rejected as a bad request.
        final String[] parts = StringUtils.split(countryCode, "/");
        if (parts == null || parts.length < 2) {
            throw new BadRequestException();
        }
        return parts[1] + "1234567890";
    }

    /**
     * One required-looking radio question with three text options numbered 1 to 3, in English and
     * root scope. The option list from Arrays.asList has a fixed size.
     */
    private Poll prepareDemoPoll() {
        final List<Option> options = Arrays.asList(
                new TextOption(1, "Yes"),
                new TextOption(2, "Of course"),
                new TextOption(3, "Definitely")
        );
        return Poll.builder()
                .id(1)
                .name("Demo poll")
                .scope(AccessScope.ROOT)
                .language(PortalLanguage.ENGLISH)
                .questions(Collections.singletonList(
                        new Question(1, QuestionType.RADIO, "Do you like our portal?", options, true, true)
                )).build();
    }

}
