/*
 * Declares one method that builds an SMS request for a phone from a password, SSID, domain,
 * portal, expiry, auth URL and language. The annotations allow null only for apDomain and authUrl.
 */
package org.cyberix.portal.sender;

import java.time.ZonedDateTime;

import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.sms.SendSmsResponse;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SmsSender {

    AbstractRequest<SendSmsResponse> createSmsRequest(@NotNull String phone, @NotNull String password,
                @NotNull String ssid, @NotNull String domain, @NotNull Portal portal, @Nullable String apDomain,
                @NotNull ZonedDateTime userExpires, @Nullable String authUrl, @NotNull PortalLanguage language);

}
