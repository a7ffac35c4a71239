/*
 * Holds a SATS user record that Jackson fills from snake_case JSON through the setters, and
 * derives a login from the auth key. toString renders every field for logging.
 */
package org.cyberix.portal.auth.sats;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Модель пользователя системы SATS
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class SatsUser {
	/**
	 * Defaults to false, so a record whose JSON has no access key counts as not authenticated.
	 */
	private boolean access = false;
	private Integer clientId;
	private SatsCode authTypeId;
	private String authKey;
	private String routerMac;

	public SatsUser() {
	}

	public boolean getAccess() {
		return access;
	}

	public void setAccess(boolean access) {
		this.access = access;
	}

	public void setClientId(Integer clientId) {
		this.clientId = clientId;
	}

	public void setAuthTypeId(SatsCode authTypeId) {
		this.authTypeId = authTypeId;
	}

	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}

	public String getRouterMac() {
		return routerMac;
	}

	public void setRouterMac(String routerMac) {
		this.routerMac = routerMac;
	}

	public String extractLogin()
	{
		// && binds tighter than ||, so this reads as (non-null and numbered) or VOUCHER, and a
		// null type skips to returning the whole key.
		if (authTypeId != null && authTypeId.isHasNumber() || authTypeId == SatsCode.VOUCHER)
		{
			if (authKey.contains("_"))
			{
				// With limit 0, trailing empty parts are dropped: 7_12345 gives 12345, a_b_c gives
				// b, and abc_ gives one part, so the whole key is returned.
				final String[] authKeySeparated = authKey.split("_",0);
				if (authKeySeparated.length > 1)
				{
					return authKeySeparated[1];
				}
			}
		}

		return authKey;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this)
		.append("authenticated", access)
		.append("clientId", clientId)
		.append("authType", authTypeId)
		.append("authKey", authKey)
		.append("routerMac", routerMac)
		.toString();
	}
}
