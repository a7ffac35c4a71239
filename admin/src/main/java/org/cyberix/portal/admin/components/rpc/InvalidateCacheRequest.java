/*
 * Builds a call to the portal service that clears one named cache. It has a fixed path and no
 * query parameters, and it sends the cache name as its only request parameter.
 */
package org.cyberix.portal.admin.components.rpc;

import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.cyberix.portal.commons.rpc.PortalCache;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Invalidates specific cache in Portal Service
 */
public class InvalidateCacheRequest implements ServiceRequest {
	/**
	 * Cache to be invalidated
	 */
	@Nullable
	private final PortalCache cache;

	public InvalidateCacheRequest(@Nullable final PortalCache cache) {
		this.cache = cache;
	}

	@Override
	@NotNull
	public String getPath() {
		return "cyberix_portal/service/database/cache/clear";
	}

	@Override
	@Nullable
	public List<NameValuePair> getQueryParameters() {
		return null;
	}

	@Override
	@Nullable
	public List<NameValuePair> getRequestParameters() {
		// With no cache given, the request carries no parameters at all.
		if (cache != null) {
			return Arrays.asList(new BasicNameValuePair("cache", cache.getName()));
		} else {
			return null;
		}
	}
}
