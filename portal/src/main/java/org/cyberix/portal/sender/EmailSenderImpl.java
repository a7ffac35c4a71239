/*
 * Builds email send requests for the notification service. The portal-aware overload renders a
 * body from the portal's per-language email template, filled with address, password and SSID. It
 * looks up the subject the same way, then hands both to the three-argument overload, which wraps
 * address, subject and body in a SendEmailRequest. Both texts come from the MessagesDao taken once
 * from the database in the constructor. Bundled defaults from MessageService stand in when a
 * stored text is missing or empty.
 */
package org.cyberix.portal.sender;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.core.MessageName;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.MessagesDao;
import org.cyberix.portal.object.MessageTemplate;
import org.cyberix.portal.web.commons.MessageService;
import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.mail.SendEmailRequest;
import org.cyberix.softwlc.notification.mail.SendEmailResponse;
import org.springframework.stereotype.Component;

@Component
public class EmailSenderImpl implements EmailSender {

    private final MessagesDao messagesDao;

    public EmailSenderImpl(PortalDatabase database) {
        this.messagesDao = database.getMessages();
    }

    @Override
    public AbstractRequest<SendEmailResponse> createEmailRequest(String address, String subject, String message) {
        return new SendEmailRequest(address, subject, message);
    }

    @Override
    public AbstractRequest<SendEmailResponse> createEmailRequest(Portal portal, String address, String password, String ssid, PortalLanguage language) {
        // The body and subject are looked up independently, so one can fall back to its default
        // while the other uses the portal's text.
        String message = createMessage(address, password, ssid, portal, language);

        String theme = getEmailTheme(portal, language);
        // The address is used both inside the message body and as the recipient.
        return createEmailRequest(address, theme, message);
    }

    /**
     * Uses the portal's template for this language. A missing or empty template falls back to the
     * bundled default.
     */
    private String createMessage(String email, String password, String ssid, Portal portal, PortalLanguage lang) {
        String template = StringUtils.defaultIfEmpty(
                messagesDao.getMessage(portal.getId(), lang, MessageName.EMAIL_TEMPLATE),
                MessageService.getMessage("email.template.default")
        );

        // The SSID is always passed with the cut flag set to true, whereas the SMS sender reads
        // that flag from a portal setting.
        return new MessageTemplate(template, lang)
                .setEmail(email)
                .setPassword(password)
                .setSsid(ssid, true)
                .format();
    }

    /**
     * A missing or empty stored subject falls back to a bundled default message.
     */
    private String getEmailTheme(Portal portal, PortalLanguage lang) {
        return StringUtils.defaultIfEmpty(
                messagesDao.getMessage(portal.getId(), lang, MessageName.EMAIL_THEME_TEMPLATE),
                MessageService.getMessage("email.theme.default")
        );
    }

}
