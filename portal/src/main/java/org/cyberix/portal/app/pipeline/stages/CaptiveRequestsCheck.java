package org.cyberix.portal.app.pipeline.stages;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.app.pipeline.PreHandleStage;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.exception.CaptiveException;
import org.springframework.stereotype.Component;

/**
 * Специальные проверки системных запросов captive portal. Если запрос распознан как системный, выбрасывается
 * {@link CaptiveException}
 */
@Component
public class CaptiveRequestsCheck implements PreHandleStage {

	/**
	 * Apple для проверки capture присылает такой юзер агент
	 */
	public static final String APPLE_CAPTIVE_USER_AGENT_PREFIX = "CaptiveNetworkSupport";

	/**
	 * A request whose User-Agent starts with the Apple captive probe prefix is stopped with
	 * CaptiveException before any later stage runs. Handlers opt out through captiveChecks.
	 */
	@Override
	public void preprocess(HttpServletRequest request, WrapRequest annotation) {
		if (!annotation.captiveChecks()) {
			return;
		}
		if (checkAppleCaptiveUserAgent(request)) {
			throw new CaptiveException();
		}
	}

	/**
	 * The prefix match is case-sensitive. A missing or blank header never matches.
	 */
	private boolean checkAppleCaptiveUserAgent(HttpServletRequest request) {
		String userAgentHeader = request.getHeader("User-Agent");
		return StringUtils.isNotBlank(userAgentHeader) && userAgentHeader.startsWith(APPLE_CAPTIVE_USER_AGENT_PREFIX);
	}

}
