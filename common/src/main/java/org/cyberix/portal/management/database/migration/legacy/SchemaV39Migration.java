/*
 * Upgrades the legacy database schema to version 39 in steps, each run against the shared
 * connection and using MigrationHelper for module, property, message and resource changes. upgrade
 * compares the given version to each step's starting number, runs the step and increments, so a
 * database can enter at any step and pass through all later ones in one call. Steps add the Polly
 * module and its poll_links table, move weekly schedules into the schedules table, copy HTML form
 * titles from bundled files and from messages into portal resources, add a user agreement position
 * property and lowercase some enum-valued properties. Default HTML comes from the ContentLoader
 * passed in.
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

/**
 * Миграция версии 39
 */
public class SchemaV39Migration implements MigrationLegacy {
	/** Базовая версия миграции */
	private final int baseVersion;
	/** Подключение к БД */
	private final Connection connection;
	/** Загрузчик контента по умолчанию */
	private final ContentLoader contentLoader;

	/**
	 * Конструктор класса
	 * @param connection подключение к БД
	 * @param contentLoader загрузчик контента по умолчанию
	 */
	public SchemaV39Migration(Connection connection, ContentLoader contentLoader) {
		// getBaseVersion is called before the other fields are set, so it must not depend on them.
		this.baseVersion = getBaseVersion();
		this.connection = connection;
		this.contentLoader = contentLoader;
	}

	/**
	 * @see MigrationLegacy#upgrade(int)
	 */
	@Override
	public int upgrade(int version) throws SQLException {
		// Version 3801 is the only entry whose step jumps to baseVersion instead of incrementing;
		// the blocks after it then run only when the resulting number matches their own starting
		// version.
		if (version == 3801) {
			createPollLinksTable();
			createPollyModule();
			updateProperties();
			version = baseVersion;
		}
		if (version == baseVersion) {
			convertScheduleProperties();
			version++;
		}
		if (version == 3901) {
			updateResourceTables(LinkName.PAGE_INDEX_PHONE_REG_FORM_TITLE);
			version++;
		}
		if (version == 3902) {
			updateResourceTables(LinkName.PAGE_INDEX_AUTH_FORM_TITLE);
			// Runs after the bundled defaults are added, so each portal's old message text then
			// replaces its default resource.
			fromMessageToResourceTables(LinkName.PAGE_INDEX_AUTH_FORM_TITLE);
			version++;
		}
		if (version == 3903) {
			addUserAgreementPosition();
			version++;
		}
		if (version == 3904) {
			enumFieldsMakeLowercase();
			version++;
		}
		// A version that matches no step is returned unchanged, so the caller can tell that
		// nothing was applied.
		return version;
	}

	/**
	 * Перенос общего и индивидуальных расписаний полученных из проперти в таблицу `schedules`
	 * @throws SQLException ошибка sql
	 */
	private void convertScheduleProperties() throws SQLException {
		MigrationHelper helper = new MigrationHelper(connection, contentLoader);

		// Schedules are copied first, because deleting the schedule module removes the 'enabled'
		// properties that the copy reads.
		createExtendedSchedules();

		helper.deleteModule("schedule");
	}

