/*
 * Renders portal page templates from request parameters alone, with fixed values for captcha,
 * status, price and similar fields, and one POST endpoint returns generated CSS text. Each page
 * handler builds a Spring ModelAndView for a named template and first calls putCommonParams. That
 * call requires the locale parameter and fills the shared attributes: escaped texts, resource
 * links, generated CSS and locale maps. So any page ends in BadRequestException when locale is
 * missing. The helpers putResourceUrl, putResourceLinks and putContentPageParam turn raw
 * parameters into download URLs under the shared or private prefix, or into content page paths.
 * One XssSanitizer and one CssGenerator instance serve every handler.
 */
package org.cyberix.portal.demo.controller;

import java.util.Collections;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.css.CssGenerator;
import org.cyberix.portal.tools.XssSanitizer;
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
 * Spring creates this controller bean lazily, on first use rather than at context start, and all
 * handlers share the two helper instances declared below.
 */
@Controller
@Lazy
public class DemoController {

    /*
     * Constants
     */
    private static final String PARAM_STYLE = "style";

    /**
     * Parameter holding the base path that putContentPageParam, redirectPage and the two
     * form-title attributes in index put in front of a page name.
     */
    private static final String PARAM_CONTENT_PAGES_PATH = "contentPagesPath";

    /**
     * Parameter with the page name that is appended to the content pages path, or, in agreement,
     * to the private default locale path.
     */
    private static final String PARAM_CONTENT_PAGE = "customContent";

    /**
     * Read only by redirectPage, which parses it into an int for the index query argument.
     */
    private static final String PARAM_CUSTOM_PAGE_INDEX = "customPageIndex";

    /**
     * Flags are on only when the parameter equals this text exactly; the constant is the receiver
     * of equals, so a missing (null) parameter reads as false, and "TRUE" or "1" also read as
     * false.
     */
    private static final String ENABLED_VALUE = "true";

    /**
     * Prefix used by putResourceUrl and putResourceLinks when privateResource is false; the id or
     * escaped name is appended directly, so the trailing slash is needed.
     */
    private static final String SHARED_RESOURCE_URL_PREFIX = "/epadmin/portal/download/shared/";

    /**
     * Prefix for private resources: customCssUrl, customJsUrl and the agreement page URL.
     */
    private static final String PRIVATE_RESOURCE_URL_PREFIX = "/epadmin/portal/download/private/";

    /**
     * Single sanitizer reused by every request; the Target argument selects HTML, CSS or
     * JavaScript handling per attribute.
     */
    private final XssSanitizer sanitizer = new XssSanitizer();

    /**
     * Turns a sanitized style JSON object into CSS text; used by style and by putCommonParams for
     * the inline generatedCss attribute.
     */
    private final CssGenerator cssGenerator = new CssGenerator();

    /*
     * Public methods
     */

    @RequestMapping(
        path = "/style",
        method = RequestMethod.POST,
        produces = "text/css"
    )
    @ResponseBody
    public String style(@RequestParam("params") final String params) {
        // Parsing, sanitizing and generation all run inside the try, so malformed JSON or an
        // IllegalArgumentException from any of the three steps is answered as a bad request.
        try {
            final JSONObject json = new JSONObject(params);
            // The JSON is sanitized for the CSS target before it reaches the generator, the same
            // sequence putCommonParams uses for the style parameter.
            return cssGenerator.generateCss(sanitizer.sanitizeJSON(json, XssSanitizer.Target.CSS));
        } catch (JSONException | IllegalArgumentException e) {
            throw new BadRequestException();
        }
    }

