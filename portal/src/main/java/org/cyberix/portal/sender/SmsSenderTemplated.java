/*
 * Builds templated SMS requests. It looks up the template id and variable values stored for the
 * portal and language, then replaces a placeholder such as %password% in each variable with the
 * matching per-request value. The result is wrapped with client info for the notification service.
 * The five supported placeholders map through a static table to the getters of MessageConsts,
 * which carries the per-request values. createSmsRequest returns the request object without
 * sending it.
 */
package org.cyberix.portal.sender;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.SmsTemplatesDao;
import org.cyberix.softwlc.notification.ClientInfo;
import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.sms.SendSmsResponse;
import org.cyberix.softwlc.notification.sms.SendTemplatedSmsRequest;
import org.cyberix.softwlc.notification.stats.Domain;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component("templated")
public class SmsSenderTemplated implements SmsSender {

    private static final Logger logger = LogManager.getFormatterLogger();

    /**
     * Greedy: the match spans from the first '%' to the last '%' in a value, so a value like "Code
     * %password%" matches exactly "%password%".
     */
    private static final Pattern FIND_PATTERN = Pattern.compile("%.*%");

    private static final String SSID_PLACEHOLDER = "%ssid%";
    private static final String DOMAIN_PLACEHOLDER = "%domain%";
    private static final String PASSWORD_PLACEHOLDER = "%password%";
    private static final String AUTH_URL_PLACEHOLDER = "%authUrl%";
    private static final String PHONE_PLACEHOLDER = "%phone%";

    /**
     * Keys include the percent signs, so the matched text can be looked up directly. The map is
     * filled once in the static block and only read afterwards.
     */
    private static final Map<String, Function<MessageConsts, String>> STRING_FUNCTION_MAP = new HashMap<>();

    static {
        STRING_FUNCTION_MAP.put(SSID_PLACEHOLDER, MessageConsts::getSsid);
        STRING_FUNCTION_MAP.put(DOMAIN_PLACEHOLDER, MessageConsts::getDomain);
        STRING_FUNCTION_MAP.put(PASSWORD_PLACEHOLDER, MessageConsts::getPassword);
        STRING_FUNCTION_MAP.put(AUTH_URL_PLACEHOLDER, MessageConsts::getAuthUrl);
        STRING_FUNCTION_MAP.put(PHONE_PLACEHOLDER, MessageConsts::getPhone);
    }

    private final SmsTemplatesDao smsTemplatesDao;

    public SmsSenderTemplated(PortalDatabase database) {
        this.smsTemplatesDao = database.getSmsTemplate();
    }

    @Override
    public AbstractRequest<SendSmsResponse> createSmsRequest(@NotNull String phone, @NotNull String password, @NotNull String ssid, @NotNull String domain, @NotNull Portal portal, @Nullable String apDomain, @NotNull ZonedDateTime userExpires, @Nullable String authUrl, @NotNull PortalLanguage language) {
        MessageConsts messageConsts = new MessageConsts(phone, ssid, domain, password, authUrl);

        // -1 means no template was found. The request is still built, with "-1" as the id and the
        // variables looked up for that id.
        int templateId = smsTemplatesDao.getTemplateIdByPortalIdAndLanguage(portal.getId(), language);
        if (templateId == -1) {
            logger.warn(() -> "Can't find template id for portal_id=" + portal.getId() + " and lang='" + language.getTag() + "'");
        } else {
            logger.debug(() -> "Found template_id=" + templateId + " for portal_id=" + portal.getId() + " and lang='" + language.getTag() + "'");
        }

        String strTemplateId = Integer.toString(templateId);

        // Copied into a new HashMap because fillTemplated rewrites values in place; the map
        // returned by the DAO stays unchanged.
        Map<String, String> variables = new HashMap<>(smsTemplatesDao.getVariablesByPortalIdAndLanguageAndTemplateId(portal.getId(), language, templateId));

        // apDomain is optional and gives a null geo domain when absent, whereas domain is required
        // and is always converted.
        Domain geoDomain = apDomain == null ? null : Domain.fromDomainString(apDomain);

        fillTemplated(messageConsts, variables);

        // The type is fixed as "portal_code", and the filled variables go as the template
        // parameters.
        return new SendTemplatedSmsRequest(phone, strTemplateId)
                .setClientInfo(new ClientInfo()
                        .setSsid(ssid)
                        .setDomain(Domain.fromDomainString(domain))
                        .setPortal(portal.getName())
                        .setGeoDomain(geoDomain))
                .setType("portal_code")
                .setParams(variables);
    }

    /**
     * Replaces each value in place through entry.setValue and returns the same map, so keys are
     * never added or removed. Example: {"code": "Your code %password%"} with password "1234"
     * becomes {"code": "Your code 1234"}.
     */
    public Map<String, String> fillTemplated(MessageConsts messageConsts, Map<String, String> variables) {
        variables.entrySet().forEach(entry -> {
            String toCreateSubstitute = entry.getValue();
            entry.setValue(getSubstitute(messageConsts, toCreateSubstitute));
        });
        return variables;
    }

    private String getSubstitute(MessageConsts messageConsts, String toCreateSubstitute) {

        // Null or empty values become an empty string.
        if (StringUtils.isEmpty(toCreateSubstitute)) {
            return "";
        }

        StringBuffer buffer = new StringBuffer();

        Matcher matcher = FIND_PATTERN.matcher(toCreateSubstitute);
        // Only the first match is handled. When the matched text is not a known key, nothing is
        // appended before appendTail, which then copies the whole value unchanged.
        if (matcher.find()) {
            String portalKey = matcher.group();
            Function<MessageConsts, String> function = STRING_FUNCTION_MAP.get(portalKey);
            if (function != null) {
                // A null getter result, such as a missing authUrl, is turned into an empty string
                // before replacement.
                String substitute = function.apply(messageConsts);
                // Values like SSIDs or URLs may contain '$' or '\', which must be taken literally
                matcher.appendReplacement(buffer, Matcher.quoteReplacement(StringUtils.defaultString(substitute)));
            }
        }

        matcher.appendTail(buffer);
        return buffer.toString();
    }

    public SmsTemplatesDao getSmsTemplatesDao() {
        return smsTemplatesDao;
    }

    /**
     * Immutable holder of the per-request values read through STRING_FUNCTION_MAP. Its constructor
     * order is phone, ssid, domain, password, authUrl, which differs from the parameter order of
     * createSmsRequest.
     */
    public static class MessageConsts {

        private final String phone;
        private final String ssid;
        private final String domain;
        private final String password;
        private final String authUrl;

        public MessageConsts(String phone, String ssid, String domain, String password, String authUrl) {
            this.phone = phone;
            this.ssid = ssid;
            this.domain = domain;
            this.password = password;
            this.authUrl = authUrl;
        }

        public String getPhone() {
            return phone;
        }

        public String getSsid() {
            return ssid;
        }

        public String getDomain() {
            return domain;
        }

        public String getPassword() {
            return password;
        }

        public String getAuthUrl() {
            return authUrl;
        }
    }
}
