/*
 * Gathers the portal's data-access objects behind one interface, one accessor per DAO, so an
 * implementation can read storage directly or wrap another PortalDatabase and hand out decorated
 * DAOs. Two default methods carry shared behaviour: poll links are derived from the polls and
 * portals DAOs, and unwrap exposes a wrapped database when there is one.
 */
package org.cyberix.portal.database;

import org.cyberix.portal.database.dao.AuthButtonsDao;
import org.cyberix.portal.database.dao.DatabaseVersionDao;
import org.cyberix.portal.database.dao.MessagesDao;
import org.cyberix.portal.database.dao.PollLinksDao;
import org.cyberix.portal.database.dao.PollStatDao;
import org.cyberix.portal.database.dao.PollsDao;
import org.cyberix.portal.database.dao.PortalResourcesDao;
import org.cyberix.portal.database.dao.PortalsDao;
import org.cyberix.portal.database.dao.PromoBannerBindingsDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.database.dao.ResourceLinksDao;
import org.cyberix.portal.database.dao.ResourcesDao;
import org.cyberix.portal.database.dao.SberbankPaymentsDao;
import org.cyberix.portal.database.dao.SchedulesDao;
import org.cyberix.portal.database.dao.SmsTemplatesDao;
import org.cyberix.portal.database.dao.TariffLinksDao;

public interface PortalDatabase {

    PortalsDao getPortals();

    PropertiesDao getProperties();

    MessagesDao getMessages();

    TariffLinksDao getTariffLinks();

    ResourcesDao getResources();

    PortalResourcesDao getPortalResources();

    ResourceLinksDao getResourceLinks();

    SchedulesDao getSchedules();

    SberbankPaymentsDao getSberbankPayments();

    PromoBannerBindingsDao getPromoBannerBindings();

    PollsDao getPolls();

    PollStatDao getPollStat();

    SmsTemplatesDao getSmsTemplate();

    DatabaseVersionDao getVersion();

    AuthButtonsDao getAuthButtons();

    default PollLinksDao getPollLinks() {
        // Calls getPortals() and getPolls() on every lookup instead of capturing them, so a
        // wrapping implementation's DAOs serve the request; portalId is first resolved to a
        // portal, then that portal's links are fetched.
        return portalId -> getPolls().getLinks(getPortals().get(portalId));
    }

    default PortalDatabase unwrap() {
        // Null by default; CaffeineDatabaseImpl overrides it to return its backend, so callers
        // must check for null.
        return null;
    }

}