    @RequestMapping("/index")
    public ModelAndView index(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("index");
        // Runs first so a missing locale stops the request before any other parameter is read.
        putCommonParams(request, view);
        // Дополнительные параметры
        view.addObject(
            "useAdditionalParams",
            ENABLED_VALUE.equals(request.getParameter("useAdditionalParams"))
        );
        // Every boolean flag here follows the same rule: true only for the exact value "true", so
        // an omitted parameter switches the feature off; the required flags are read independently
        // of their use flags.
        view.addObject(
            "useParamName",
            ENABLED_VALUE.equals(request.getParameter("useParamName"))
        );
        view.addObject(
            "requiredParamName",
            ENABLED_VALUE.equals(request.getParameter("requiredParamName"))
        );
        view.addObject(
            "useParamFamily",
            ENABLED_VALUE.equals(request.getParameter("useParamFamily"))
        );
        view.addObject(
            "requiredParamFamily",
            ENABLED_VALUE.equals(request.getParameter("requiredParamFamily"))
        );
        view.addObject(
            "useParamEmail",
            ENABLED_VALUE.equals(request.getParameter("useParamEmail"))
        );
        view.addObject(
            "requiredParamEmail",
            ENABLED_VALUE.equals(request.getParameter("requiredParamEmail"))
        );
        // SMS и звонки
        view.addObject(
            "outboundSms",
            ENABLED_VALUE.equals(request.getParameter("outboundSms"))
        );
        view.addObject(
            "inboundSms",
            ENABLED_VALUE.equals(request.getParameter("inboundSms"))
        );
        view.addObject(
            "inboundCall",
            ENABLED_VALUE.equals(request.getParameter("inboundCall"))
        );
        view.addObject(
            "outboundCall",
            ENABLED_VALUE.equals(request.getParameter("outboundCall"))
        );
        view.addObject(
            "esiaLogin",
            ENABLED_VALUE.equals(request.getParameter("esiaLogin"))
        );
        view.addObject(
            "fanIdAuthEnabled",
            ENABLED_VALUE.equals(request.getParameter("fanIdAuthEnabled"))
        );
        view.addObject(
            "helpEnabled",
            ENABLED_VALUE.equals(request.getParameter("helpEnabled"))
        );
        view.addObject(
            "smsDemoMode",
            ENABLED_VALUE.equals(request.getParameter("smsDemoMode"))
        );
        view.addObject(
            "regEnabled",
            ENABLED_VALUE.equals(request.getParameter("regEnabled"))
        );
        view.addObject(
            "allowAdvertising",
            ENABLED_VALUE.equals(request.getParameter("allowAdvertising"))
        );
        view.addObject(
            "authEnabled",
            ENABLED_VALUE.equals(request.getParameter("authEnabled"))
        );
        view.addObject(
            "ageConfirmEnabled",
            ENABLED_VALUE.equals(request.getParameter("ageConfirmEnabled"))
        );
        view.addObject(
            "ageConfirmRequired",
            ENABLED_VALUE.equals(request.getParameter("ageConfirmRequired"))
        );
        // The age confirmation value is HTML-escaped text rather than a flag, unlike the
        // neighbouring age options.
        view.addObject(
            "ageConfirmValue",
            XssSanitizer.Target.HTML.escape(request.getParameter("ageConfirmValue"))
        );
        // customContentUrl is the content pages path followed by the customContent page name,
        // escaped as one string.
        putContentPageParam(
            "customContentUrl",
            request,
            view
        );

        // Both form titles join the same content pages path with a fixed LinkName value, so one
        // path parameter locates the registration and authorization title pages.
        view.addObject(
            "regFormTitleHtml",
            XssSanitizer.Target.HTML.escape(
                request.getParameter(PARAM_CONTENT_PAGES_PATH)
                    + LinkName.PAGE_INDEX_REG_FORM_TITLE.value()
            )
        );
        view.addObject(
            "authFormTitleHtml",
            XssSanitizer.Target.HTML.escape(
                request.getParameter(PARAM_CONTENT_PAGES_PATH)
                    + LinkName.PAGE_INDEX_AUTH_FORM_TITLE.value()
            )
        );
        view.addObject("siteTitle", "");
        view.addObject("usernameRegex", "");
        view.addObject(
            "allowCountrySelection",
            ENABLED_VALUE.equals(request.getParameter("allowCountrySelection"))
        );
        view.addObject(
            "defaultCountryCode",
            XssSanitizer.Target.HTML.escape(request.getParameter("defaultCountryCode"))
        );
        // preferredCountryCodes must be JSON array text; each element is sanitized for HTML and
        // the result becomes a List for the template. A parse failure here is not caught, so it
        // leaves the method as a JSONException instead of the BadRequestException used by style
        // and tariffs.
        view.addObject(
            "preferredCountryCodes",
            sanitizer.sanitizeJSONArray(
                new JSONArray(request.getParameter("preferredCountryCodes")),
                XssSanitizer.Target.HTML
            ).toList()
        );
        view.addObject("needCaptcha", false);
        view.addObject("captchaSrc", "");
        // Each label takes the escaped request value, but when that result is null, empty or
        // whitespace the localized message for its key is shown instead; for example, a missing
        // indexNameFieldLabel shows the page.index.username.label message.
        final String authLoginButtonTitle = (String) StringUtils.defaultIfBlank(
            XssSanitizer.Target.HTML.escape(request.getParameter("indexNameFieldLabel")),
            MessageService.getMessage("page.index.username.label")
        );
        view.addObject("indexNameFieldLabel", authLoginButtonTitle);
        final String authPasswordButtonTitle = (String) StringUtils.defaultIfBlank(
            XssSanitizer.Target.HTML.escape(request.getParameter("indexPasswordFieldLabel")),
            MessageService.getMessage("page.index.password.label")
        );
        view.addObject("indexPasswordFieldLabel", authPasswordButtonTitle);
        final String authButtonLabel = (String) StringUtils.defaultIfBlank(
            XssSanitizer.Target.HTML.escape(request.getParameter("indexAuthButtonLabel")),
            MessageService.getMessage("page.index.login")
        );
        view.addObject("indexAuthButtonLabel", authButtonLabel);
        final String regButtonLabel = (String) StringUtils.defaultIfBlank(
            XssSanitizer.Target.HTML.escape(request.getParameter("indexRegisterButtonLabel")),
            MessageService.getMessage("page.index.registration")
        );
        view.addObject("indexRegisterButtonLabel", regButtonLabel);
        final String adCheckboxTitle = (String) StringUtils.defaultIfBlank(
            XssSanitizer.Target.HTML.escape(request.getParameter("adCheckboxTitle")),
            MessageService.getMessage("page.index.advertisement.approval")
        );
        view.addObject("adCheckboxTitle", adCheckboxTitle);
        // A fixed timeout of 10 is set while promotion stays off; the promoImage link is still
        // filled so the template always receives its structure.
        view.addObject(
            "promoImageTimeout",
            10
        );
        view.addObject("needPromo", false);
        // promoImage is read as a JSON resource description and linked under the shared prefix.
        putResourceLinks("promoImage", request, view, false);

        return view;
    }

