/*
 * Sends clients to the Wififix advertising platform by rendering the "wififix" view, whose model
 * carries the platform's form action URL, the client's addresses and login, and the redirect
 * links. Client details come from the router session; handleReturn reads the post-advert target
 * from the "dst" parameter and yields null when it is missing or empty.
 */
package org.cyberix.portal.app.advert;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.app.Router;
import org.cyberix.portal.core.property.values.AdvertisingPlatform;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.tools.LocaleUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.ModelAndView;

/**
 * Integrates the Wififix advertising platform.
 */
@Component
public class WififixHandler implements AdvertisingHandler {

	private static final String PARAM_URL = "url";
	private static final String MAC_UNKNOWN = "UNKNOWN";

	@Override
	public AdvertisingPlatform getPlatform() {
		return AdvertisingPlatform.WIFIFIX;
	}

	@Override
	public ModelAndView redirectToPlatform(final HttpServletRequest request, final AdvertConfig config) {
		HttpSession session = request.getSession();

		RouterSession routerSession = RouterSession.forHttpSession(session);

		final Router router = routerSession.getRouter();

		final String clientMac = routerSession.getUserMac();
		final String nasMac;
		final String clientMacEsc;
		final String clientIp = routerSession.getUserIp();
		final String clientLogin = routerSession.getUserName();
		// A BRAS router gets UNKNOWN for both the NAS MAC and the escaped client MAC; other
		// routers use the router's own MAC and the URL-encoded client MAC, e.g. AA:BB becomes
		// AA%3ABB.
		switch (router) {
			case BRAS:
				nasMac = MAC_UNKNOWN;
				clientMacEsc = MAC_UNKNOWN;
				break;
			default:
				nasMac = routerSession.getRouterMac();

				try {
					clientMacEsc = URLEncoder.encode(clientMac, StandardCharsets.UTF_8.name());
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
		}

		ModelAndView view = new ModelAndView("wififix");
		view.addObject("locale", LocaleUtils.getCurrent().toLocale());
		view.addObject("formAction", config.getPlatformParams().getString(PARAM_URL));
		// The raw client MAC is passed for every router type, BRAS included.
		view.addObject("clientMac", clientMac);
		view.addObject("clientMacEsc", clientMacEsc);
		view.addObject("nasMac", nasMac);
		view.addObject("clientIp", clientIp);
		view.addObject("clientLogin", clientLogin);
		view.addObject("linkOrig", config.getDefaultRedirectUrl());
		// Both login links point to the same return URL.
		view.addObject("linkLoginOnly", config.getReturnUrl());
		view.addObject("linkLogin", config.getReturnUrl());
		return view;
	}

	@Override
	public @Nullable String handleReturn(final HttpServletRequest request, final AdvertConfig config) {
		String redirectUrl = request.getParameter("dst");
		return StringUtils.isNotEmpty(redirectUrl) ? redirectUrl : null;
	}
}
