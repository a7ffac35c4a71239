/*
 * Marks tariffs that carry a price as requiring payment and is enabled unless the payment gateway
 * for the idVp is explicitly set to UNSELECTED. The properties DAO is shared with subclasses,
 * which use it for their own enablement checks.
 */
package org.cyberix.portal.app.condition;

import java.util.Optional;

import org.cyberix.portal.app.storage.TariffBundle;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.PaymentGatewayProperties;
import org.cyberix.portal.core.property.values.PaymentGateway;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PaymentRequiredCondition extends PaymentCondition {

  protected final PropertiesDao propertiesDao;

  /**
   * Конструктор.
   *
   * @param database      база портала
   */
  @Autowired
  public PaymentRequiredCondition(PortalDatabase database) {
    this.propertiesDao = database.getProperties();
  }

  @Override
  public TariffConditionResult check(TariffBundle bundle) {
    // hasPrice comes from the parent condition; a priced bundle gives ADD, any other gives
    // NOTHING, never EXCLUDE.
    if (hasPrice(bundle)) {
      return TariffConditionResult.ADD;
    }
    return TariffConditionResult.NOTHING;
  }

  @Override
  public boolean isEnabled(Integer idVp) {
    return !isPaymentGatewayUnselected(idVp);
  }

  private boolean isPaymentGatewayUnselected(Integer idVp) {
    // When there is no payment gateway group for the idVp, this yields false, so the condition
    // counts as enabled. Only a stored gateway value equal to UNSELECTED disables it.
    return Optional
        .ofNullable(propertiesDao.getGroup(Module.PAYMENT_GATEWAY, idVp))
        .map(g -> propertiesDao
            .getSingleValueOrDefault(g, PaymentGatewayProperties.GATEWAY)
            .equals(PaymentGateway.UNSELECTED)
        )
        .orElse(false);
  }
}
