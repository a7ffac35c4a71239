/*
 * Upgrades a legacy portal database schema one step at a time, from version 3801 up to 3905.
 * upgrade checks the version against each step in order and advances it after each step runs, so a
 * database at any of these versions passes through all later steps in one call. The steps add the
 * poll_links table and the polly module, turn each portal's weekly schedule into a row in
 * schedules, and move the form-title texts from messages into portal HTML resources. They also add
 * the user agreement position property and lowercase three enum-valued properties. All SQL runs on
 * the connection passed in, directly or through MigrationHelper.
 */
package org.cyberix.portal.management.database.migration.legacy;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.AdvertProperties;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.property.modules.EsiaProperties;
import org.cyberix.portal.core.property.modules.PollyProperties;
import org.cyberix.portal.core.property.values.LanguageSet;
import org.cyberix.portal.core.property.values.UserAgreementPosition;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.core.resource.MimeType;
import org.cyberix.portal.core.resource.TextContent;
import org.cyberix.portal.management.content.ContentLoader;
import org.cyberix.portal.management.database.migration.tools.MigrationHelper;
import org.json.JSONArray;
import org.json.JSONObject;

public class SchemaV39Migration implements MigrationLegacy {
    /**
     * Read once at construction from getBaseVersion(). The first step jumps to this version, and
     * the schedule conversion runs when the database is at it.
     */
    private final int baseVersion = getBaseVersion();
    private final Connection connection;
    /**
     * Shared by every call to updateResourceTables to read the bundled HTML templates.
     */
    private final ContentLoader contentLoader = new ContentLoader();

    public SchemaV39Migration(Connection connection) {
        this.connection = connection;
    }

    @Override
    public int upgrade(int version) throws SQLException {
        if (version == 3801) {
            // Runs before the polly properties are created and before the bras tariff property is
            // moved.
            createPollLinksTable();
            createPollyModule();
            updateProperties();
            version = baseVersion;
        }
        if (version == baseVersion) {
            convertScheduleProperties();
            version += 1;
        }
        if (version == 3901) {
            // Adds only the default registration-title HTML for every language.
            updateResourceTables(LinkName.PAGE_INDEX_REG_FORM_TITLE);
            version += 1;
        }
        if (version == 3902) {
            updateResourceTables(LinkName.PAGE_INDEX_AUTH_FORM_TITLE);
            // The defaults go in first so that any portal with a stored auth title can then
            // overwrite its own copy.
            fromMessageToResourceTables(LinkName.PAGE_INDEX_AUTH_FORM_TITLE);
            version += 1;
        }
        if (version == 3903) {
            addUserAgreementPosition();
            version += 1;
        }
        if (version == 3904) {
            enumFieldsMakeLowercase();
            version += 1;
        }
        return version;
    }

    /**
     * Конвертирование простого расписания в сложное.
     */
    private void convertScheduleProperties() throws SQLException {
        MigrationHelper helper = new MigrationHelper(connection);
        createExtendedSchedules();
        // The schedule module is deleted only after createExtendedSchedules, because that method
        // still reads the module's 'enabled' property.
        helper.deleteModule("schedule");
    }

