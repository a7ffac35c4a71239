/*
 * Narrows the payment-required condition to tariff links whose predicate is the hotel condition.
 * It is enabled for an idVp only when that idVp's config properties turn on PMS login. For such
 * links, users whose category is "pms" are added and every other user, or a missing user, is
 * excluded.
 */
package org.cyberix.portal.app.condition;

import java.util.Optional;

import org.cyberix.portal.app.storage.TariffBundle;
import org.cyberix.portal.core.TariffConditions;
import org.cyberix.portal.core.TariffLink;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.object.HotspotUser;
import org.springframework.stereotype.Component;

@Component
public class PaymentPmsCondition extends PaymentRequiredCondition {

  /**
   * Конструктор.
   *
   * @param database      база портала
   */
  public PaymentPmsCondition(PortalDatabase database) {
    super(database);
  }

  @Override
  public boolean isEnabled(Integer idVp) {
    return isPmsEnabled(idVp);
  }

  @Override
  public TariffConditionResult check(TariffBundle bundle) {
    final TariffLink link = bundle.getLink();
    if (!TariffConditions.hotel.name().equals(link.getPredicate())) {
      // Links with any other predicate are left unaffected by this condition.
      return TariffConditionResult.NOTHING;
    }
    final HotspotUser user = bundle.getUser();
    if (user != null) {
      final String origin = user.getCategory();
      if ("pms".equals(origin)) {
        return TariffConditionResult.ADD;
      }
    }
    return TariffConditionResult.EXCLUDE;
  }

  private boolean isPmsEnabled(Integer idVp) {
    // Missing config properties for the idVp give false. idVp must not be null, because intValue
    // unboxes it and would throw NullPointerException.
    return Optional.ofNullable(propertiesDao.getProperties(Module.VP_CONFIG, idVp.intValue()))
        .map(g -> g.getOrDefault(ConfigProperties.PMS_LOGIN_ENABLED))
        .orElse(false);
  }
}
