/*
 * Holds the settings an advertising handler reads: a JSON object of platform parameters, an
 * enabled flag and default-redirect, return and tariff strings. Each setter returns the same
 * instance so calls can be chained; the platform-parameter and return-URL getters are
 * package-private, so only code in this package reads them.
 */
package org.cyberix.portal.app.advert;

import org.json.JSONObject;

public final class AdvertConfig {

	/**
	 * Handlers read keys such as "url" with getString, which throws a JSONException when the key
	 * is absent.
	 */
	private JSONObject platformParams;

	private boolean enabled;

	private String defaultRedirectUrl;

	private String returnUrl;

	private String brasTariff;

	JSONObject getPlatformParams() {
		return platformParams;
	}

	public AdvertConfig setPlatformParams(final JSONObject platformParams) {
		this.platformParams = platformParams;
		return this;
	}

	public String getDefaultRedirectUrl() {
		return defaultRedirectUrl;
	}

	public AdvertConfig setDefaultRedirectUrl(final String defaultRedirectUrl) {
		this.defaultRedirectUrl = defaultRedirectUrl;
		return this;
	}

	String getReturnUrl() {
		return returnUrl;
	}

	public AdvertConfig setReturnUrl(final String returnUrl) {
		this.returnUrl = returnUrl;
		return this;
	}

	public String getBrasTariff() {
		return brasTariff;
	}

	public AdvertConfig setBrasTariff(final String brasTariff) {
		this.brasTariff = brasTariff;
		return this;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public AdvertConfig setEnabled(final boolean enabled) {
		this.enabled = enabled;
		return this;
	}
}