    /**
     * For each portal with a 'week.days' property, builds one schedules row from that property.
     * The row is linked to the portal's config-module group through 'schedule.main' only when the
     * old scheduler was enabled.
     */
    private void createExtendedSchedules() throws SQLException {
        final String selectSimpleSchedulesSQL =
                "SELECT pg.portal_id, CONVERT(p.value USING utf8) "
                        + "FROM properties p "
                        + "JOIN property_groups pg ON p.group_id = pg.id "
                        + "WHERE p.name = 'week.days'";
        final String insertExtendedSchedulesSQL = "INSERT INTO schedules (portal_id, name, spans) VALUES (?, ?, ?)";
        final String insertWorkScheduleProperty = "INSERT INTO properties (group_id, name, value) VALUES (?, 'schedule.main', ?)";
        final String selectConfGroupSQL = "SELECT id FROM property_groups WHERE portal_id = ? AND module_name = 'config-module'";
        final String selectSchedulerEnabledSQL =
                "SELECT CONVERT(p.value USING utf8) FROM properties p JOIN property_groups pg ON p.group_id = pg.id  "
                        + "WHERE p.name = 'enabled' AND pg.module_name = 'schedule' AND pg.portal_id = ?";
        // Reassigned on each portal iteration and used later in the same iteration for the
        // property insert.
        int groupId;
        try (
                final Statement statement = connection.createStatement()
        ) {
            final ResultSet simpleSchedulesRS = statement.executeQuery(selectSimpleSchedulesSQL);
            while (simpleSchedulesRS.next()) {
                int portalId = simpleSchedulesRS.getInt(1);
                String scheduleValue = simpleSchedulesRS.getString(2);
                //Получение ИД настроечной группы
                try (
                        PreparedStatement groupIdStmt = connection.prepareStatement(selectConfGroupSQL)
                ) {
                    groupIdStmt.setInt(1, portalId);
                    final ResultSet groupIdRS = groupIdStmt.executeQuery();
                    // Assumes the portal has a config-module group, because getInt is read from
                    // the first row.
                    groupIdRS.next();
                    //ИД настроечной группы нужен в дальнейшем
                    groupId = groupIdRS.getInt(1);
                }
                //Получение признака включенности расписания
                boolean schedulerEnabled = true;
                try (
                        PreparedStatement enabledStmt = connection.prepareStatement(selectSchedulerEnabledSQL)
                ) {
                    enabledStmt.setInt(1, portalId);
                    final ResultSet resultSet = enabledStmt.executeQuery();
                    if (resultSet.next()) {
                        //Ключ в старом расписании говорит о том, включено ли оно
                        String schedulerEnabledString = resultSet.getString(1);
                        schedulerEnabled = Boolean.parseBoolean(schedulerEnabledString);
                    }
                }
                //Преобразуем в объект, чтобы работать с данными
                JSONArray simpleSchedule = new JSONArray(scheduleValue);
                JSONObject extendedSchedule = new JSONObject();
                //Цикл преобразования из простого в сложное расписание
                for (int i = 0; i < 7; i++) {
                    JSONObject weekDay = simpleSchedule.getJSONObject(i);
                    int minutesStart = weekDay.getInt("minutesStart");
                    int minutesEnd = weekDay.getInt("minutesEnd");
                    boolean isDayOn = weekDay.getBoolean("dayOn");
                    // A disabled scheduler keeps every day, whether or not it was on. An enabled
                    // one keeps only the days marked on.
                    if (isDayOn || !schedulerEnabled) {
                        // Both bounds are rounded to the nearest hour, and the end is made
                        // inclusive. For example, 545 becomes 540, and 1070 becomes 1080 - 1 =
                        // 1079, giving the span [540,1079].
                        minutesStart = Math.round(minutesStart / 60f) * 60;
                        minutesEnd = (Math.round(minutesEnd / 60f) * 60) - 1;
                        JSONArray timeSpan = new JSONArray();
                        JSONArray timeSpanArray = new JSONArray();
                        timeSpan.put(minutesStart);
                        timeSpan.put(minutesEnd);
                        timeSpanArray.put(timeSpan);
                        // Produces a value such as {"1":[[540,1079]]}, with one single-span array
                        // per kept day.
                        extendedSchedule.put(String.valueOf(i + 1), timeSpanArray);
                    }
                }
                //Теперь вставка сложного расписания
                Integer insertedId = null;
                try (PreparedStatement scheduleStmt = connection
                        .prepareStatement(insertExtendedSchedulesSQL, Statement.RETURN_GENERATED_KEYS)) {
                    scheduleStmt.setInt(1, portalId);
                    scheduleStmt.setString(2, "Main schedule");
                    scheduleStmt.setString(3, extendedSchedule.toString());
                    scheduleStmt.executeUpdate();
                    // The generated id of the new schedule is what the 'schedule.main' property
                    // points to.
                    ResultSet generatedKeys = scheduleStmt.getGeneratedKeys();
                    if (generatedKeys.next()) {
                        insertedId = generatedKeys.getInt(1);
                    }
                }
                //Теперь вставка связи настройки с расписанием
                if (insertedId != null) {
                    try (
                            PreparedStatement propertyStmt = connection.prepareStatement(insertWorkScheduleProperty)
                    ) {
                        Blob scheduleBlob = connection.createBlob();
                        // When the scheduler was disabled, the schedule row still exists but no
                        // property links to it.
                        if (schedulerEnabled) {
                            // The schedule id is stored as its decimal text in UTF-8. For example,
                            // id 12 is stored as the bytes of "12".
                            scheduleBlob.setBytes(1L, insertedId.toString().getBytes(StandardCharsets.UTF_8));
                            propertyStmt.setInt(1, groupId);
                            propertyStmt.setBlob(2, scheduleBlob);
                            propertyStmt.executeUpdate();
                        }
                    }
                }
            }
        }
    }

    private void createPollyModule() throws SQLException {
        MigrationHelper helper = new MigrationHelper(connection);
        // The module is created before its properties, which are all registered under
        // Module.POLLY.
        helper.createModule(Module.POLLY);

        helper.createProperty(PollyProperties.ENABLED, Module.POLLY, PollyProperties.ENABLED.getDefaultValue());
        helper.createProperty(PollyProperties.HTTP_URL, Module.POLLY, PollyProperties.HTTP_URL.getDefaultValue());
        helper.createProperty(PollyProperties.GRPC_HOST, Module.POLLY, PollyProperties.GRPC_HOST.getDefaultValue());
        helper.createProperty(PollyProperties.GRPC_PORT, Module.POLLY, PollyProperties.GRPC_PORT.getDefaultValue());
        helper.createProperty(PollyProperties.PROXY_PASS, Module.POLLY, PollyProperties.PROXY_PASS.getDefaultValue());
        helper.createProperty(PollyProperties.SECRET, Module.POLLY, PollyProperties.SECRET.getDefaultValue());

        // Unlike the other polly properties, the tariff does not start at a declared default. It
        // starts as an empty string.
        helper.createProperty(PollyProperties.BRAS_TARIFF, Module.POLLY, "");
    }

