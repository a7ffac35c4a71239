/*
 * Runs before a wrapped request is handled and rejects it when the caller's SSID, built from the
 * name and user domain held in the router session, is reported not operational by the SSID cache
 * proxy. A locked SSID stores a localized hint in the HTTP session and raises
 * AccessLimitedException. Errors from the lookup itself become EncodedException with
 * SSID_CHECK_FAILED. Requests whose annotation disables checks skip all of this.
 */
package org.cyberix.portal.app.pipeline.stages;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.pipeline.PreHandleStage;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.exception.AccessLimitedException;
import org.cyberix.portal.exception.EncodedException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.exception.LocalizedException;
import org.cyberix.portal.object.NameDomain;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.storage.NbiSSIDCacheProxy;
import org.cyberix.portal.web.commons.MessageService;
import org.springframework.stereotype.Component;

/**
 * Checks whether user's ssid is operational before handling the request
 */
@Component
public class SsidCheck implements PreHandleStage {

    private static final Logger logger = LogManager.getFormatterLogger(SsidCheck.class);

    private final NbiSSIDCacheProxy ssidCache;

    public SsidCheck(NbiSSIDCacheProxy ssidCache) {
        this.ssidCache = ssidCache;
    }

    @Override
    public void preprocess(HttpServletRequest request, WrapRequest annotation) {
        // for some methods we don't check users ssid
        if (!annotation.performChecks()) return;

        HttpSession session = request.getSession();
        RouterSession routerSession = RouterSession.forHttpSession(session);
        String ssidName = routerSession.getSsidName();
        String ssidDomain = routerSession.getUserDomain();
        // The cache is keyed by name and domain together, so the same SSID name under another
        // domain is a separate entry.
        NameDomain ssid = new NameDomain(ssidName, ssidDomain);

        try {
            if (!ssidCache.isOperational(ssid)) {
                String msg = MessageService.getMessage("auth.commander.ssid.locked", new Object[]{ssid});
                // The hint goes on the session, not the request, so it outlives this rejected
                // request.
                session.setAttribute("hint", msg);
                throw new AccessLimitedException();
            }
        } catch (AccessLimitedException e) {
            // AccessLimitedException is unchecked, since preprocess declares nothing, so without
            // this clause the RuntimeException handler below would wrap the lock as a lookup
            // failure.
            throw e;
        } catch (LocalizedException e) {
            // Unlike the runtime case, this path does not log the cause, and the encoded error
            // does not carry it.
            throw new EncodedException(ErrorCode.SSID_CHECK_FAILED, "Failed to read ssid");
        } catch (RuntimeException ex) {
            // system error while commander client work
            logger.error("System error while work with nbi client", ex);
            throw new EncodedException(ErrorCode.SSID_CHECK_FAILED, "System error while work with nbi client");
        }
    }
}
