/*
 * Declares the keys of the PUBLIC schema's tables as jOOQ objects. Each unique key names its table
 * and the columns whose combined values may not repeat. Each foreign key pairs the referencing
 * columns with a unique key of the referenced table and its columns, so it refers to those objects
 * declared above it in the class. The DAOs lean on these rules: lookups by a unique pair return at
 * most one row, and inserts that repeat a key or point at a missing row are rejected by the
 * database.
 */
package org.cyberix.portal.database.impl.jooq.generated;

import org.cyberix.portal.database.impl.jooq.generated.tables.AuthButtonDefaults;
import org.cyberix.portal.database.impl.jooq.generated.tables.AuthButtonLabels;
import org.cyberix.portal.database.impl.jooq.generated.tables.Messages;
import org.cyberix.portal.database.impl.jooq.generated.tables.PaymentsSberbank;
import org.cyberix.portal.database.impl.jooq.generated.tables.PollLinks;
import org.cyberix.portal.database.impl.jooq.generated.tables.PollStatCount;
import org.cyberix.portal.database.impl.jooq.generated.tables.PollStatOption;
import org.cyberix.portal.database.impl.jooq.generated.tables.PollStatSession;
import org.cyberix.portal.database.impl.jooq.generated.tables.PollStatText;
import org.cyberix.portal.database.impl.jooq.generated.tables.Polls;
import org.cyberix.portal.database.impl.jooq.generated.tables.PortalResources;
import org.cyberix.portal.database.impl.jooq.generated.tables.Portals;
import org.cyberix.portal.database.impl.jooq.generated.tables.PromoBannerBindings;
import org.cyberix.portal.database.impl.jooq.generated.tables.PromoBannerCarousel;
import org.cyberix.portal.database.impl.jooq.generated.tables.Properties;
import org.cyberix.portal.database.impl.jooq.generated.tables.PropertyGroups;
import org.cyberix.portal.database.impl.jooq.generated.tables.ResourceChunks;
import org.cyberix.portal.database.impl.jooq.generated.tables.ResourceLinks;
import org.cyberix.portal.database.impl.jooq.generated.tables.Resources;
import org.cyberix.portal.database.impl.jooq.generated.tables.Schedules;
import org.cyberix.portal.database.impl.jooq.generated.tables.SmsTemplatesVars;
import org.cyberix.portal.database.impl.jooq.generated.tables.TariffLinks;
import org.cyberix.portal.database.impl.jooq.generated.tables.Version;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.AuthButtonDefaultsRecord;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.AuthButtonLabelsRecord;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.MessagesRecord;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.PaymentsSberbankRecord;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.PollLinksRecord;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.PollStatCountRecord;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.PollStatOptionRecord;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.PollStatSessionRecord;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.PollStatTextRecord;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.PollsRecord;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.PortalResourcesRecord;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.PortalsRecord;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.PromoBannerBindingsRecord;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.PromoBannerCarouselRecord;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.PropertiesRecord;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.PropertyGroupsRecord;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.ResourceChunksRecord;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.ResourceLinksRecord;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.ResourcesRecord;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.SchedulesRecord;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.SmsTemplatesVarsRecord;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.TariffLinksRecord;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.VersionRecord;
import org.jooq.ForeignKey;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.Internal;