    private void createPollLinksTable() throws SQLException {
        // The statements run in array order, because both indexes refer to poll_links. The foreign
        // key on schedule_id requires the schedules table to exist already.
        final String[] queries = {
                "CREATE TABLE poll_links ("
                        + "  id          INT AUTO_INCREMENT NOT NULL PRIMARY KEY,"
                        + "  poll_id     INT                NOT NULL,"
                        + "  portal_id   INT                NOT NULL,"
                        + "  name        VARCHAR(255)       NOT NULL,"
                        + "  scope       VARCHAR(255)       NOT NULL,"
                        + "  lang        VARCHAR(5)         NOT NULL,"
                        + "  schedule_id INT,"
                        + "  updated     TIMESTAMP          NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                        + "  UNIQUE (poll_id, portal_id, lang, schedule_id),"
                        + "  FOREIGN KEY (portal_id) REFERENCES portals (id) ON DELETE CASCADE,"
                        + "  FOREIGN KEY (schedule_id) REFERENCES schedules (id) ON DELETE CASCADE"
                        + ")",
                "CREATE INDEX poll_link_by_key ON poll_links (portal_id, lang)",
                "CREATE INDEX poll_links_by_poll ON poll_links (poll_id)"
        };

        try (Statement stmt = connection.createStatement()) {
            for (String query : queries) {
                stmt.execute(query);
            }
        }
    }

    private void updateProperties() throws SQLException {
        MigrationHelper helper = new MigrationHelper(connection);
        // The property is moved into VP_CONFIG first, and the rename is then called with VP_CONFIG
        // as the module.
        helper.changePropertyModule("bras.tariff.after.adv", Module.VP_CONFIG);
        helper.changePropertyName("bras.tariff.after.adv", ConfigProperties.BRAS_WORK_TARIFF, Module.VP_CONFIG);
    }

    private void updateResourceTables(LinkName linkName) throws SQLException {
        MigrationHelper helper = new MigrationHelper(connection);
        // Adds one resource per language in LanguageSet.UNIVERSE.
        List<PortalLanguage> locales = new ArrayList<>(LanguageSet.UNIVERSE);

        for (PortalLanguage lang : locales) {
            // The template path is built from the language and the link value, in the form
            // /html/<lang>/<link value>.html.
            TextContent content = contentLoader.loadText("/html/" + lang + "/" + linkName.value() + ".html");
            helper.addPortalResource(content.getBytes(), linkName, lang, MimeType.parse("text/html"));
        }
    }

    /**
     * Moves every stored auth form title message into the matching portal resource, then deletes
     * the message. Each portal and language pair is handled separately.
     */
    private void fromMessageToResourceTables(LinkName linkName) throws SQLException {
        MigrationHelper helper = new MigrationHelper(connection);
        String authFromTitle = "portal.index.auth_form.title";
        // Each text is wrapped in a centered h2. For example, "Sign in" becomes <h2
        // style="text-align: center;">Sign in</h2> followed by a newline.
        String message = "<h2 style=\"text-align: center;\">%s</h2>\n";
        String query = "SELECT portal_id, lang, text FROM messages WHERE name = ?";

        try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            preparedStatement.setString(1, authFromTitle);
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                int portalId = resultSet.getInt(1);
                PortalLanguage lang = PortalLanguage.byTag(resultSet.getString(2));
                String text = resultSet.getString(3);
                // Overwrites the default resource added just before in step 3902, and only for
                // this portal and language.
                helper.changePortalResourceValue(portalId, String.format(message, text).getBytes(StandardCharsets.UTF_8), linkName, lang);
                helper.deleteMessage(portalId, authFromTitle, lang);
            }
        }
    }

    private void addUserAgreementPosition() throws SQLException {
        MigrationHelper helper = new MigrationHelper(connection);
        // Starts every portal at CENTER. The next step, 3904, lowercases the stored value.
        helper.createProperty(ConfigProperties.USER_AGREEMENT_POSITION, Module.VP_CONFIG, UserAgreementPosition.CENTER);
    }

    private void enumFieldsMakeLowercase() throws SQLException {
        final String environmentName = EsiaProperties.ENVIRONMENT.getName();
        final String platformName = AdvertProperties.PLATFORM.getName();
        final String userAgreementPositionName = ConfigProperties.USER_AGREEMENT_POSITION.getName();
        // The value is converted to utf8 before LOWER, because MySQL's LOWER leaves binary strings
        // unchanged. The property names are taken from the enum constants and placed directly into
        // the IN list.
        final String updateValue = "UPDATE properties SET value = LOWER(CONVERT(value USING utf8)) "
                + "WHERE name IN ('" + environmentName + "', '" + platformName + "', '" + userAgreementPositionName + "');";

        try (PreparedStatement stUpdateValue = connection.prepareStatement(updateValue);) {
            stUpdateValue.executeUpdate();
        }
    }
}
