/*
 * Decides whether a tariff linked with the spar predicate is shown by asking SparService whether
 * the hotspot user's name is an authorized account. Any other predicate gives NOTHING, leaving the
 * tariff to other conditions. A spar tariff is selected only for an AUTHORIZED status. A missing
 * user name, any other status, or a SparCommunicationException or SparException from the call
 * excludes it. Whether the condition runs at all depends only on SparService being enabled, not on
 * the portal.
 */
package org.cyberix.portal.app.condition;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.storage.TariffBundle;
import org.cyberix.portal.core.TariffConditions;
import org.cyberix.portal.core.TariffLink;
import org.cyberix.portal.object.HotspotUser;
import org.cyberix.portal.objectpool.spar.client.SparAccountStatusResponse;
import org.cyberix.portal.objectpool.spar.client.SparAppStatus;
import org.cyberix.portal.objectpool.spar.error.SparCommunicationException;
import org.cyberix.portal.objectpool.spar.error.SparErrorBody;
import org.cyberix.portal.objectpool.spar.error.SparException;
import org.cyberix.portal.service.SparService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Tariff Condition проверяющий для онлайн регистрации и пополнения через приложение SPAR.
 */
@Component
public class SparAppCondition implements TariffCondition {

    private static final Logger logger = LogManager.getFormatterLogger(SparAppCondition.class);
    private final SparService sparService;

    @Autowired
    public SparAppCondition(SparService sparService) {
        this.sparService = sparService;
    }

    /**
     * Метод для проверки TariffBundle {@inheritDoc}
     */
    @Override
    public TariffConditionResult check(TariffBundle bundle) {
        TariffLink link = bundle.getLink();

        // With the constant's name on the left, a null predicate gives NOTHING rather than an
        // exception.
        if (!TariffConditions.spar.name().equals(link.getPredicate())) {
            return TariffConditionResult.NOTHING;
        }
        String account = getAccount(bundle);
        // Covers both a bundle with no user and a user whose name is null, and excludes without
        // contacting the service.
        if (account == null) {
            logger.debug(() -> "User name not found for " + bundle.getRouterSession());
            return TariffConditionResult.EXCLUDE;
        }

        try {
            logger.debug(() -> "Check out account " + account);
            // Each spar-linked bundle with a user name costs one remote call.
            SparAccountStatusResponse response = sparService.checkUserAccountExists(account);
            logger.debug(response.toString());
            SparErrorBody smartErrorBody = response.getSparErrorBody();
            // Logged for diagnosis only. The status below alone decides, so an error body
            // alongside AUTHORIZED still yields SELECT.
            if (smartErrorBody != null) {
                logger.debug(() -> "Account: " + account + "; " +
                        "Message: " + smartErrorBody.getMessage() + "; " +
                        "Code: " + smartErrorBody.getCode());
            }
            SparAppStatus status = response.getSparAppStatus();
            // A null status is not equal to AUTHORIZED and therefore excludes the tariff.
            return SparAppStatus.AUTHORIZED.equals(status)
                    ? TariffConditionResult.SELECT
                    : TariffConditionResult.EXCLUDE;
        } catch (SparCommunicationException error) {
            logger.error(() -> "Error while check account " + account + " status: " + error.getMessage());
            return TariffConditionResult.EXCLUDE;
        } catch (SparException error) {
            logger.error(() -> "Error while check account: " + account + "; API: " + error.getCode() +
                    "; Message: " + error.getMessage());
            return TariffConditionResult.EXCLUDE;
        }
    }

    /**
     * Yields null if either the user or its name is absent.
     */
    private String getAccount(TariffBundle bundle) {
        return Optional.ofNullable(bundle.getUser())
                .map(HotspotUser::getName)
                .orElse(null);
    }

    /**
     * Метод проверки TariffConditions на включенные функции пополнения и регистрации через SPAR приложение {@inheritDoc}
     */
    @Override
    public boolean isEnabled(Integer portalId) {
        // Ignores portalId; one service-level flag controls this condition for all portals.
        return sparService.isServiceEnabled();
    }
}