    @RequestMapping("/login")
    public ModelAndView login(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("login");
        putCommonParams(request, view);
        view.addObject("siteTitle", "");
        view.addObject("hiddenLogin", "");
        // The password attribute is the escaped literal word "password", not a request value.
        view.addObject("password", XssSanitizer.Target.HTML.escape("password"));
        // The message is formatted from get.password.wait.sms with a fake phone number; a char
        // concatenated with a String yields a String, so defaultCountryCode "XX/7" gives
        // "+71234567890".
        view.addObject(
            "message",
            MessageService.getMessage(
                "get.password.wait.sms",
                new Object[] {
                    '+' + getPhonePlaceholder(request)
                }
            )
        );
        view.addObject("checkStatusUrl", "");
        view.addObject("authType", "DEMO");
        // Fixed values for the SMS attempts period, country and code, independent of the
        // defaultCountryCode parameter.
        view.addObject("smsAttemptsPeriod", "60");
        view.addObject("country", "Russia");
        view.addObject("code", "7");
        // authType was set to DEMO above; addObject replaces the value stored under the same key,
        // so the template receives outbound_sms.
        view.addObject("authType", "outbound_sms");
        view.addObject("checkStatus", false);
        view.addObject("needCaptcha", false);
        view.addObject("captchaSrc", "");
        return view;
    }

    @RequestMapping("/tariffs")
    public ModelAndView tariffs(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("tariffs");
        putCommonParams(request, view);
        final JSONObject tariffsJson;
        // The tariffs parameter must be a JSON object; catching RuntimeException covers
        // JSONException from parsing and any unchecked failure in the sanitizer, all reported as
        // BadRequestException.
        try {
            tariffsJson = sanitizer.sanitizeJSON(
                new JSONObject(request.getParameter("tariffs")),
                XssSanitizer.Target.HTML
            );
        } catch (RuntimeException e) {
            throw new BadRequestException();
        }
        // Converted to a Map so the template reads plain collections rather than JSON objects.
        view.addObject("tariffs", tariffsJson.toMap());
        view.addObject(
            "helpEnabled",
            ENABLED_VALUE.equals(request.getParameter("helpEnabled"))
        );
        view.addObject("currentTariffCode", "");
        return view;
    }

