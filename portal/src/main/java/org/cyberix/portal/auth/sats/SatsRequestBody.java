/*
 * Mutable bean for a SATS request that Jackson maps to snake_case JSON keys, so nasId becomes
 * nas_id and authTypeId becomes auth_type_id. Jackson builds it through the no-argument
 * constructor and setters and reads it through the getters, while toString gives a one-line form
 * for the log.
 */
package org.cyberix.portal.auth.sats;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * The strategy applies to both writing and reading, so renaming a field also renames its JSON key;
 * for example, esiaPhone is written and read as esia_phone.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class SatsRequestBody {
	private String nasId;
	private String nasSecret;
	private String userMac;
	private String apMac;
	private String ssid;
	/**
	 * Kept as a plain String, unlike the SatsCode-typed field of the same name in SatsUser, so any
	 * value is carried as given.
	 */
	private String authTypeId;
	private String authKey;
	private String fanId;
	private String esiaPhone;
	private String esiaName;
	private String url;

	/**
	 * Jackson needs this no-argument constructor to create the object before it calls the setters.
	 */
	public SatsRequestBody() {
		super();
	}

	public String getNasId() {
		return nasId;
	}

	public void setNasId(String nasId) {
		this.nasId = nasId;
	}

	public String getNasSecret() {
		return nasSecret;
	}

	public void setNasSecret(String nasSecret) {
		this.nasSecret = nasSecret;
	}

	public String getUserMac() {
		return userMac;
	}

	public void setUserMac(String userMac) {
		this.userMac = userMac;
	}

	public String getApMac() {
		return apMac;
	}

	public void setApMac(String apMac) {
		this.apMac = apMac;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getAuthTypeId() {
		return authTypeId;
	}

	public void setAuthTypeId(String authTypeId) {
		this.authTypeId = authTypeId;
	}

	public String getAuthKey() {
		return authKey;
	}

	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}

	public String getFanId() {
		return fanId;
	}

	public void setFanId(String fanId) {
		this.fanId = fanId;
	}

	public String getEsiaPhone() {
		return esiaPhone;
	}

	public void setEsiaPhone(String esiaPhone) {
		this.esiaPhone = esiaPhone;
	}

	public String getEsiaName() {
		return esiaName;
	}

	public void setEsiaName(String esiaName) {
		this.esiaName = esiaName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * A null secret still prints as null and any other value prints as three asterisks, so the log
	 * shows whether a secret was set.
	 */
	@Override
	public String toString() {
		// the NAS secret is masked, this representation is written to the log
		return "SatsRequestBody(" +
				"nasId=" + getNasId() +
				", nasSecret=" + (getNasSecret() != null ? "***" : null) +
				", userMac=" + getUserMac() +
				", apMac=" + getApMac() +
				", ssid=" + getSsid() +
				", authTypeId=" + getAuthTypeId() +
				", authKey=" + getAuthKey() +
				", fanId=" + getFanId() +
				", esiaPhone=" + getEsiaPhone() +
				", esiaName=" + getEsiaName() +
				", url=" + getUrl() +
				')';
	}
}
