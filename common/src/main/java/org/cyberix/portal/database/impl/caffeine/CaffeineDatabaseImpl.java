/*
 * Builds the caching layer for a whole PortalDatabase: the constructor wraps each DAO of the
 * backend in a matching Cached* decorator, all but the version DAO sharing one CacheRegistry, and
 * then seals the registry. Getters hand back those same decorator instances on every call, and
 * unwrap returns the backend for callers that need to go around the caches. getPollLinks is not
 * overridden, so the interface default builds poll links from the cached polls and portals DAOs.
 */
package org.cyberix.portal.database.impl.caffeine;

import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.AuthButtonsDao;
import org.cyberix.portal.database.dao.DatabaseVersionDao;
import org.cyberix.portal.database.dao.MessagesDao;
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

public class CaffeineDatabaseImpl implements PortalDatabase {

    private final PortalsDao portals;
    private final PropertiesDao properties;
    private final MessagesDao messages;
    private final TariffLinksDao tariffLinks;
    private final ResourcesDao resources;
    private final PortalResourcesDao portalResources;
    private final ResourceLinksDao resourceLinks;
    private final SchedulesDao schedules;
    private final SberbankPaymentsDao sberbankPayments;
    private final PromoBannerBindingsDao promoBannerBindingsDao;
    private final PollsDao polls;
    private final PollStatDao pollStat;
    private final SmsTemplatesDao smsTemplate;
    private final AuthButtonsDao authButtons;
    private final DatabaseVersionDao version;

    /**
     * Shared by the cached DAOs and also exposed through getCacheRegistry.
     */
    private final CacheRegistry registry;
    /**
     * The undecorated database passed in, kept so unwrap can return it.
     */
    private final PortalDatabase jooqDatabase;

    public CaffeineDatabaseImpl(PortalDatabase backend, CacheConfig config) {
        this.jooqDatabase = backend;
        // The registry must exist before any cached DAO, since the decorators create their caches
        // from it in their constructors.
        this.registry = new CacheRegistry(config);

        this.portals = new CachedPortalsDao(backend.getPortals(), registry);
        this.properties = new CachedPropertiesDao(backend.getProperties(), registry);
        this.messages = new CachedMessagesDao(backend.getMessages(), registry);
        this.tariffLinks = new CachedTariffLinksDao(backend.getTariffLinks(), registry);
        this.resources = new CachedResourcesDao(backend.getResources(), registry);
        this.portalResources = new CachedPortalResourcesDao(backend.getPortalResources(), registry);
        this.resourceLinks = new CachedResourceLinksDao(backend.getResourceLinks(), registry);
        this.schedules = new CachedSchedulesDao(backend.getSchedules(), registry);
        // The version DAO is the only decorator here not given the registry.
        this.version = new CachedDatabaseVersionDao(backend.getVersion());
        this.sberbankPayments = new CachedSberbankPaymentsDao(backend.getSberbankPayments(), registry);
        this.promoBannerBindingsDao = new CachedPromoBannerBindingsDao(
                backend.getPromoBannerBindings(), registry);
        this.polls = new CachedPollsDao(backend.getPolls(), registry);
        this.pollStat = new CachedPollStatDao(backend.getPollStat(), registry);
        this.smsTemplate = new CachedSmsTemplatesDao(backend.getSmsTemplate(), registry);
        this.authButtons = new CachedAuthButtonsDao(backend.getAuthButtons(), registry);

        // Called last, after every decorator has created its caches; a new cached DAO belongs
        // above this line so its caches are created before sealing.
        registry.seal();
    }

    /**
     * Gives access to the registry holding every cache created in the constructor.
     */
    public CacheRegistry getCacheRegistry() {
        return registry;
    }

    @Override
    public PortalDatabase unwrap() {
        // Returns the backend given to the constructor, whose DAOs bypass these caches; writes
        // made through it invalidate nothing here.
        return jooqDatabase;
    }

    @Override
    public PortalsDao getPortals() {
        // Each getter returns a field fixed in the constructor, so all callers share one decorator
        // and its caches.
        return portals;
    }

    @Override
    public PropertiesDao getProperties() {
        return properties;
    }

    @Override
    public MessagesDao getMessages() {
        return messages;
    }

    @Override
    public TariffLinksDao getTariffLinks() {
        return tariffLinks;
    }

    @Override
    public ResourcesDao getResources() {
        return resources;
    }

    @Override
    public PortalResourcesDao getPortalResources() {
        return portalResources;
    }

    @Override
    public ResourceLinksDao getResourceLinks() {
        return resourceLinks;
    }

    @Override
    public SchedulesDao getSchedules() {
        return schedules;
    }

    @Override
    public SberbankPaymentsDao getSberbankPayments() {
        return sberbankPayments;
    }

    @Override
    public PromoBannerBindingsDao getPromoBannerBindings() {
        return promoBannerBindingsDao;
    }

    @Override
    public PollsDao getPolls() {
        return polls;
    }

    @Override
    public PollStatDao getPollStat() {
        return pollStat;
    }

    @Override
    public SmsTemplatesDao getSmsTemplate() {
        return smsTemplate;
    }

    @Override
    public DatabaseVersionDao getVersion() {
        return version;
    }

    @Override
    public AuthButtonsDao getAuthButtons() {
        return authButtons;
    }
}
