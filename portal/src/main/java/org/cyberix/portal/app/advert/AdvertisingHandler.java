package org.cyberix.portal.app.advert;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.cyberix.portal.core.property.values.AdvertisingPlatform;
import org.springframework.web.servlet.ModelAndView;

/**
 * Provides methods injected into the logic of a {@link org.cyberix.portal.core.property.values.AdvertisingPlatform advertising platform}.
 */
public interface AdvertisingHandler {

	/**
	 * @return type of handling platform
	 */
	AdvertisingPlatform getPlatform();

	/**
	 * Checks the health of the platform. The default implementation always reports a healthy platform.
	 *
	 * @param config advertising platform configuration
	 * @return {@code true} if the platform is healthy, else {@code false}
	 */
	default boolean checkPlatformHealth(final AdvertConfig config) {
		return true;
	}

	/**
	 * @param request HTTP request
	 * @param params  advertising platform parameters
	 * @return redirection response
	 */
	ModelAndView redirectToPlatform(HttpServletRequest request, AdvertConfig params);

	/**
	 * Checks request parameters from the platform after the redirect.
	 *
	 * @param request non-redirected HTTP request
	 * @param params  advertising platform parameters
	 * @return redirection after returning from the advertising platform.
	 */
	@Nullable String handleReturn(HttpServletRequest request, AdvertConfig params);
}
