/*
 * Seeds an empty portal database on first start. It builds DAOs over one connection and checks
 * whether a portal named "default" exists. Only when it does not, it stores global module
 * defaults, creates the default portal with its settings, messages, resources, links and tariff,
 * and then installs shared background media. initialize must run first, because every other method
 * uses the DAO fields that init assigns. Module properties go through setProperties, which starts
 * from the module's values, lets a callback fill defaults and stores them either globally (null
 * portal id) or for one portal.
 */
package org.cyberix.portal.management.content;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.MessageName;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.Resource;
import org.cyberix.portal.core.TariffLink;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AlertProperties;
import org.cyberix.portal.core.property.modules.BrasProperties;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.property.modules.EpcProperties;
import org.cyberix.portal.core.property.modules.LangProperties;
import org.cyberix.portal.core.property.modules.MercuryProperties;
import org.cyberix.portal.core.property.modules.NbiProperties;
import org.cyberix.portal.core.property.modules.NgwProperties;
import org.cyberix.portal.core.property.modules.PaymentProperties;
import org.cyberix.portal.core.property.modules.PcrfProperties;
import org.cyberix.portal.core.property.modules.PollyProperties;
import org.cyberix.portal.core.property.modules.SatsProperties;
import org.cyberix.portal.core.property.modules.VolgaProperties;
import org.cyberix.portal.core.property.modules.WifiCabProperties;
import org.cyberix.portal.core.resource.ContentSource;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.core.resource.MimeType;
import org.cyberix.portal.core.resource.MimeTypes;
import org.cyberix.portal.core.resource.TextContent;
import org.cyberix.portal.database.dao.MessagesDao;
import org.cyberix.portal.database.dao.PortalResourcesDao;
import org.cyberix.portal.database.dao.PortalsDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.database.dao.ResourceLinksDao;
import org.cyberix.portal.database.dao.ResourcesDao;
import org.cyberix.portal.database.dao.TariffLinksDao;
import org.cyberix.portal.database.impl.jooq.JooqConfig;
import org.cyberix.portal.database.impl.jooq.JooqDatabaseImpl;
import org.cyberix.softwlc.springboot.database.SchemaInitializer;
import org.cyberix.softwlc.springboot.database.autoconfigure.ConnectionProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * The only state is the DAO fields that initialize fills; calling initialize again replaces them
 * with DAOs over whatever connection the provider then returns.
 */
public final class PortalDatabaseInitializer implements SchemaInitializer {

    private static final Logger logger = LogManager.getFormatterLogger();


    /**
     * These stay null until init runs, and all private methods use them without checks.
     */
    private PortalsDao portalsDao;
    private PropertiesDao propertiesDao;
    private MessagesDao messagesDao;
    private TariffLinksDao tariffLinksDao;
    private ResourcesDao resourcesDao;
    private ResourceLinksDao resourceLinksDao;
    private PortalResourcesDao portalResourcesDao;

    /**
     * Supplies image, video and text content for classpath paths; it is the source of all stored
     * resource content below.
     */
    private final ContentLoader contentLoader;

    public PortalDatabaseInitializer(ContentLoader contentLoader) {
        this.contentLoader = contentLoader;
    }


    @Override
    public void initialize(@NotNull ConnectionProvider connectionProvider) throws SQLException {
        // Must precede needInitialization, since that check reads portalsDao.
        init(connectionProvider);

        // The default portal's presence is the only marker; once initDefaultPortal has created it,
        // later calls skip all three steps.
        if(needInitialization()) {
            logger.info("Begin database initialization");

            // Global module properties come first, then the default portal with its per-portal
            // data, then ROOT-scope media not tied to any portal.
            initSystemModules();
            initDefaultPortal();
            initResources();

            logger.info("Database initialization completed");
        }
    }

    private void init(@NotNull ConnectionProvider connectionProvider) throws SQLException {
        // Every DAO below shares this one connection, and nothing here closes it.
        final Connection connection = connectionProvider.getConnection();
        final JooqDatabaseImpl database = new JooqDatabaseImpl(new JooqConfig(connection));
        this.portalsDao = database.getPortals();
        this.propertiesDao = database.getProperties();
        this.messagesDao = database.getMessages();
        this.tariffLinksDao = database.getTariffLinks();
        this.resourcesDao = database.getResources();
        this.resourceLinksDao = database.getResourceLinks();
        this.portalResourcesDao = database.getPortalResources();
    }

    private boolean needInitialization() {
        // True only when the lookup by the name "default" yields null.
        return portalsDao.findByName("default") == null;
    }