	/**
	 * Создание расписаний в таблице `schedules` из недельных расписаний порталов
	 * @throws SQLException ошибка sql
	 */
	private void createExtendedSchedules() throws SQLException {
		// Selects one weekly schedule per property group holding a 'week.days' value, converting
		// the stored value to utf8 text so it can be parsed as JSON.
		String selectSimpleSchedulesSQL = "SELECT pg.portal_id, CONVERT(p.value USING utf8) FROM properties p JOIN property_groups pg ON p.group_id = pg.id WHERE p.name = 'week.days'";
		String insertExtendedSchedulesSQL = "INSERT INTO schedules (portal_id, name, spans) VALUES (?, ?, ?)";
		String insertWorkScheduleProperty = "INSERT INTO properties (group_id, name, value) VALUES (?, 'schedule.main', ?)";
		String selectConfGroupSQL = "SELECT id FROM property_groups WHERE portal_id = ? AND module_name = 'config-module'";
		String selectSchedulerEnabledSQL = "SELECT CONVERT(p.value USING utf8) FROM properties p JOIN property_groups pg ON p.group_id = pg.id  WHERE p.name = 'enabled' AND pg.module_name = 'schedule' AND pg.portal_id = ?";

		try (Statement statement = connection.createStatement()) {

			ResultSet simpleSchedulesRS = statement.executeQuery(selectSimpleSchedulesSQL);

			while (simpleSchedulesRS.next()) {
				int portalId = simpleSchedulesRS.getInt(1);
				String scheduleValue = simpleSchedulesRS.getString(2);

				int groupId;
				{
					try (PreparedStatement stmt = connection.prepareStatement(selectConfGroupSQL)) {
						stmt.setInt(1, portalId);
						ResultSet groupIdRS = stmt.executeQuery();

						// Assumes every portal with a schedule also has a config-module group; the
						// result of next() is not checked.
						groupIdRS.next();
						groupId = groupIdRS.getInt(1);
					}
				}

				// Defaults to enabled when the portal has no 'enabled' property in the schedule
				// module.
				boolean schedulerEnabled = true;
				{
					try (PreparedStatement stmt = connection.prepareStatement(selectSchedulerEnabledSQL)) {
						stmt.setInt(1, portalId);
						ResultSet resultSet = stmt.executeQuery();

						if (resultSet.next()) {
							String schedulerEnabledString = resultSet.getString(1);
							schedulerEnabled = Boolean.parseBoolean(schedulerEnabledString);
						}

					}
				}

				JSONArray simpleSchedule = new JSONArray(scheduleValue);
				JSONObject extendedSchedule = new JSONObject();

				// The stored value is expected to hold exactly seven day objects; the keys written
				// below are "1" through "7".
				for (int i = 0; i < 7; i++) {
					JSONObject weekDay = simpleSchedule.getJSONObject(i);

					int minutesStart = weekDay.getInt("minutesStart");
					int minutesEnd = weekDay.getInt("minutesEnd");
					boolean isDayOn = weekDay.getBoolean("dayOn");

					// When the scheduler is enabled, days marked off get no span at all; when it
					// is disabled, every day keeps its stored hours.
					if (!isDayOn && schedulerEnabled) {
						continue;
					}

					// Start and end are rounded to the nearest whole hour, and the end is made
					// inclusive by subtracting one: 545 and 1070 minutes become 540 and 1079.
					minutesStart = (Math.round(minutesStart / (float) 60) * 60);
					minutesEnd = (Math.round(minutesEnd / (float) 60) * 60) - 1;

					JSONArray timeSpan = new JSONArray();
					JSONArray timeSpanArray = new JSONArray();

					timeSpan.put(minutesStart);
					timeSpan.put(minutesEnd);
					timeSpanArray.put(timeSpan);

					// Each day maps to an array of [start, end] pairs, here always holding one
					// pair.
					extendedSchedule.put(String.valueOf(i + 1), timeSpanArray);
				}

				Integer insertedId = null;
				{
					// Generated keys are requested so the new schedule id can be stored in a
					// property below.
					try (PreparedStatement stmt = connection.prepareStatement(insertExtendedSchedulesSQL, Statement.RETURN_GENERATED_KEYS)) {
						stmt.setInt(1, portalId);
						stmt.setString(2, "Main schedule");
						stmt.setString(3, extendedSchedule.toString());
						stmt.executeUpdate();

						ResultSet generatedKeys = stmt.getGeneratedKeys();
						if (generatedKeys.next()) {
							insertedId = generatedKeys.getInt(1);
						}
					}
				}

				if (insertedId != null) {
					try (PreparedStatement stmt = connection.prepareStatement(insertWorkScheduleProperty)) {
						Blob scheduleBlob = connection.createBlob();

						// Only an enabled scheduler gets a 'schedule.main' property pointing at
						// the new schedule, stored as the id's decimal text in UTF-8; a disabled
						// one keeps the schedule row without a link.
						if (schedulerEnabled) {
							scheduleBlob.setBytes(1, insertedId.toString().getBytes(StandardCharsets.UTF_8));

							stmt.setInt(1, groupId);
							stmt.setBlob(2, scheduleBlob);
							stmt.executeUpdate();
						}
					}
				}
			}
		}
	}

	/**
	 * Создание модуля Polly
	 * @throws SQLException ошибка sql
	 */
	private void createPollyModule() throws SQLException {
		MigrationHelper helper = new MigrationHelper(connection, contentLoader);

		// The module must exist before properties are attached to it.
		helper.createModule(Module.POLLY);

		helper.createProperty(PollyProperties.ENABLED, Module.POLLY, PollyProperties.ENABLED.getDefaultValue());
		helper.createProperty(PollyProperties.HTTP_URL, Module.POLLY, PollyProperties.HTTP_URL.getDefaultValue());
		helper.createProperty(PollyProperties.GRPC_HOST, Module.POLLY, PollyProperties.GRPC_HOST.getDefaultValue());
		helper.createProperty(PollyProperties.GRPC_PORT, Module.POLLY, PollyProperties.GRPC_PORT.getDefaultValue());
		helper.createProperty(PollyProperties.PROXY_PASS, Module.POLLY, PollyProperties.PROXY_PASS.getDefaultValue());
		helper.createProperty(PollyProperties.SECRET, Module.POLLY, PollyProperties.SECRET.getDefaultValue());
		// Unlike the other Polly properties, this one starts as an empty string instead of its
		// declared default.
		helper.createProperty(PollyProperties.BRAS_TARIFF, Module.POLLY, "");
	}