/**
 * A class modelling foreign key relationships and constraints of tables in 
 * PUBLIC.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class Keys {

    // -------------------------------------------------------------------------
    // UNIQUE and PRIMARY KEY definitions
    // -------------------------------------------------------------------------

    public static final UniqueKey<AuthButtonDefaultsRecord> CONSTRAINT_32 = Internal.createUniqueKey(AuthButtonDefaults.AUTH_BUTTON_DEFAULTS, DSL.name("CONSTRAINT_32"), new TableField[] { AuthButtonDefaults.AUTH_BUTTON_DEFAULTS.PORTAL_ID, AuthButtonDefaults.AUTH_BUTTON_DEFAULTS.BUTTON_ID }, true);
    // One label per portal, button and language; the portal and button pair also refers to a
    // default row of CONSTRAINT_32 through CONSTRAINT_286.
    public static final UniqueKey<AuthButtonLabelsRecord> CONSTRAINT_28 = Internal.createUniqueKey(AuthButtonLabels.AUTH_BUTTON_LABELS, DSL.name("CONSTRAINT_28"), new TableField[] { AuthButtonLabels.AUTH_BUTTON_LABELS.PORTAL_ID, AuthButtonLabels.AUTH_BUTTON_LABELS.BUTTON_ID, AuthButtonLabels.AUTH_BUTTON_LABELS.LANG }, true);
    // One message per portal, language and name; a repeated triple is rejected.
    public static final UniqueKey<MessagesRecord> CONSTRAINT_E4 = Internal.createUniqueKey(Messages.MESSAGES, DSL.name("CONSTRAINT_E4"), new TableField[] { Messages.MESSAGES.PORTAL_ID, Messages.MESSAGES.LANG, Messages.MESSAGES.NAME }, true);
    // The order number may occur in one payment row only. The order id, which the payment queries
    // match on, has no key here.
    public static final UniqueKey<PaymentsSberbankRecord> CONSTRAINT_A5 = Internal.createUniqueKey(PaymentsSberbank.PAYMENTS_SBERBANK, DSL.name("CONSTRAINT_A5"), new TableField[] { PaymentsSberbank.PAYMENTS_SBERBANK.ORDER_NUMBER }, true);
    // Poll links are keyed by id.
    public static final UniqueKey<PollLinksRecord> CONSTRAINT_F62 = Internal.createUniqueKey(PollLinks.POLL_LINKS, DSL.name("CONSTRAINT_F62"), new TableField[] { PollLinks.POLL_LINKS.ID }, true);
    // A poll can be linked once for each portal, language and schedule combination.
    public static final UniqueKey<PollLinksRecord> CONSTRAINT_F62D = Internal.createUniqueKey(PollLinks.POLL_LINKS, DSL.name("CONSTRAINT_F62D"), new TableField[] { PollLinks.POLL_LINKS.POLL_ID, PollLinks.POLL_LINKS.PORTAL_ID, PollLinks.POLL_LINKS.LANG, PollLinks.POLL_LINKS.SCHEDULE_ID }, true);
    // One row per poll and question id pair.
    public static final UniqueKey<PollStatCountRecord> CONSTRAINT_4 = Internal.createUniqueKey(PollStatCount.POLL_STAT_COUNT, DSL.name("CONSTRAINT_4"), new TableField[] { PollStatCount.POLL_STAT_COUNT.POLL_ID, PollStatCount.POLL_STAT_COUNT.QUESTION_ID }, true);
    // Option rows are keyed by id; each also refers to a session and a poll below.
    public static final UniqueKey<PollStatOptionRecord> CONSTRAINT_A = Internal.createUniqueKey(PollStatOption.POLL_STAT_OPTION, DSL.name("CONSTRAINT_A"), new TableField[] { PollStatOption.POLL_STAT_OPTION.ID }, true);
    // Session rows are keyed by id, which option and text rows refer to.
    public static final UniqueKey<PollStatSessionRecord> CONSTRAINT_7 = Internal.createUniqueKey(PollStatSession.POLL_STAT_SESSION, DSL.name("CONSTRAINT_7"), new TableField[] { PollStatSession.POLL_STAT_SESSION.ID }, true);
    // A user has at most one session for each poll.
    public static final UniqueKey<PollStatSessionRecord> CONSTRAINT_7B = Internal.createUniqueKey(PollStatSession.POLL_STAT_SESSION, DSL.name("CONSTRAINT_7B"), new TableField[] { PollStatSession.POLL_STAT_SESSION.USER, PollStatSession.POLL_STAT_SESSION.POLL_ID }, true);
    // Text rows are keyed by id.
    public static final UniqueKey<PollStatTextRecord> CONSTRAINT_75 = Internal.createUniqueKey(PollStatText.POLL_STAT_TEXT, DSL.name("CONSTRAINT_75"), new TableField[] { PollStatText.POLL_STAT_TEXT.ID }, true);
    // Polls are keyed by id; links, sessions, counts, options and texts refer to it.
    public static final UniqueKey<PollsRecord> CONSTRAINT_6 = Internal.createUniqueKey(Polls.POLLS, DSL.name("CONSTRAINT_6"), new TableField[] { Polls.POLLS.ID }, true);
    // A poll name is unique within a scope and language, not across them.
    public static final UniqueKey<PollsRecord> CONSTRAINT_65 = Internal.createUniqueKey(Polls.POLLS, DSL.name("CONSTRAINT_65"), new TableField[] { Polls.POLLS.NAME, Polls.POLLS.SCOPE, Polls.POLLS.LANG }, true);
    // Portal resource rows are keyed by id.
    public static final UniqueKey<PortalResourcesRecord> CONSTRAINT_3 = Internal.createUniqueKey(PortalResources.PORTAL_RESOURCES, DSL.name("CONSTRAINT_3"), new TableField[] { PortalResources.PORTAL_RESOURCES.ID }, true);
    // Portals are keyed by id; every portal id column among the foreign keys below refers to it.
    public static final UniqueKey<PortalsRecord> CONSTRAINT_E = Internal.createUniqueKey(Portals.PORTALS, DSL.name("CONSTRAINT_E"), new TableField[] { Portals.PORTALS.ID }, true);
    // Portal names do not repeat across portals.
    public static final UniqueKey<PortalsRecord> CONSTRAINT_E8 = Internal.createUniqueKey(Portals.PORTALS, DSL.name("CONSTRAINT_E8"), new TableField[] { Portals.PORTALS.NAME }, true);
    // A MAC can be bound to a given carousel once, but to several carousels.
    public static final UniqueKey<PromoBannerBindingsRecord> CONSTRAINT_C0C = Internal.createUniqueKey(PromoBannerBindings.PROMO_BANNER_BINDINGS, DSL.name("CONSTRAINT_C0C"), new TableField[] { PromoBannerBindings.PROMO_BANNER_BINDINGS.MAC, PromoBannerBindings.PROMO_BANNER_BINDINGS.CAROUSEL_ID }, true);
    // Carousels are keyed by id, which bindings refer to.
    public static final UniqueKey<PromoBannerCarouselRecord> CONSTRAINT_88 = Internal.createUniqueKey(PromoBannerCarousel.PROMO_BANNER_CAROUSEL, DSL.name("CONSTRAINT_88"), new TableField[] { PromoBannerCarousel.PROMO_BANNER_CAROUSEL.ID }, true);
    // A link name is unique for each portal, language and schedule combination.
    public static final UniqueKey<PromoBannerCarouselRecord> CONSTRAINT_88ED8 = Internal.createUniqueKey(PromoBannerCarousel.PROMO_BANNER_CAROUSEL, DSL.name("CONSTRAINT_88ED8"), new TableField[] { PromoBannerCarousel.PROMO_BANNER_CAROUSEL.LINK_NAME, PromoBannerCarousel.PROMO_BANNER_CAROUSEL.PORTAL_ID, PromoBannerCarousel.PROMO_BANNER_CAROUSEL.LANG, PromoBannerCarousel.PROMO_BANNER_CAROUSEL.SCHEDULE_ID }, true);
    // Property names are unique within their group.
    public static final UniqueKey<PropertiesRecord> CONSTRAINT_C = Internal.createUniqueKey(Properties.PROPERTIES, DSL.name("CONSTRAINT_C"), new TableField[] { Properties.PROPERTIES.GROUP_ID, Properties.PROPERTIES.NAME }, true);
    // Property groups are keyed by id, which properties refer to.
    public static final UniqueKey<PropertyGroupsRecord> CONSTRAINT_D = Internal.createUniqueKey(PropertyGroups.PROPERTY_GROUPS, DSL.name("CONSTRAINT_D"), new TableField[] { PropertyGroups.PROPERTY_GROUPS.ID }, true);
    // A portal has at most one property group per module name.
    public static final UniqueKey<PropertyGroupsRecord> CONSTRAINT_D45 = Internal.createUniqueKey(PropertyGroups.PROPERTY_GROUPS, DSL.name("CONSTRAINT_D45"), new TableField[] { PropertyGroups.PROPERTY_GROUPS.PORTAL_ID, PropertyGroups.PROPERTY_GROUPS.MODULE_NAME }, true);
    // No two chunks of a resource share a start offset, so the chunk lookup ordered by offset with
    // limit 1 never faces equal rows.
    public static final UniqueKey<ResourceChunksRecord> CONSTRAINT_1 = Internal.createUniqueKey(ResourceChunks.RESOURCE_CHUNKS, DSL.name("CONSTRAINT_1"), new TableField[] { ResourceChunks.RESOURCE_CHUNKS.RESOURCE_ID, ResourceChunks.RESOURCE_CHUNKS.START_OFFSET }, true);
    // Resource links are keyed by id.
    public static final UniqueKey<ResourceLinksRecord> CONSTRAINT_11 = Internal.createUniqueKey(ResourceLinks.RESOURCE_LINKS, DSL.name("CONSTRAINT_11"), new TableField[] { ResourceLinks.RESOURCE_LINKS.ID }, true);
    // Resources are keyed by id, which chunks and links refer to; getMap's toMap relies on ids not
    // repeating.
    public static final UniqueKey<ResourcesRecord> CONSTRAINT_8 = Internal.createUniqueKey(Resources.RESOURCES, DSL.name("CONSTRAINT_8"), new TableField[] { Resources.RESOURCES.ID }, true);
    // Schedules are keyed by id; portal resources, poll links, carousels and resource links refer
    // to it.
    public static final UniqueKey<SchedulesRecord> CONSTRAINT_F = Internal.createUniqueKey(Schedules.SCHEDULES, DSL.name("CONSTRAINT_F"), new TableField[] { Schedules.SCHEDULES.ID }, true);
    // A schedule name is unique per portal, so the lookup by portal and name finds at most one row
    // and a repeated create fails.
    public static final UniqueKey<SchedulesRecord> CONSTRAINT_F66 = Internal.createUniqueKey(Schedules.SCHEDULES, DSL.name("CONSTRAINT_F66"), new TableField[] { Schedules.SCHEDULES.PORTAL_ID, Schedules.SCHEDULES.NAME }, true);
    // A variable name occurs once per template, portal and language; the marker row for a template
    // without variables counts too.
    public static final UniqueKey<SmsTemplatesVarsRecord> CONSTRAINT_2 = Internal.createUniqueKey(SmsTemplatesVars.SMS_TEMPLATES_VARS, DSL.name("CONSTRAINT_2"), new TableField[] { SmsTemplatesVars.SMS_TEMPLATES_VARS.TEMPLATE_ID, SmsTemplatesVars.SMS_TEMPLATES_VARS.PORTAL_ID, SmsTemplatesVars.SMS_TEMPLATES_VARS.LANG, SmsTemplatesVars.SMS_TEMPLATES_VARS.VAR_NAME }, true);
    // Tariff links are keyed by id.
    public static final UniqueKey<TariffLinksRecord> CONSTRAINT_9 = Internal.createUniqueKey(TariffLinks.TARIFF_LINKS, DSL.name("CONSTRAINT_9"), new TableField[] { TariffLinks.TARIFF_LINKS.ID }, true);
    // A tariff code occurs once per portal, so setLinks rolls back when its list repeats a code.
    public static final UniqueKey<TariffLinksRecord> CONSTRAINT_9F = Internal.createUniqueKey(TariffLinks.TARIFF_LINKS, DSL.name("CONSTRAINT_9F"), new TableField[] { TariffLinks.TARIFF_LINKS.PORTAL_ID, TariffLinks.TARIFF_LINKS.CODE }, true);
    // The installed rank is unique, so getLatest's order by rank picks one row.
    public static final UniqueKey<VersionRecord> CONSTRAINT_14 = Internal.createUniqueKey(Version.VERSION, DSL.name("CONSTRAINT_14"), new TableField[] { Version.VERSION.INSTALLED_RANK }, true);
    // A repeated version value hits this key, so putLatest's insert turns into an update of the
    // description.
    public static final UniqueKey<VersionRecord> CONSTRAINT_14F = Internal.createUniqueKey(Version.VERSION, DSL.name("CONSTRAINT_14F"), new TableField[] { Version.VERSION.VALUE }, true);

    // -------------------------------------------------------------------------
    // FOREIGN KEY definitions
    // -------------------------------------------------------------------------

    public static final ForeignKey<AuthButtonLabelsRecord, AuthButtonDefaultsRecord> CONSTRAINT_286 = Internal.createForeignKey(AuthButtonLabels.AUTH_BUTTON_LABELS, DSL.name("CONSTRAINT_286"), new TableField[] { AuthButtonLabels.AUTH_BUTTON_LABELS.PORTAL_ID, AuthButtonLabels.AUTH_BUTTON_LABELS.BUTTON_ID }, Keys.CONSTRAINT_32, new TableField[] { AuthButtonDefaults.AUTH_BUTTON_DEFAULTS.PORTAL_ID, AuthButtonDefaults.AUTH_BUTTON_DEFAULTS.BUTTON_ID }, true);
    // A message's portal id must name an existing portal.
    public static final ForeignKey<MessagesRecord, PortalsRecord> CONSTRAINT_E47 = Internal.createForeignKey(Messages.MESSAGES, DSL.name("CONSTRAINT_E47"), new TableField[] { Messages.MESSAGES.PORTAL_ID }, Keys.CONSTRAINT_E, new TableField[] { Portals.PORTALS.ID }, true);
    // A poll link's portal id must name an existing portal.
    public static final ForeignKey<PollLinksRecord, PortalsRecord> CONSTRAINT_F62D3 = Internal.createForeignKey(PollLinks.POLL_LINKS, DSL.name("CONSTRAINT_F62D3"), new TableField[] { PollLinks.POLL_LINKS.PORTAL_ID }, Keys.CONSTRAINT_E, new TableField[] { Portals.PORTALS.ID }, true);
    // A poll link's schedule id must name an existing schedule.
    public static final ForeignKey<PollLinksRecord, SchedulesRecord> CONSTRAINT_F62D3F = Internal.createForeignKey(PollLinks.POLL_LINKS, DSL.name("CONSTRAINT_F62D3F"), new TableField[] { PollLinks.POLL_LINKS.SCHEDULE_ID }, Keys.CONSTRAINT_F, new TableField[] { Schedules.SCHEDULES.ID }, true);
    // A poll link's poll id must name an existing poll.
    public static final ForeignKey<PollLinksRecord, PollsRecord> CONSTRAINT_F62D3F3 = Internal.createForeignKey(PollLinks.POLL_LINKS, DSL.name("CONSTRAINT_F62D3F3"), new TableField[] { PollLinks.POLL_LINKS.POLL_ID }, Keys.CONSTRAINT_6, new TableField[] { Polls.POLLS.ID }, true);
    // A count row's poll id must name an existing poll.
    public static final ForeignKey<PollStatCountRecord, PollsRecord> CONSTRAINT_46 = Internal.createForeignKey(PollStatCount.POLL_STAT_COUNT, DSL.name("CONSTRAINT_46"), new TableField[] { PollStatCount.POLL_STAT_COUNT.POLL_ID }, Keys.CONSTRAINT_6, new TableField[] { Polls.POLLS.ID }, true);
    // An option row's session id must name an existing session.
    public static final ForeignKey<PollStatOptionRecord, PollStatSessionRecord> CONSTRAINT_A2 = Internal.createForeignKey(PollStatOption.POLL_STAT_OPTION, DSL.name("CONSTRAINT_A2"), new TableField[] { PollStatOption.POLL_STAT_OPTION.SESSION_ID }, Keys.CONSTRAINT_7, new TableField[] { PollStatSession.POLL_STAT_SESSION.ID }, true);
    // An option row's poll id must name an existing poll.
    public static final ForeignKey<PollStatOptionRecord, PollsRecord> CONSTRAINT_A2E = Internal.createForeignKey(PollStatOption.POLL_STAT_OPTION, DSL.name("CONSTRAINT_A2E"), new TableField[] { PollStatOption.POLL_STAT_OPTION.POLL_ID }, Keys.CONSTRAINT_6, new TableField[] { Polls.POLLS.ID }, true);
    // A session's poll id must name an existing poll.
    public static final ForeignKey<PollStatSessionRecord, PollsRecord> CONSTRAINT_7B7 = Internal.createForeignKey(PollStatSession.POLL_STAT_SESSION, DSL.name("CONSTRAINT_7B7"), new TableField[] { PollStatSession.POLL_STAT_SESSION.POLL_ID }, Keys.CONSTRAINT_6, new TableField[] { Polls.POLLS.ID }, true);
    // A text row's session id must name an existing session.
    public static final ForeignKey<PollStatTextRecord, PollStatSessionRecord> CONSTRAINT_75E = Internal.createForeignKey(PollStatText.POLL_STAT_TEXT, DSL.name("CONSTRAINT_75E"), new TableField[] { PollStatText.POLL_STAT_TEXT.SESSION_ID }, Keys.CONSTRAINT_7, new TableField[] { PollStatSession.POLL_STAT_SESSION.ID }, true);
    // A text row's poll id must name an existing poll.
    public static final ForeignKey<PollStatTextRecord, PollsRecord> CONSTRAINT_75EB = Internal.createForeignKey(PollStatText.POLL_STAT_TEXT, DSL.name("CONSTRAINT_75EB"), new TableField[] { PollStatText.POLL_STAT_TEXT.POLL_ID }, Keys.CONSTRAINT_6, new TableField[] { Polls.POLLS.ID }, true);
    // A portal resource's portal id must name an existing portal.
    public static final ForeignKey<PortalResourcesRecord, PortalsRecord> CONSTRAINT_39 = Internal.createForeignKey(PortalResources.PORTAL_RESOURCES, DSL.name("CONSTRAINT_39"), new TableField[] { PortalResources.PORTAL_RESOURCES.PORTAL_ID }, Keys.CONSTRAINT_E, new TableField[] { Portals.PORTALS.ID }, true);
    // A portal resource's schedule id must name an existing schedule.
    public static final ForeignKey<PortalResourcesRecord, SchedulesRecord> CONSTRAINT_39E = Internal.createForeignKey(PortalResources.PORTAL_RESOURCES, DSL.name("CONSTRAINT_39E"), new TableField[] { PortalResources.PORTAL_RESOURCES.SCHEDULE_ID }, Keys.CONSTRAINT_F, new TableField[] { Schedules.SCHEDULES.ID }, true);
    // A binding's carousel id must name an existing carousel.
    public static final ForeignKey<PromoBannerBindingsRecord, PromoBannerCarouselRecord> CONSTRAINT_C0 = Internal.createForeignKey(PromoBannerBindings.PROMO_BANNER_BINDINGS, DSL.name("CONSTRAINT_C0"), new TableField[] { PromoBannerBindings.PROMO_BANNER_BINDINGS.CAROUSEL_ID }, Keys.CONSTRAINT_88, new TableField[] { PromoBannerCarousel.PROMO_BANNER_CAROUSEL.ID }, true);
    // A carousel's portal id must name an existing portal.
    public static final ForeignKey<PromoBannerCarouselRecord, PortalsRecord> CONSTRAINT_88E = Internal.createForeignKey(PromoBannerCarousel.PROMO_BANNER_CAROUSEL, DSL.name("CONSTRAINT_88E"), new TableField[] { PromoBannerCarousel.PROMO_BANNER_CAROUSEL.PORTAL_ID }, Keys.CONSTRAINT_E, new TableField[] { Portals.PORTALS.ID }, true);
    // A carousel's schedule id must name an existing schedule.
    public static final ForeignKey<PromoBannerCarouselRecord, SchedulesRecord> CONSTRAINT_88ED = Internal.createForeignKey(PromoBannerCarousel.PROMO_BANNER_CAROUSEL, DSL.name("CONSTRAINT_88ED"), new TableField[] { PromoBannerCarousel.PROMO_BANNER_CAROUSEL.SCHEDULE_ID }, Keys.CONSTRAINT_F, new TableField[] { Schedules.SCHEDULES.ID }, true);
    // A property's group id must name an existing property group.
    public static final ForeignKey<PropertiesRecord, PropertyGroupsRecord> CONSTRAINT_C8 = Internal.createForeignKey(Properties.PROPERTIES, DSL.name("CONSTRAINT_C8"), new TableField[] { Properties.PROPERTIES.GROUP_ID }, Keys.CONSTRAINT_D, new TableField[] { PropertyGroups.PROPERTY_GROUPS.ID }, true);
    // A property group's portal id must name an existing portal.
    public static final ForeignKey<PropertyGroupsRecord, PortalsRecord> CONSTRAINT_D4 = Internal.createForeignKey(PropertyGroups.PROPERTY_GROUPS, DSL.name("CONSTRAINT_D4"), new TableField[] { PropertyGroups.PROPERTY_GROUPS.PORTAL_ID }, Keys.CONSTRAINT_E, new TableField[] { Portals.PORTALS.ID }, true);
    // A chunk's resource id must name an existing resource, which is why writeChunks runs only
    // after the resource row is inserted.
    public static final ForeignKey<ResourceChunksRecord, ResourcesRecord> CONSTRAINT_12 = Internal.createForeignKey(ResourceChunks.RESOURCE_CHUNKS, DSL.name("CONSTRAINT_12"), new TableField[] { ResourceChunks.RESOURCE_CHUNKS.RESOURCE_ID }, Keys.CONSTRAINT_8, new TableField[] { Resources.RESOURCES.ID }, true);
    // A resource link's portal id must name an existing portal.
    public static final ForeignKey<ResourceLinksRecord, PortalsRecord> CONSTRAINT_119 = Internal.createForeignKey(ResourceLinks.RESOURCE_LINKS, DSL.name("CONSTRAINT_119"), new TableField[] { ResourceLinks.RESOURCE_LINKS.PORTAL_ID }, Keys.CONSTRAINT_E, new TableField[] { Portals.PORTALS.ID }, true);
    // A resource link's resource id must name an existing resource.
    public static final ForeignKey<ResourceLinksRecord, ResourcesRecord> CONSTRAINT_119F = Internal.createForeignKey(ResourceLinks.RESOURCE_LINKS, DSL.name("CONSTRAINT_119F"), new TableField[] { ResourceLinks.RESOURCE_LINKS.RESOURCE_ID }, Keys.CONSTRAINT_8, new TableField[] { Resources.RESOURCES.ID }, true);
    // A resource link's schedule id must name an existing schedule.
    public static final ForeignKey<ResourceLinksRecord, SchedulesRecord> CONSTRAINT_119FB = Internal.createForeignKey(ResourceLinks.RESOURCE_LINKS, DSL.name("CONSTRAINT_119FB"), new TableField[] { ResourceLinks.RESOURCE_LINKS.SCHEDULE_ID }, Keys.CONSTRAINT_F, new TableField[] { Schedules.SCHEDULES.ID }, true);
    // A schedule's portal id must name an existing portal, so creating a schedule for an unknown
    // portal fails.
    public static final ForeignKey<SchedulesRecord, PortalsRecord> CONSTRAINT_F6 = Internal.createForeignKey(Schedules.SCHEDULES, DSL.name("CONSTRAINT_F6"), new TableField[] { Schedules.SCHEDULES.PORTAL_ID }, Keys.CONSTRAINT_E, new TableField[] { Portals.PORTALS.ID }, true);
    // The SMS variable rows refer to portals only; the template id is not tied to any table here.
    public static final ForeignKey<SmsTemplatesVarsRecord, PortalsRecord> CONSTRAINT_27 = Internal.createForeignKey(SmsTemplatesVars.SMS_TEMPLATES_VARS, DSL.name("CONSTRAINT_27"), new TableField[] { SmsTemplatesVars.SMS_TEMPLATES_VARS.PORTAL_ID }, Keys.CONSTRAINT_E, new TableField[] { Portals.PORTALS.ID }, true);
    // A tariff link's portal id must name an existing portal, so setLinks for an unknown portal
    // rolls back.
    public static final ForeignKey<TariffLinksRecord, PortalsRecord> CONSTRAINT_9F9 = Internal.createForeignKey(TariffLinks.TARIFF_LINKS, DSL.name("CONSTRAINT_9F9"), new TableField[] { TariffLinks.TARIFF_LINKS.PORTAL_ID }, Keys.CONSTRAINT_E, new TableField[] { Portals.PORTALS.ID }, true);
}