    /**
     * Each call stores one module's defaults with a null portal id, making them the global values;
     * the lists are explicit, so a new constant in one of these property classes is not seeded
     * until it is added here.
     */
    private void initSystemModules() {
        logger.info("Initializing system properties");

        //======= Constructor
        setProperties(Module.CONSTRUCTOR, null, props -> {
            props.setDefaultValue(EpcProperties.SESSION_TIMEOUT);
            props.setDefaultValue(EpcProperties.TITLE);
            props.setDefaultValue(EpcProperties.PORTAL_HOST);
            props.setDefaultValue(EpcProperties.PORTAL_PORT);
            props.setDefaultValue(EpcProperties.RESOURCE_MAX_SIZE);
            props.setDefaultValue(EpcProperties.IMAGE_MAX_RESOLUTION);
            props.setDefaultValue(EpcProperties.VIDEO_MAX_DURATION);
            props.setDefaultValue(EpcProperties.VIDEO_MAX_SIZE);
        });

        //======= Alert
        setProperties(Module.ALERT, null, props -> {
            props.setDefaultValue(AlertProperties.DESTINATIONS);
            props.setDefaultValue(AlertProperties.SEND_SMS);
            props.setDefaultValue(AlertProperties.SEND_EMAIL);
            props.setDefaultValue(AlertProperties.EMAIL_SUBJECT);
            props.setDefaultValue(AlertProperties.EMAIL_BODY);
            props.setDefaultValue(AlertProperties.MIN_REPEAT_PERIOD);
        });

        //======= NBI
        setProperties(Module.NBI, null, props -> {
            props.setDefaultValue(NbiProperties.PROTOCOL);
            props.setDefaultValue(NbiProperties.HOST);
            props.setDefaultValue(NbiProperties.PORT);
            props.setDefaultValue(NbiProperties.PATH);
            props.setDefaultValue(NbiProperties.LOGIN);
            props.setDefaultValue(NbiProperties.PASSWORD);
            props.setDefaultValue(NbiProperties.POOL_SIZE);
        });

        //======= NGW
        setProperties(Module.NGW, null, props -> {
            props.setDefaultValue(NgwProperties.HOST);
            props.setDefaultValue(NgwProperties.PORT);
        });

        //======= BRAS
        setProperties(Module.BRAS, null, props -> props.setDefaultValue(BrasProperties.ENABLED));

        //======= PCRF
        setProperties(Module.PCRF, null, props -> {
            props.setDefaultValue(PcrfProperties.HOST);
            props.setDefaultValue(PcrfProperties.PORT);
            props.setDefaultValue(PcrfProperties.CONNECTION_TIMEOUT);
        });

        //======= WIFI-CAB
        setProperties(Module.WIFI_CAB, null, props -> {
            props.setDefaultValue(WifiCabProperties.PROTOCOL);
            props.setDefaultValue(WifiCabProperties.HOST);
            props.setDefaultValue(WifiCabProperties.PORT);
        });

        //======= SATS
        setProperties(Module.SATS, null, props -> {
            props.setDefaultValue(SatsProperties.ENABLED);
            props.setDefaultValue(SatsProperties.MAX_CONNECTIONS);
            props.setDefaultValue(SatsProperties.CONNECTION_TIMEOUT);
        });

        //======= VOLGA
        setProperties(Module.VOLGA, null, props -> {
            props.setDefaultValue(VolgaProperties.URL);
            props.setDefaultValue(VolgaProperties.API_ID);
            props.setDefaultValue(VolgaProperties.API_KEY);
        });

        //======= MERCURY
        setProperties(Module.MERCURY, null, props -> {
            props.setDefaultValue(MercuryProperties.HOST);
            props.setDefaultValue(MercuryProperties.PORT);
        });

        //======= POLLY
        setProperties(Module.POLLY, null, props -> {
            props.setDefaultValue(PollyProperties.ENABLED);
            props.setDefaultValue(PollyProperties.HTTP_URL);
            props.setDefaultValue(PollyProperties.GRPC_HOST);
            props.setDefaultValue(PollyProperties.GRPC_PORT);
            props.setDefaultValue(PollyProperties.PROXY_PASS);
            props.setDefaultValue(PollyProperties.SECRET);
        });

        //======= PAYMENT
        setProperties(Module.PAYMENT, null, props -> {
            props.setDefaultValue(PaymentProperties.SBERBANK_MAX_CONNECTIONS);
            props.setDefaultValue(PaymentProperties.SBERBANK_CONNECTION_TIMEOUT);
        });
    }

