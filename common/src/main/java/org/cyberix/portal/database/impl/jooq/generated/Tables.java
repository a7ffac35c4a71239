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

/**
 * Convenience access to all tables in PUBLIC
 */
public class Tables {


    /**
     * The table <code>PUBLIC.AUTH_BUTTON_DEFAULTS</code>.
     */
    public static final AuthButtonDefaults AUTH_BUTTON_DEFAULTS = AuthButtonDefaults.AUTH_BUTTON_DEFAULTS;

    /**
     * The table <code>PUBLIC.AUTH_BUTTON_LABELS</code>.
     */
    public static final AuthButtonLabels AUTH_BUTTON_LABELS = AuthButtonLabels.AUTH_BUTTON_LABELS;

    /**
     * The table <code>PUBLIC.MESSAGES</code>.
     */
    public static final Messages MESSAGES = Messages.MESSAGES;

    /**
     * The table <code>PUBLIC.PAYMENTS_SBERBANK</code>.
     */
    public static final PaymentsSberbank PAYMENTS_SBERBANK = PaymentsSberbank.PAYMENTS_SBERBANK;

    /**
     * The table <code>PUBLIC.POLL_LINKS</code>.
     */
    public static final PollLinks POLL_LINKS = PollLinks.POLL_LINKS;

    /**
     * The table <code>PUBLIC.POLL_STAT_COUNT</code>.
     */
    public static final PollStatCount POLL_STAT_COUNT = PollStatCount.POLL_STAT_COUNT;

    /**
     * The table <code>PUBLIC.POLL_STAT_OPTION</code>.
     */
    public static final PollStatOption POLL_STAT_OPTION = PollStatOption.POLL_STAT_OPTION;

    /**
     * The table <code>PUBLIC.POLL_STAT_SESSION</code>.
     */
    public static final PollStatSession POLL_STAT_SESSION = PollStatSession.POLL_STAT_SESSION;

    /**
     * The table <code>PUBLIC.POLL_STAT_TEXT</code>.
     */
    public static final PollStatText POLL_STAT_TEXT = PollStatText.POLL_STAT_TEXT;

    /**
     * The table <code>PUBLIC.POLLS</code>.
     */
    public static final Polls POLLS = Polls.POLLS;

    /**
     * The table <code>PUBLIC.PORTAL_RESOURCES</code>.
     */
    public static final PortalResources PORTAL_RESOURCES = PortalResources.PORTAL_RESOURCES;

    /**
     * The table <code>PUBLIC.PORTALS</code>.
     */
    public static final Portals PORTALS = Portals.PORTALS;

    /**
     * The table <code>PUBLIC.PROMO_BANNER_BINDINGS</code>.
     */
    public static final PromoBannerBindings PROMO_BANNER_BINDINGS = PromoBannerBindings.PROMO_BANNER_BINDINGS;

    /**
     * The table <code>PUBLIC.PROMO_BANNER_CAROUSEL</code>.
     */
    public static final PromoBannerCarousel PROMO_BANNER_CAROUSEL = PromoBannerCarousel.PROMO_BANNER_CAROUSEL;

    /**
     * The table <code>PUBLIC.PROPERTIES</code>.
     */
    public static final Properties PROPERTIES = Properties.PROPERTIES;

    /**
     * The table <code>PUBLIC.PROPERTY_GROUPS</code>.
     */
    public static final PropertyGroups PROPERTY_GROUPS = PropertyGroups.PROPERTY_GROUPS;

    /**
     * The table <code>PUBLIC.RESOURCE_CHUNKS</code>.
     */
    public static final ResourceChunks RESOURCE_CHUNKS = ResourceChunks.RESOURCE_CHUNKS;

    /**
     * The table <code>PUBLIC.RESOURCE_LINKS</code>.
     */
    public static final ResourceLinks RESOURCE_LINKS = ResourceLinks.RESOURCE_LINKS;

    /**
     * The table <code>PUBLIC.RESOURCES</code>.
     */
    public static final Resources RESOURCES = Resources.RESOURCES;

    /**
     * The table <code>PUBLIC.SCHEDULES</code>.
     */
    public static final Schedules SCHEDULES = Schedules.SCHEDULES;

    /**
     * The table <code>PUBLIC.SMS_TEMPLATES_VARS</code>.
     */
    public static final SmsTemplatesVars SMS_TEMPLATES_VARS = SmsTemplatesVars.SMS_TEMPLATES_VARS;

    /**
     * The table <code>PUBLIC.TARIFF_LINKS</code>.
     */
    public static final TariffLinks TARIFF_LINKS = TariffLinks.TARIFF_LINKS;

    /**
     * The table <code>PUBLIC.VERSION</code>.
     */
    public static final Version VERSION = Version.VERSION;
}
