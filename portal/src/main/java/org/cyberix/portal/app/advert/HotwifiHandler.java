/*
 * Sends clients to the Hotwifi advertising platform and back. redirectToPlatform builds a redirect
 * URL from the platform's "url" and "clientId" parameters plus the client's router-session data;
 * handleReturn takes the target from the returning request's "dst" parameter; checkPlatformHealth
 * queries the platform's info path. The HTTP client and the single-thread scheduler that enforces
 * the health-check timeout are shared across calls and released together in close.
 */
package org.cyberix.portal.app.advert;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.cyberix.portal.core.property.values.AdvertisingPlatform;
import org.cyberix.portal.object.RouterSession;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.ModelAndView;

@Component
public class HotwifiHandler implements AdvertisingHandler {

	private static final String PARAM_URL = "url";

	private static final String PARAM_CLIENT_ID = "clientId";

	private static final String BRANCH_CODE = "cyberix";

	private static final String HEALTH_CHECK_PATH = "/_info";

	/**
	 * Milliseconds after which a pending health-check request is aborted.
	 */
	private static final int HEALTH_CHECK_TIMEOUT = 5000;

	private final CloseableHttpClient httpClient;

	/**
	 * One thread suffices because the shown code schedules only the health-check abort tasks on
	 * it.
	 */
	private final ScheduledThreadPoolExecutor scheduledExecutor;

	public HotwifiHandler() {
		httpClient = HttpClientBuilder.create().build();
		scheduledExecutor = new ScheduledThreadPoolExecutor(1);
	}

	@Override
	public AdvertisingPlatform getPlatform() {
		return AdvertisingPlatform.HOTWIFI;
	}

	@Override
	public ModelAndView redirectToPlatform(final HttpServletRequest request, final AdvertConfig config) {
		HttpSession session = request.getSession();
		RouterSession router = RouterSession.forHttpSession(session);
		// The platform receives the MAC without separators, e.g. AA:BB:CC:DD:EE:FF becomes
		// AABBCCDDEEFF, sent under both "m" and "me".
		String clientMacFiltered = router.getUserMac().replace(":", "");

		try {
			JSONObject platformParams = config.getPlatformParams();
			URI platformUrl = new URI(platformParams.getString(PARAM_URL));
			URI redirectUrl = new URIBuilder(platformUrl)
					.addParameter("i", platformParams.getString(PARAM_CLIENT_ID))
					.addParameter("d", config.getDefaultRedirectUrl())
					.addParameter("m", clientMacFiltered)
					.addParameter("me", clientMacFiltered)
					.addParameter("b", BRANCH_CODE)
					.addParameter("username", router.getUserName())
					.addParameter("ip", router.getUserIp())
					.addParameter("router", router.getRouterIp())
					.addParameter("dm", router.getApDomain())
					.addParameter("redirect_url", config.getReturnUrl())
					.build();
			// The "redirect:" prefix makes Spring MVC answer with an HTTP redirect instead of
			// rendering a view.
			return new ModelAndView("redirect:" + redirectUrl.toString());
		} catch (URISyntaxException e) {
			// A malformed platform URL reaches the caller as an unchecked exception.
			throw new RuntimeException(e);
		}
	}

	@Override
	public @Nullable String handleReturn(final HttpServletRequest request, final AdvertConfig config) {
		String redirectUrl = request.getParameter("dst");
		// An absent or empty "dst" yields null.
		return StringUtils.isNotEmpty(redirectUrl) ? redirectUrl : null;
	}

	@Override
	public boolean checkPlatformHealth(final AdvertConfig config) throws RuntimeException {
		try {
			JSONObject platformParams = config.getPlatformParams();
			if (platformParams == null) {
				throw new RuntimeException("Advertising platform params are not set.");
			}

			URI url = new URIBuilder(platformParams.getString("url"))
					.setPath(HEALTH_CHECK_PATH)
					.build();
			HttpGet request = new HttpGet(url);

			// aborts the request if no response arrives in time
			final ScheduledFuture<?> abortFuture = scheduledExecutor.schedule(request::abort, HEALTH_CHECK_TIMEOUT, TimeUnit.MILLISECONDS);

			try (CloseableHttpResponse response = httpClient.execute(request)) {
				// Once a response arrives, the pending abort is cancelled so it cannot cut off
				// reading the body.
				abortFuture.cancel(true);

				HttpEntity entity = response.getEntity();
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					// Consuming the body releases the connection before reporting unhealthy.
					EntityUtils.consume(entity);
					return false;
				}

				String responseString = EntityUtils.toString(entity, StandardCharsets.UTF_8);
				JSONObject jsonObject = new JSONObject(responseString);
				String status = jsonObject.getString("status");
				// Healthy only when the body is JSON whose "status" equals OK in any letter case;
				// a missing field throws JSONException and counts as unhealthy.
				return status.equalsIgnoreCase("OK");
			}
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		} catch (JSONException | IOException e) {
			// an unreachable platform or an unexpected response counts as unhealthy
			return false;
		}
	}

	@PreDestroy
	public void close() throws IOException {
		// Closes the shared client and stops the scheduler; a later health check cannot schedule
		// its abort task.
		httpClient.close();
		scheduledExecutor.shutdown();
	}
}