    @RequestMapping("/success")
    public ModelAndView success(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("success");
        putCommonParams(request, view);
        // successHtml holds the escaped content page path, and both promotion and its redirect
        // stay off.
        putContentPageParam(
            "successHtml",
            request,
            view
        );
        view.addObject("needPromo", false);
        view.addObject("promoRedirectEnabled", false);
        view.addObject(
            "promoImageTimeout",
            10
        );
        putResourceLinks("promoImage", request, view, false);
        return view;
    }

    @RequestMapping("/help")
    public ModelAndView help(final HttpServletRequest request) {
        // Help, promotion agreement, agreement and privacy policy all render the shared info
        // template with customContentUrl set.
        final ModelAndView view = new ModelAndView("info");
        putCommonParams(request, view);
        putContentPageParam(
            "customContentUrl",
            request,
            view
        );
        return view;
    }

    @RequestMapping("/promo-agreement")
    public ModelAndView promoAgreement(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("info");
        putCommonParams(request, view);
        putContentPageParam(
            "customContentUrl",
            request,
            view
        );
        return view;
    }

    @RequestMapping(value = {"/agreement", "privacy-policy"})
    public ModelAndView agreement(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("info");
        putCommonParams(request, view);
        // The locale is non-null here because putCommonParams has already rejected a request
        // without it.
        String locale = request.getParameter("locale");
        String customContent = request.getParameter(PARAM_CONTENT_PAGE);
        // Unlike putContentPageParam, the contentPagesPath parameter is ignored: locale "en" and
        // customContent "terms.html" give "/epadmin/portal/download/private/default/en/terms.html"
        // before escaping.
        view.addObject(
            "customContentUrl",
            XssSanitizer.Target.HTML.escape(
                PRIVATE_RESOURCE_URL_PREFIX + "default/" + locale + '/' + customContent
            )
        );
        return view;
    }

    @RequestMapping("/credit-limit")
    public ModelAndView creditLimit(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("credit-limit");
        putCommonParams(request, view);
        putContentPageParam(
            "creditLimitHtml",
            request,
            view
        );
        return view;
    }

    @RequestMapping("/access-denied")
    public ModelAndView accessDenied(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("access-denied");
        putCommonParams(request, view);
        putContentPageParam(
            "accessDeniedHtml",
            request,
            view
        );
        return view;
    }

    @RequestMapping("/access-limited")
    public ModelAndView accessLimited(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("access-limited");
        putCommonParams(request, view);
        putContentPageParam(
            "accessLimitedHtml",
            request,
            view
        );
        return view;
    }

