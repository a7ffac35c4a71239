/*
 * Serves /disconnect-bras-session. It reads the router session from the HTTP session and, when
 * that session is a BRAS session, asks the PCRF service to disconnect the account using the
 * session id, VRF, router IP, user name and user domain. Any other kind of session ends in a
 * NOT_FOUND error. A failed disconnect ends in BRAS_DISCONNECT_FAILED.
 */
package org.cyberix.portal.controller;

import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.EncodedException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.object.BrasSession;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.service.PcrfService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class DisconnectBrasSessionController {
    private static final Logger logger = LogManager.getFormatterLogger(DisconnectBrasSessionController.class);

    private final PcrfService pcrfService;

    @Autowired
    public DisconnectBrasSessionController(PcrfService pcrfService) {
        this.pcrfService = pcrfService;
    }

    @RequestMapping("/disconnect-bras-session")
    @WrapRequest
    public void acceptWelcome(HttpSession httpSession) {
        RouterSession session = RouterSession.forHttpSession(httpSession);

        if (session instanceof BrasSession) {
            BrasSession router = (BrasSession) session;

            try {
                pcrfService.disconnectAccount(
                    router.getSessionId(),
                    router.getVrf(),
                    router.getRouterIp(),
                    false,
                    router.getUserName(),
                    router.getUserDomain());
            }
            catch (CyberixException | RuntimeException e) {
                // Both the checked CyberixException and any RuntimeException are logged with their
                // cause and rethrown as a single encoded error, so callers see the same code
                // whatever failed.
                logger.error("Failed to disconnect bras session", e);
                throw new EncodedException(ErrorCode.BRAS_DISCONNECT_FAILED);
            }
        }
        else {
            // This branch also covers a null session, because instanceof is false for null.
            throw new EncodedException(ErrorCode.NOT_FOUND);
        }
    }
}
