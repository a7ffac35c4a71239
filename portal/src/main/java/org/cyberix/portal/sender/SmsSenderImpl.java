/*
 * Builds SMS send requests that carry the whole rendered message text. createSmsRequest first
 * calls createMessage. That method reads the portal's cut-SSID flag from its VP_CONFIG property
 * group and loads the per-language SMS template, falling back to the bundled default. It then
 * fills in the phone, password, SSID, expiry date and auth URL. The request also carries client
 * info for the notification service: the parsed main domain, the SSID, the portal name and an
 * optional geo domain. Both DAOs are taken from the database once, in the constructor.
 */
package org.cyberix.portal.sender;

import java.time.ZonedDateTime;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.core.MessageName;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.MessagesDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.object.MessageTemplate;
import org.cyberix.portal.web.commons.MessageService;
import org.cyberix.softwlc.notification.ClientInfo;
import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.sms.SendSmsRequest;
import org.cyberix.softwlc.notification.sms.SendSmsResponse;
import org.cyberix.softwlc.notification.stats.Domain;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Bean "default". It renders the whole message text locally and sends it as one plain SMS.
 */
@Component("default")
public class SmsSenderImpl implements SmsSender {

    private final PropertiesDao propertiesDao;
    private final MessagesDao messagesDao;

    public SmsSenderImpl(PortalDatabase database) {
        this.propertiesDao = database.getProperties();
        this.messagesDao = database.getMessages();
    }

    /**
     * Only apDomain and authUrl may be null. The other arguments are used without null checks.
     */
    @Override
    public AbstractRequest<SendSmsResponse> createSmsRequest(@NotNull String phone, @NotNull String password, @NotNull String ssid, @NotNull String domain, @NotNull Portal portal, @Nullable String apDomain, @NotNull ZonedDateTime userExpires, @Nullable String authUrl, @NotNull PortalLanguage language) {
        String message = createMessage(phone, password, ssid, portal, userExpires, authUrl, language);
        // The geo domain is optional and stays null without apDomain. The main domain is always
        // parsed.
        Domain geoDomain = apDomain == null ? null : Domain.fromDomainString(apDomain);
        // Every request gets the same fixed validity period, the "portal_code" type and a
        // preference for parametrized sending. The password is set on the request as well as being
        // rendered into the text.
        return new SendSmsRequest(phone, message)
                .setClientInfo(new ClientInfo()
                        .setDomain(Domain.fromDomainString(domain))
                        .setSsid(ssid)
                        .setPortal(portal.getName())
                        .setGeoDomain(geoDomain))
                .setPassword(password)
                .setValidityPeriod(300)
                .setPreferParametrizedSending(true)
                .setType("portal_code");
    }

    private String createMessage(String phone, String password, String ssid, Portal portal, ZonedDateTime userExpires, @Nullable String authUrl, PortalLanguage lang) {
        // Cutting the SSID is a per-portal setting.
        PropertyGroup configGroup = propertiesDao.getGroup(org.cyberix.portal.core.property.Module.VP_CONFIG, portal.getId());

        // When the portal's group has no value for this property, the property's default applies.
        boolean cutSsid = propertiesDao.getSingleValueOrDefault(configGroup, ConfigProperties.CUT_SSID_FOR_SMS);

        // A missing or empty portal template falls back to the bundled default.
        String template = StringUtils.defaultIfEmpty(
                messagesDao.getMessage(portal.getId(), lang, MessageName.SMS_TEMPLATE),
                MessageService.getMessage("sms.template.default")
        );

        // authUrl is passed through even when it is null, so the template is left to handle a
        // missing link.
        return new MessageTemplate(template, lang)
                .setPhone(phone)
                .setPassword(password)
                .setSsid(ssid, cutSsid)
                .setLastDate(userExpires)
                .setAuthUrl(authUrl)
                .format();
    }
}
