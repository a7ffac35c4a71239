/*
 * Declares two ways to build an email request, not send one: from an address, subject and text, or
 * from a portal, address, password, SSID and language.
 */
package org.cyberix.portal.sender;

import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.mail.SendEmailResponse;

public interface EmailSender {

    AbstractRequest<SendEmailResponse> createEmailRequest(String address, String subject, String message);

    AbstractRequest<SendEmailResponse> createEmailRequest(Portal portal, String address, String password, String ssid, PortalLanguage language);

}
