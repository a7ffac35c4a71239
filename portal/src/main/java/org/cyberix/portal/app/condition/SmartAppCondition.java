/*
 * Decides whether a tariff linked with the smart predicate is shown by asking SmartService whether
 * the hotspot user's name is an authorized account. Tariffs with any other predicate get NOTHING
 * and are left to other conditions. A smart tariff gets SELECT only when the reported status is
 * AUTHORIZED. A missing user name, any other status, or a SmartCommunicationException or
 * SmartException from the call gives EXCLUDE. The condition takes part only while SmartService
 * reports itself enabled, whatever the portal.
 */
package org.cyberix.portal.app.condition;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.storage.TariffBundle;
import org.cyberix.portal.core.TariffConditions;
import org.cyberix.portal.core.TariffLink;
import org.cyberix.portal.object.HotspotUser;
import org.cyberix.portal.objectpool.smart.client.SmartAccountStatusResponse;
import org.cyberix.portal.objectpool.smart.client.SmartAppStatus;
import org.cyberix.portal.objectpool.smart.error.SmartCommunicationException;
import org.cyberix.portal.objectpool.smart.error.SmartErrorBody;
import org.cyberix.portal.objectpool.smart.error.SmartException;
import org.cyberix.portal.service.SmartService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Tariff Condition проверяющий для онлайн регистрации и пополнения через приложение SMART.
 */
@Component
public class SmartAppCondition implements TariffCondition {

    private static final Logger logger = LogManager.getFormatterLogger(SmartAppCondition.class);
    private final SmartService smartService;

    @Autowired
    public SmartAppCondition(SmartService smartService) {
        this.smartService = smartService;
    }

    /**
     * Метод для проверки TariffBundle {@inheritDoc}
     */
    @Override
    public TariffConditionResult check(TariffBundle bundle) {
        TariffLink link = bundle.getLink();

        // Calling equals on the enum name means a null predicate also yields NOTHING instead of
        // throwing.
        if (!TariffConditions.smart.name().equals(link.getPredicate())) {
            return TariffConditionResult.NOTHING;
        }
        // A bundle without a user and a user whose name is null both reach this null check and
        // exclude the tariff without a remote call.
        String account = getAccount(bundle);
        if (account == null) {
            logger.debug(() -> "User name not found for " + bundle.getRouterSession());
            return TariffConditionResult.EXCLUDE;
        }

        try {
            logger.debug(() -> "Check out account " + account);
            // One remote check runs for each smart-linked bundle that has a user name.
            SmartAccountStatusResponse response = smartService.checkUserAccountExists(account);
            logger.debug(response.toString());
            SmartErrorBody smartErrorBody = response.getSmartErrorBody();
            // The error body is only logged. The decision below rests on the status alone, so a
            // response with both an error body and AUTHORIZED status still selects the tariff.
            if (smartErrorBody != null) {
                logger.debug(() -> "Account: " + account + "; " +
                        "Message: " + smartErrorBody.getMessage() + "; " +
                        "Code: " + smartErrorBody.getCode());
            }
            SmartAppStatus status = response.getSmartAppStatus();
            // Equals is called on the constant, so a null status falls to EXCLUDE.
            return SmartAppStatus.AUTHORIZED.equals(status)
                    ? TariffConditionResult.SELECT
                    : TariffConditionResult.EXCLUDE;
        } catch (SmartCommunicationException error) {
            logger.error(() -> "Error while check account " + account + " status: " + error.getMessage());
            return TariffConditionResult.EXCLUDE;
        } catch (SmartException error) {
            logger.error(() -> "Error while check account: " + account + "; API: " + error.getCode() +
                    "; Message: " + error.getMessage());
            return TariffConditionResult.EXCLUDE;
        }
    }

    /**
     * Returns null when the bundle has no user or the user's name is null; callers treat null as
     * no account.
     */
    private String getAccount(TariffBundle bundle) {
        return Optional.ofNullable(bundle.getUser())
                .map(HotspotUser::getName)
                .orElse(null);
    }

    /**
     * Метод проверки TariffConditions на включенные функции пополнения и регистрации через SMART приложение {@inheritDoc}
     */
    @Override
    public boolean isEnabled(Integer portalId) {
        // portalId is not used, so enablement is a single service-wide switch.
        return smartService.isServiceEnabled();
    }
}
