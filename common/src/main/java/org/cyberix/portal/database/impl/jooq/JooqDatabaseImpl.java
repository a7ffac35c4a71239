/*
 * Builds every DAO of the portal database on one shared jOOQ DSLContext created from the supplied
 * configuration, and hands them out through getters. All DAOs are created once in the constructor
 * and the getters return those same instances, so every caller shares them. The resources DAO
 * additionally takes read and write chunk sizes from the configuration, where 0 means the DAO
 * keeps its own defaults.
 */
package org.cyberix.portal.database.impl.jooq;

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
import org.jooq.DSLContext;
import org.jooq.impl.DSL;

/**
 * Holds one instance of each DAO; the fields are final and assigned only in the constructor.
 */
public class JooqDatabaseImpl implements PortalDatabase {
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

    public JooqDatabaseImpl(JooqConfig config) {
        // Set first, before the context is built, as a JVM-wide system property, so it affects
        // every jOOQ use in the process.
        System.setProperty("org.jooq.no-logo", "true"); // Отключаем логотип JOOQ в логах
        // One DSLContext is passed to every DAO, so they all use the same configuration and
        // connection source.
        DSLContext context = DSL.using(config.getConfiguration());
        portals = new PortalsDaoImpl(context);
        properties = new PropertiesDaoImpl(context);
        messages = new MessagesDaoImpl(context);
        tariffLinks = new TariffLinksDaoImpl(context);
        portalResources = new PortalResourcesDaoImpl(context);
        resourceLinks = new ResourceLinksDaoImpl(context);
        schedules = new SchedulesDaoImpl(context);
        sberbankPayments = new SberbankPaymentsDaoImpl(context);
        promoBannerBindingsDao = new PromoBannerBindingsDaoImpl(context);
        polls = new PollsDaoImpl(context);
        version = new VersionDaoImpl(context);
        pollStat = new PollStatDaoImpl(context);
        smsTemplate = new SmsTemplatesDaoImpl(context);
        authButtons = new JooqAuthButtonsDao(context);
        // A local variable of the concrete type is used because the chunk size setters are called
        // on it before it is stored in the field of interface type.
        ResourcesDaoImpl resources = new ResourcesDaoImpl(context);
        // A chunk size of 0 in the configuration means "not set", leaving the DAO's own value in
        // place.
        if (config.getWriteChunkSize() != 0) {
            resources.setWriteChunkSize(config.getWriteChunkSize());
        }
        if (config.getReadChunkSize() != 0) {
            resources.setReadChunkSize(config.getReadChunkSize());
        }
        // Assigned last, after both chunk sizes have been applied.
        this.resources = resources;
    }

    @Override
    public PortalsDao getPortals() {
        // Returns the instance built in the constructor; repeated calls give the same object.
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
        // Returns the resources DAO with the chunk sizes already applied in the constructor.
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
        // Returns the authorization buttons DAO built on the same shared context as the others.
        return authButtons;
    }
}
