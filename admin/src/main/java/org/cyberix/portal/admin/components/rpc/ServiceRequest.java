/*
 * Describes one call to the portal service: a required path and two parameter lists, either of
 * which may be null when it is absent.
 */
package org.cyberix.portal.admin.components.rpc;

import java.util.List;

import org.apache.http.NameValuePair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ServiceRequest {
	@NotNull
	String getPath();

	@Nullable
	List<NameValuePair> getQueryParameters();

	@Nullable
	List<NameValuePair> getRequestParameters();
}
