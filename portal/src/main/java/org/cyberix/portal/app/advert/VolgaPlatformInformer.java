/*
 * Reports each authenticated client to the Volga platform with a signed POST request. The URL, API
 * id and API key are loaded from the VOLGA properties module in the constructor and again on every
 * reconfigure call, which only logs a warning when any of them is missing. informAuthenticated
 * gets its request from buildRequest, which signs the sorted parameters with signRequest and
 * percent-encodes them with encodeValue, then logs the outcome; I/O failures are logged rather
 * than thrown.
 */
package org.cyberix.portal.app.advert;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.commons.Reconfigurable;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.VolgaProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

/**
 * Provides support for informing the Volga platform.
 */
@Component
public class VolgaPlatformInformer implements Reconfigurable {

	private static final Logger logger = LogManager.getFormatterLogger(VolgaPlatformInformer.class);

	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * Milliseconds: 30 s to connect or to lease a pooled connection, 10 s of socket inactivity
	 * while reading.
	 */
	private static final Integer CONNECTION_TIMEOUT = 30000;
	private static final Integer SO_TIMEOUT = 10000;
	/**
	 * Used both as the pool total and as the per-route limit, so a single Volga host can take all
	 * 30 connections.
	 */
	private static final Integer MAX_CONNECTIONS_TOTAL = 30;

	private final CloseableHttpClient httpClient;

	private final PropertiesDao propertiesDao;

	private String url;

	private Integer apiId;

	private String apiKey;

	public VolgaPlatformInformer(final PortalDatabase database) {
		this.propertiesDao = database.getProperties();

		// A pooled manager lets concurrent informAuthenticated calls share connections up to these
		// limits.
		PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
		connManager.setMaxTotal(MAX_CONNECTIONS_TOTAL);
		connManager.setDefaultMaxPerRoute(MAX_CONNECTIONS_TOTAL);

		RequestConfig.Builder configBuilder = RequestConfig.custom()
				.setConnectTimeout(CONNECTION_TIMEOUT)
				.setConnectionRequestTimeout(CONNECTION_TIMEOUT)
				.setSocketTimeout(SO_TIMEOUT);

		HttpClientBuilder clientBuilder = HttpClientBuilder.create();
		clientBuilder.setDefaultRequestConfig(configBuilder.build());
		clientBuilder.setConnectionManager(connManager);
		httpClient = clientBuilder.build();

		// Loads the settings immediately so the bean is usable right after construction.
		reconfigure();
	}

	@Override
	public void reconfigure() {
		Values properties = propertiesDao.getProperties(Module.VOLGA);
		this.url = properties.get(VolgaProperties.URL);
		this.apiId = properties.get(VolgaProperties.API_ID);
		this.apiKey = properties.get(VolgaProperties.API_KEY);
		if (!ObjectUtils.allNotNull(this.url, this.apiId, this.apiKey)) {
			String pattern = "Failed to configure %s : HOST = %s, API ID = %d, API key = %s";
			// The key itself is never logged: a present key shows as *** and a missing one as
			// null.
			String maskedApiKey = this.apiKey != null ? "***" : null;
			String message = String.format(pattern, VolgaPlatformInformer.class.getSimpleName(), this.url, this.apiId, maskedApiKey);
			logger.warn(message);
		}
	}

	/**
	 * Send information about the authenticated client to the Volga platform.
	 *
	 * @param mac      client MAC address
	 * @param phone    client phone number
	 * @param location location of the access point.
	 */
	public void informAuthenticated(final String mac, final String phone, final String location) {
		String data = String.format("[user {phone=%s, MAC=%s}, location=%s]", phone, mac, location);
		logger.info("Informing Volga platform: " + data);

		StopWatch watch = StopWatch.createStarted();
		try {
			HttpUriRequest request = buildRequest(mac, phone, location);
			try (CloseableHttpResponse response = httpClient.execute(request, HttpClientContext.create())
			) {
				int code = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				try {
					String result = entity != null ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : null;
					String responseSummary = String.format("code %d, response: \"%s\"", code, result);
					// Success needs a 2xx code and an empty body, e.g. 204 with no content; a 200
					// carrying any text counts as failure, and so does a missing entity, whose
					// null result does not equal "".
					if (code / 100 == 2 && "".equals(result)) {
						logger.info(String.format("Volga request completed for %s with %s", data, responseSummary));
					} else {
						logger.error(String.format("Volga request failed for %s with %s", data, responseSummary));
					}
				} finally {
					// Releases the connection back to the pool even when reading the body fails.
					EntityUtils.consume(entity);
				}
			}
		} catch (IOException e) {
			logger.error(e);
		} finally {
			watch.stop();
			logger.debug("Volga request finished in %s", watch.toString());
		}
	}

	@NotNull
	private HttpUriRequest buildRequest(final String mac, final String phone, final String location) {
		String date = DATE_FORMATTER.format(LocalDateTime.now());
		TreeMap<String, String> parameters = new TreeMap<>();
		parameters.put("mac", mac);
		parameters.put("phone", phone);
		parameters.put("date_in", date);
		parameters.put("location", location);
		parameters.put("api_id", String.valueOf(this.apiId));
		// The signature is computed before it is inserted, so it covers only api_id, date_in,
		// location, mac and phone.
		parameters.put("signature", signRequest(parameters));
		parameters.put("date_in", date);

		// The TreeMap also orders the query string by key, and appendIfMissing adds a "?" only
		// when the URL lacks one at its end; all parameters travel in the URL of the POST, which
		// has no body.
		String requestUrl =
				StringUtils.appendIfMissing(this.url, "?") + parameters.entrySet().stream()
						.map(param -> param.getKey() + "=" + encodeValue(String.valueOf(param.getValue())))
						.collect(Collectors.joining("&"));

		return new HttpPost(requestUrl);
	}

	private static String encodeValue(final String value) {
		try {
			// URLEncoder writes a space as + and a literal + as %2B, so this replacement only
			// turns spaces into %20, e.g. "Main St" becomes "Main%20St".
			return URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Appends each key and value followed by the API key, in key order, then the API key once
	 * more, and returns the lowercase hex MD5; for parameters {a=1} and key K it hashes "a1KK".
	 */
	private String signRequest(final TreeMap<String, String> parameters) {
		StringBuilder builder = new StringBuilder();
		// sorted automatically
		parameters.forEach((key, value) -> builder.append(key).append(value).append(this.apiKey));
		builder.append(this.apiKey);

		byte[] digest = DigestUtils.md5(builder.toString().getBytes(StandardCharsets.UTF_8));
		return new String(Hex.encodeHex(digest));
	}

	@PreDestroy
	public void destroy() throws IOException {
		// Closing the client also shuts down its pooled connection manager.
		this.httpClient.close();
	}
}