    private void initDefaultPortal() {
        logger.info("Creating default portal");

        // Created with ROOT scope; its id keys every per-portal write below, and its scope is
        // reused for the portal's image resources.
        final Portal portal = portalsDao.createEmpty("default", AccessScope.ROOT);

        //======= Config
        setProperties(Module.VP_CONFIG, portal.getId(), props -> {
            // Unlike the system modules, VP_CONFIG is seeded by reflection over every declared
            // field of ConfigProperties, so each field is expected to be a static Property;
            // field.get(null) reads the static value, and a field that is not static or not a
            // Property throws rather than being skipped.
            for (Field field : ConfigProperties.class.getDeclaredFields()) {
                try {
                    Property<?> property = (Property<?>) field.get(null);
                    // Properties with no default are left out, so only those with a non-null
                    // default get stored for this portal.
                    if (property.getDefaultValue() != null) {
                        props.setDefaultValue(property);
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Failed to get ConfigProperties class fields", e);
                }
            }
        });

        //======= Languages
        setProperties(Module.LANGUAGES, portal.getId(), props ->
            props.setDefaultValue(LangProperties.ENABLED_SET)
        );

        //======= Messages
        for (PortalLanguage language : PortalLanguage.values()) {
            // One bundle per language, named by its tag, so a tag such as "xx" reads
            // /messageCustom_xx.properties; a missing file gives a null stream and the reader
            // constructor throws NullPointerException, which the IOException handler does not
            // catch.
            try (InputStream in = getClass().getResourceAsStream("/messageCustom_" + language.getTag() + ".properties");
                 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                Properties bundle = new Properties();
                // Loading through a UTF-8 reader instead of load(InputStream), which assumes
                // ISO-8859-1, keeps non-Latin message text intact.
                bundle.load(reader);
                for (Map.Entry<Object, Object> entry : bundle.entrySet()) {
                    String key = (String)entry.getKey();
                    String value = (String)entry.getValue();
                    // Every key must match a MessageName; one unknown key aborts with
                    // IllegalStateException after some entries of that bundle may already be
                    // written, since Properties iterates in no fixed order.
                    MessageName name = MessageName.byValue(key);
                    if (name == null) {
                        throw new IllegalStateException("Unknown message name: " + key);
                    }
                    messagesDao.setMessage(portal.getId(), language, name, value);
                }
            } catch (IOException e) {
                throw new RuntimeException("Failed to load messages resource", e);
            }
        }

        //======= Portal's resources
        addResourcesToPortal(portal);

        //======= Tariff links
        TariffLink defaultTariff = new TariffLink("default", "Hotspot Default");
        // The portal starts with exactly one tariff link, whose first argument is "default".
        tariffLinksDao.setLinks(portal.getId(), Collections.singletonList(defaultTariff));
    }

    /**
     * Creates six image resources once with the portal's scope and, for each language, links the
     * same resource ids, so every language shares these images; text contents are stored under
     * per-language keys.
     */
    private void addResourcesToPortal(Portal portal) {
        final int portalId = portal.getId();
        final AccessScope scope = portal.getScope();

        // All six resources are created before the language loop, which is why each LinkKey below
        // points at the same id for every language.
        final Resource headerImage = resourcesDao.create("cyberix_logo.png", "", scope, contentLoader.loadImage("/img/cyberix/top.png"));
        final Resource topBanner = resourcesDao.create("cyberix_banner.png", "", scope, contentLoader.loadImage("/img/cyberix/logo.png"));
        final Resource leftBanner = resourcesDao.create("cyberix_banner.gif", "", scope, contentLoader.loadImage("/img/cyberix/left-banner.gif"));
        final Resource favicon = resourcesDao.create("cyberix_favicon.ico", "", scope, contentLoader.loadImage("/img/cyberix/favicon.ico"));
        final Resource accessDeniedImage = resourcesDao.create("access_denied.png", "", scope, contentLoader.loadImage("/img/access-denied.png"));
        final Resource paymentSystemsImage = resourcesDao.create("payment-systems.png", "",  scope, contentLoader.loadImage("/img/payment-systems.png"));

        // Loaded once; the same TextContent instance is stored under the STYLE key for each
        // language.
        final TextContent style = contentLoader.loadText("/style.json");


        for (PortalLanguage lang : PortalLanguage.values()) {
            //Resource links
            resourceLinksDao.set(new LinkKey(portalId, LinkName.HEADER_IMAGE, lang), headerImage.getId());
            resourceLinksDao.set(new LinkKey(portalId, LinkName.LEFT_BANNER, lang), leftBanner.getId());
            resourceLinksDao.set(new LinkKey(portalId, LinkName.TOP_BANNER, lang), topBanner.getId());
            resourceLinksDao.set(new LinkKey(portalId, LinkName.FAVICON, lang), favicon.getId());

            resourceLinksDao.set(new LinkKey(portalId, LinkName.PAGE_ACCESS_DENIED_IMAGE, lang), accessDeniedImage.getId());
            resourceLinksDao.set(new LinkKey(portalId, LinkName.PAYMENT_SYSTEMS_IMAGE, lang), paymentSystemsImage.getId());

            //Portal resources
            portalResourcesDao.set(new LinkKey(portalId, LinkName.STYLE, lang), style);

            // Rebuilt on every pass but identical each time: a JSON object with backButtonType 2
            // and showHeadIcons and inlineWelcomeButtons set to true.
            final String defaultStyle = new JSONObject()
                    .put("backButtonType", 2)
                    .put("showHeadIcons", true)
                    .put("inlineWelcomeButtons", true)
                    .toString();
            portalResourcesDao.set(new LinkKey(portalId, LinkName.COMMON_STYLE, lang), new TextContent(MimeTypes.JSON, defaultStyle));

            // Same plain-text redirect URL for each language.
            portalResourcesDao.set(new LinkKey(portalId, LinkName.REDIRECT_URL, lang), new TextContent(MimeTypes.PLAINTEXT, "http://vendor.example"));

            for (LinkName linkName : DefaultContents.PORTAL_PAGES) {
                // The path uses the language's string form, not getTag as the message bundles do,
                // plus the page's value, so a language printing as "L" and a page valued "P" load
                // /html/L/P.html.
                portalResourcesDao.set(new LinkKey(portalId, linkName, lang), contentLoader.loadText("/html/" + lang + "/" + linkName.value() + ".html"));
            }
        }
    }

    /**
     * Reads a list of file names from the classpath and stores each supported image or video as a
     * ROOT-scope resource with no portal links.
     */
    private void initResources() {
        logger.info("Installing media resources");

        // The list file is read straight from the classpath under /portal-main, while the files it
        // names are loaded through contentLoader with this shorter prefix.
        final String imagesDir = "/img/background/";


        final List<String> resourceNames;
        try (InputStream listStream = getClass().getResourceAsStream("/portal-main/img/background/list.txt")) {
            // Each line of the list becomes one resource name, read as UTF-8.
            resourceNames = IOUtils.readLines(listStream, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load media resources list", e);
        }

        for (String resourceName : resourceNames) {

            // Per-entry handling: any exception for one name, including the RuntimeException
            // thrown below, is caught and printed, and the loop goes on with the next name.
            try {
                // The MIME type is derived from the name alone; types MediaProcessor does not
                // support are skipped without any log line.
                MimeType mimeType = MimeTypes.getContentType(resourceName);
                String resourcePath = imagesDir + resourceName;
                if (!MediaProcessor.isSupportedMediaType(mimeType)) {
                    continue;
                }

                ContentSource content;
                if (MediaProcessor.isImage(mimeType)) {
                    content = contentLoader.loadImage(resourcePath);
                }
                else if (MediaProcessor.isVideo(mimeType)) {
                    content = contentLoader.loadVideo(resourcePath);
                    // loadVideo can return null; such entries are logged as warnings and skipped,
                    // so one bad video does not stop the rest.
                    if (content == null) {
                        logger.warn("Failed to process default video resource: %s", resourceName);
                        continue;
                    }
                }
                else {
                    // Reached only when a type passes isSupportedMediaType yet is neither image
                    // nor video; the catch below turns it into a printed message.
                    throw new RuntimeException("Unsupported content type: " + mimeType);
                }

                resourcesDao.create(resourceName, "", AccessScope.ROOT, content);
            }
            catch (Exception e) {
                // Failures here go to standard output, not to the logger used elsewhere in this
                // class.
                System.out.println("Failed to load resource " + resourceName + ": " + e.toString());
            }
        }
    }

    /**
     * Starts from Values.create(module) made mutable, lets the builder set defaults, then stores
     * them in one call; a null portalId stores module-wide values, a portal id stores that
     * portal's own values.
     */
    private void setProperties(Module module, @Nullable Integer portalId, Consumer<Values.Mutable> builder) {
        logger.debug("Initializing module " + module.name());

        final Values.Mutable values = Values.create(module).toMutable();
        builder.accept(values);
        propertiesDao.setProperties(values, portalId);
    }

}