	/**
	 * Создание таблицы сопоставления id опросов с id порталов
	 * @throws SQLException ошибка sql
	 */
	private void createPollLinksTable() throws SQLException {
		// The foreign keys need the portals and schedules tables to exist already; the unique key
		// spans poll, portal, language and schedule.
		String[] queries = {
			"CREATE TABLE poll_links (" +
				"  id          INT AUTO_INCREMENT NOT NULL PRIMARY KEY," +
				"  poll_id     INT                NOT NULL," +
				"  portal_id   INT                NOT NULL," +
				"  name        VARCHAR(255)       NOT NULL," +
				"  scope       VARCHAR(255)       NOT NULL," +
				"  lang        VARCHAR(5)         NOT NULL," +
				"  schedule_id INT," +
				"  updated     TIMESTAMP          NOT NULL DEFAULT CURRENT_TIMESTAMP," +
				"  UNIQUE (poll_id, portal_id, lang, schedule_id)," +
				"  FOREIGN KEY (portal_id) REFERENCES portals (id) ON DELETE CASCADE," +
				"  FOREIGN KEY (schedule_id) REFERENCES schedules (id) ON DELETE CASCADE" +
				")",
			"CREATE INDEX poll_link_by_key ON poll_links (portal_id, lang)",
			"CREATE INDEX poll_links_by_poll ON poll_links (poll_id)"
		};
		try (Statement stmt = connection.createStatement()) {
			for (String query : queries) {
				stmt.execute(query);
			}
		}
	}

	/**
	 * Обновление свойств
	 * @throws SQLException ошибка sql
	 */
	private void updateProperties() throws SQLException {
		MigrationHelper helper = new MigrationHelper(connection, contentLoader);

		// The property is moved into the config module first, because the rename below looks it up
		// in that module.
		helper.changePropertyModule("bras.tariff.after.adv", Module.VP_CONFIG);
		helper.changePropertyName("bras.tariff.after.adv", ConfigProperties.BRAS_WORK_TARIFF, Module.VP_CONFIG);
	}

	/**
	 * Обновление таблиц ресурсов
	 * @param linkName ключ ресурса
	 * @throws SQLException ошибка sql
	 */
	private void updateResourceTables(LinkName linkName) throws SQLException {
		MigrationHelper helper = new MigrationHelper(connection, contentLoader);

		// One bundled template per language is required; a missing file makes loadText throw and
		// stops the step.
		List<PortalLanguage> locales = new ArrayList<>(LanguageSet.UNIVERSE);
		for (PortalLanguage language : locales) {
			// ContentLoader prefixes this path with /portal-main, so it reads
			// /portal-main/html/<language>/<key>.html.
			TextContent content = contentLoader.loadText("/html/" + language + "/" + linkName.value() + ".html");
			helper.addPortalResource(content.getBytes(), linkName, language, MimeType.parse("text/html"));
		}
	}

	/**
	 *  Переносит данные из таблицы сообщений в таблицу контента
	 * @param linkName ключ ресурса
	 * @throws SQLException ошибка sql
	 */
	private void fromMessageToResourceTables(LinkName linkName) throws SQLException {
		MigrationHelper helper = new MigrationHelper(connection, contentLoader);

		String authFromTitle = "portal.index.auth_form.title";
		// A message text "Sign in" becomes "<h2 style=\"text-align: center;\">Sign in</h2>\n"
		// before being stored as the resource.
		String message = "<h2 style=\"text-align: center;\">%s</h2>\n";
		String query = "SELECT portal_id, lang, text FROM messages WHERE name = ?";

		try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
			preparedStatement.setString(1, authFromTitle);

			ResultSet resultSet = preparedStatement.executeQuery();

			while (resultSet.next()) {
				int portalId = resultSet.getInt(1);
				// The language is looked up by the tag stored in the messages table.
				PortalLanguage lang = PortalLanguage.byTag(resultSet.getString(2));
				String text = resultSet.getString(3);

				helper.changePortalResourceValue(portalId,
					String.format(message, text).getBytes(StandardCharsets.UTF_8), linkName, lang);
				// The message is deleted only after its text has been written to the resource, so
				// each message moves in one pass.
				helper.deleteMessage(portalId, authFromTitle, lang);
			}
		}
	}

	private void addUserAgreementPosition() throws SQLException {
		MigrationHelper helper = new MigrationHelper(connection, contentLoader);
		// Existing portals get the centered position as the value of the new property.
		helper.createProperty(ConfigProperties.USER_AGREEMENT_POSITION, Module.VP_CONFIG, UserAgreementPosition.CENTER);
	}

	/**
	 * Приведения свойств к нижнему регистру
	 * @throws SQLException ошибка sql
	 */
	private void enumFieldsMakeLowercase() throws SQLException {
		String environmentName = EsiaProperties.ENVIRONMENT.getName();
		String platformName = AdvertProperties.PLATFORM.getName();
		String userAgreementPositionName = ConfigProperties.USER_AGREEMENT_POSITION.getName();

		// Values are converted to utf8 text before LOWER because MySQL does not change case in
		// binary strings; the names come from property constants, not from input.
		String updateValue = "UPDATE properties SET value = LOWER(CONVERT(value USING utf8)) WHERE name IN ('" +
			environmentName + "', '" + platformName + "', '" + userAgreementPositionName + "');";

		try (
			PreparedStatement stUpdateValue = connection.prepareStatement(updateValue)
		) {
			stUpdateValue.executeUpdate();
		}
	}
}
