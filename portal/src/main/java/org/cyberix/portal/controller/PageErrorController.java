/*
 * Renders the shared error page. Exception handlers for controller errors and Spring Boot's
 * ErrorViewResolver hook for other errors both build the view through preparePage, differing only
 * in ErrorCode and response status. The status-to-ErrorCode table used by the resolver is filled
 * once after construction by mapErrorCodes and only read afterwards.
 */
package org.cyberix.portal.controller;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.util.PortalUrlHelper;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.exception.CaptiveException;
import org.cyberix.portal.exception.EncodedException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.exception.PcrfUnavailableException;
import org.cyberix.portal.tools.LocaleUtils;
import org.cyberix.portal.web.commons.MessageService;
import org.springframework.boot.autoconfigure.web.servlet.error.ErrorViewResolver;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.ModelAndView;

@Controller
@ControllerAdvice
public class PageErrorController implements ErrorViewResolver {
    private static final Logger logger = LogManager.getFormatterLogger(PageErrorController.class);

    /**
     * Read once at construction; every error page posts its form to this URL.
     */
    private final String globalRedirectUrl;
    private final Map<HttpStatus, ErrorCode> errorCodes = new HashMap<>();

    public PageErrorController(PortalUrlHelper portalUrlHelper) {
        this.globalRedirectUrl = portalUrlHelper.getDefaultRedirectUrl();
    }

    /**
     * Logs at the level carried by the exception's ErrorCode, then shows that code with status
     * 403.
     */
    @ExceptionHandler(EncodedException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    public ModelAndView errorPage(EncodedException exception) {
        ErrorCode errorCode = exception.getErrorCode();
        String message = "Handled exception: " + exception;
        logger.log(errorCode.getLevel(), message);
        return preparePage(errorCode);
    }

    /**
     * Captive exceptions are not logged and return status 200 with the captive-stub view.
     */
    @ExceptionHandler(CaptiveException.class)
    @ResponseStatus(HttpStatus.OK)
    public ModelAndView handleCaptiveException() {
        return new ModelAndView("captive-stub");
    }

    /**
     * Spring picks the most specific handler within this advice. This catch-all gets only
     * exceptions with no closer match here and none in the higher-precedence auth-error and
     * credit-limit advice, such as the RuntimeException wrapping a PCRF failure.
     */
    @ExceptionHandler(Exception.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    public ModelAndView errorPage(Exception exception) {
        logger.error("Handling exception", exception);
        return preparePage(ErrorCode.INTERNAL_SERVER_ERROR);
    }

    @ExceptionHandler(PcrfUnavailableException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    public ModelAndView errorPage(PcrfUnavailableException exception) {
        logger.error(exception.toString());
        return preparePage(ErrorCode.INTERNAL_SERVER_ERROR);
    }

    private ModelAndView preparePage(@Nonnull ErrorCode errorCode) {
        ModelAndView view = new ModelAndView("error");
        view.addObject("locale", LocaleUtils.getCurrent().toLocale());
        // Implementation-Version from the jar manifest; null when no loaded manifest sets it.
        view.addObject("version", getClass().getPackage().getImplementationVersion());
        view.addObject("formAction", globalRedirectUrl);
        view.addObject("errorCode", errorCode.getCode());
        view.addObject("errorMnemonics", errorCode.name());
        view.addObject("errorMessage", MessageService.getMessage("error.message"));
        // Every language tag maps to true; toMap would throw if two languages shared a tag.
        view.addObject("portalLocales", Arrays.stream(PortalLanguage.values())
                .collect(Collectors.toMap(PortalLanguage::getTag, lang -> true)));
        return view;
    }

    @Override
    public ModelAndView resolveErrorView(HttpServletRequest request, HttpStatus status, Map<String, Object> model) {
        // Clears any hint left in the session; getSession() creates a session when the request has
        // none.
        request.getSession().removeAttribute("hint");

        // Statuses absent from the table fall back to INTERNAL_SERVER_ERROR.
        return preparePage(errorCodes.getOrDefault(status, ErrorCode.INTERNAL_SERVER_ERROR));
    }

    /**
     * Runs after construction so resolveErrorView sees a complete table.
     */
    @PostConstruct
    void mapErrorCodes() {
        // An ErrorCode whose number is a standard HTTP status is mapped, such as 404 resolving to
        // NOT_FOUND. A number like 1001 resolves to null and is skipped.
        for (ErrorCode code : ErrorCode.values()) {
            HttpStatus status = HttpStatus.resolve(code.getCode());

            if (status == null) {
                continue;
            }

            // Two ErrorCodes with the same status abort startup rather than one silently replacing
            // the other.
            if (errorCodes.put(status, code) != null) {
                throw new IllegalStateException("Duplicate http status error code " + status);
            }
        }
    }
}