    @RequestMapping("/welcome")
    public ModelAndView welcome(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("welcome");
        putCommonParams(request, view);
        putContentPageParam(
            "welcomeHtml",
            request,
            view
        );
        view.addObject("siteRedirect", "");
        view.addObject("needRefresh", Boolean.FALSE);
        view.addObject("authType", "DEMO");
        // The client login is the fake phone number without '+', for example "71234567890" for
        // "XX/7"; a code without a second segment ends the request with BadRequestException.
        final String clientLogin = XssSanitizer.Target.HTML.escape(getPhonePlaceholder(request));
        view.addObject("clientLogin", clientLogin);
        String clientName = "";
        // Name placeholders apply only when useAdditionalParams is "true"; the per-field flags
        // alone leave clientName empty.
        if (ENABLED_VALUE.equals(
            request.getParameter("useAdditionalParams")
        )) {
            if (ENABLED_VALUE.equals(
                request.getParameter("useParamName")
            )) {
                clientName = MessageService.getMessage("first.name.placeholder");
            }
            if (ENABLED_VALUE.equals(
                request.getParameter("useParamFamily")
            )) {
                // The space is added only when a first name is already present, so a family name
                // alone gets no leading space, while both flags give the two message texts
                // separated by one space.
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
        // NumberUtils.toInt returns 0 for a missing or unparseable value, so "abc" and null both
        // yield "?index=0" and "3" yields "?index=3"; only a parsed int reaches the query.
        final int index = NumberUtils.toInt(
            request.getParameter(PARAM_CUSTOM_PAGE_INDEX)
        );
        // Path, page name and query are joined before escaping, for example "/pages/" +
        // "promo.html" + "?index=3".
        view.addObject(
            "redirectPageHtml",
            XssSanitizer.Target.HTML.escape(
                request.getParameter(PARAM_CONTENT_PAGES_PATH) +
                    request.getParameter(PARAM_CONTENT_PAGE) +
                    "?index=" + index
            )
        );
        return view;
    }

    @RequestMapping("/wait-call-sms")
    public ModelAndView waitCallSms(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("wait-call-sms");
        putCommonParams(request, view);
        // authType here comes from the request, escaped, unlike the fixed values in login and
        // welcome.
        view.addObject("authType", XssSanitizer.Target.HTML.escape(request.getParameter("authType")));
        // The inbound phone list holds exactly one entry: the demo.phone.numbers message wrapped
        // in angle brackets.
        view.addObject(
            "phonesForInbound",
            Collections.singletonList(
                '<' + MessageService.getMessage("demo.phone.numbers") + '>'
            )
        );
        view.addObject("login", "");
        return view;
    }

    @RequestMapping("/out-of-service")
    public ModelAndView outOfService(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("out-of-service");
        putCommonParams(request, view);
        putContentPageParam(
            "customContentUrl",
            request,
            view
        );
        return view;
    }

    @RequestMapping("/sberbank")
    public ModelAndView payment(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("sberbank");
        putCommonParams(request, view);
        putContentPageParam(
            "customContentUrl",
            request,
            view
        );

        // Fixed price of 999, passed as a float.
        view.addObject(
            "price", 999f
        );
        return view;
    }

    @RequestMapping("/session-expired")
    public ModelAndView sessionExpired(final HttpServletRequest request) {
        final ModelAndView view = new ModelAndView("session-expired");
        putCommonParams(request, view);
        // The form action "#" keeps submission on the current page.
        view.addObject("formAction", "#");
        return view;
    }

    /*
     * Implementation
     */

    private void putCommonParams(final HttpServletRequest request, final ModelAndView view) {
        // locale is the only parameter validated up front; without it the request ends with a
        // BadRequestException that carries a message.
        final String language = request.getParameter("locale");
        if (language == null) {
            throw new BadRequestException("Language can't be null");
        }
        view.addObject(
            "userAgreementPosition",
            XssSanitizer.Target.HTML.escape(request.getParameter("userAgreementPosition"))
        );
        // Controls and timers are disabled on every page that uses these common parameters.
        view.addObject("disableControls", true);
        view.addObject("disableTimers", true);
        // new Locale lowercases the language code, so "EN" becomes "en".
        view.addObject(
            "locale",
            new Locale(language)
        );
        view.addObject(
            "version",
            XssSanitizer.Target.HTML.escape(request.getParameter("version"))
        );
        view.addObject("siteDescr", XssSanitizer.Target.HTML.escape(request.getParameter("siteDescr")));
        view.addObject("cookiePageEnabled", false);
        // resourceLinks must be JSON object text; unlike style below, a parse failure here is not
        // caught.
        view.addObject(
            "resourceLinks",
            sanitizer.sanitizeJSON(
                new JSONObject(
                    request.getParameter("resourceLinks")
                ),
                XssSanitizer.Target.HTML
            )
        );
        // The images and the favicon are linked under the shared prefix, while custom CSS and
        // JavaScript below use the private one.
        putResourceLinks("topImage", request, view, false);
        putResourceLinks("bgImage", request, view, false);
        putResourceLinks("favicon", request, view, false);

        putResourceUrl("customCssUrl", request, view, true);
        putResourceUrl("customJsUrl", request, view, true);

        // captchaSrc and generatedCssUrl stay empty because the CSS is inlined through
        // generatedCss below.
        view.addObject("captchaSrc", "");
        view.addObject("generatedCssUrl", "");

        final JSONObject styleJson;
        // Only JSONException is converted to BadRequestException here, a narrower catch than in
        // style, which also converts IllegalArgumentException.
        try {
            styleJson = sanitizer.sanitizeJSON(
                new JSONObject(request.getParameter(PARAM_STYLE)),
                XssSanitizer.Target.CSS
            );
        } catch (JSONException e) {
            throw new BadRequestException();
        }
        view.addObject("generatedCss", cssGenerator.generateCss(styleJson));
        // commonStyle is sanitized for the JavaScript target rather than CSS and exposed as a Map;
        // its parse failures are not caught.
        view.addObject(
            "commonStyle",
            sanitizer.sanitizeJSON(
                new JSONObject(request.getParameter("commonStyle")),
                XssSanitizer.Target.JAVA_SCRIPT
            ).toMap()
        );
        // portalLocales is HTML-sanitized and passed to the template as a Map.
        final JSONObject locales = sanitizer.sanitizeJSON(
            new JSONObject(request.getParameter("portalLocales")),
            XssSanitizer.Target.HTML
        );
        view.addObject("portalLocales", locales.toMap());
    }

    private void putResourceUrl(String attributeName, HttpServletRequest request, ModelAndView view, boolean privateResource) {
        // The value is escaped for a CSS url context before the prefix is added;
        // StringUtils.isNotEmpty treats null and "" alike, so a missing parameter yields an empty
        // attribute rather than a bare prefix.
        String parameter = XssSanitizer.Target.CSS_URL.escape(request.getParameter(attributeName));

        String url;
        if (StringUtils.isNotEmpty(parameter)) {
            // For example, an escaped value "theme.css" with privateResource true gives
            // "/epadmin/portal/download/private/theme.css".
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

    private void putResourceLinks(String attributeName, HttpServletRequest request, ModelAndView view, boolean privateResource) {
        String jsonParams = request.getParameter(attributeName);

        final JSONObject jsonObject;
        final Integer id;
        final String url;
        final String mimeType;
        final JSONObject params;
        // A non-empty parameter must be a JSON object with an integer id, a string mimeType and an
        // object params; getInt, getString and getJSONObject throw JSONException when a key is
        // missing or has the wrong type, and nothing here catches it.
        if (StringUtils.isNotEmpty(jsonParams)) {
            jsonObject = sanitizer.sanitizeJSON(new JSONObject(jsonParams), XssSanitizer.Target.HTML);
            id = jsonObject.getInt("id");
            mimeType = jsonObject.getString("mimeType");
            params = jsonObject.getJSONObject("params");

            // The link is built from id alone, so id 42 gives
            // "/epadmin/portal/download/shared/42", and any url in the incoming JSON is
            // overwritten below.
            if (privateResource) {
                url = PRIVATE_RESOURCE_URL_PREFIX + id;
            } else {
                url = SHARED_RESOURCE_URL_PREFIX + id;
            }
        } else {
            // Each final local is assigned in both branches, as Java requires before the puts
            // below.
            id = null;
            url = "";
            mimeType = "";
            params = new JSONObject();
            jsonObject = new JSONObject();
        }
        // Writing the four keys back gives the template a uniform object; org.json does not store
        // a null value, so in the empty case id is absent and only url, mimeType and params are
        // present.
        jsonObject.put("id", id);
        jsonObject.put("url", url);
        jsonObject.put("mimeType", mimeType);
        jsonObject.put("params", params);

        view.addObject(attributeName, jsonObject);
    }

    private void putContentPageParam(
        final String paramName,
        final HttpServletRequest request,
        final ModelAndView view
    ) {
        // Path and page name are concatenated, then escaped as one string; "/pages/" and
        // "help.html" give "/pages/help.html".
        view.addObject(
            paramName,
            XssSanitizer.Target.HTML.escape(
                request.getParameter(PARAM_CONTENT_PAGES_PATH) +
                    request.getParameter(PARAM_CONTENT_PAGE)
            )
        );
    }

    private String getPhonePlaceholder(HttpServletRequest request) {
        // defaultCountryCode is read as segments separated by "/", with the dialing digits in the
        // second segment.
        String countryCode = request.getParameter("defaultCountryCode");
        // StringUtils.split drops empty tokens, so "/7" yields one token and is rejected as a bad
        // request. A null code returns null and is rejected the same way.
        final String[] parts = StringUtils.split(countryCode, "/");
        if (parts == null || parts.length < 2) {
            throw new BadRequestException();
        }
        // Only the second segment is used, followed by ten fixed digits: "XX/7" and "XX/7/extra"
        // both give "71234567890".
        return parts[1] + "1234567890";
    }
}
