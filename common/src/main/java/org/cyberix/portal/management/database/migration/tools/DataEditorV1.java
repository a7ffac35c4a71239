package org.cyberix.portal.management.database.migration.tools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Классы для работы с данными
 */
public class DataEditorV1 {

    private static final Logger logger = LogManager.getFormatterLogger(DataEditorV1.class);
    private final Connection connection;

    /**
     * Конструктор класса миграции данных
     *
     * @param connection соединение с БД
     */
    public DataEditorV1(Connection connection) {
        this.connection = connection;
    }

    /**
     * Создает модуль
     *
     * @param name     название модуля
     * @param portalId id портала, в котором находится модуль
     * @return id созданного модуля
     * @throws SQLException при возникновении ошибок при работе с БД
     */
    public int createModule(ModuleNameV1 name, int portalId) throws SQLException {
        // If the module already exists its id is returned and nothing is inserted, so repeated
        // calls are harmless.
        int moduleId = findModule(name, portalId);
        if (moduleId != -1) {

            return moduleId;
        }

        try (var stat = connection.prepareStatement("INSERT INTO MODULE(ID, NAME) VALUES(?, ?)")) {
            // The id comes from PK_GENERATOR_TABLE and is taken only after the existence check, so
            // an existing module consumes no id.
            moduleId = getNextId("MODULE");
            stat.setInt(1, moduleId);
            stat.setString(2, name.value());

            stat.executeUpdate();
        }

        // System modules are never tied to a portal. Other modules get a PORTAL_MODULE row linking
        // them to portalId, which is also how findModule finds them later.
        if (!name.isSystem()) {
            // There is no column list, so the values must follow the table's column order (portal,
            // then module).
            try (var pmInsert = connection.prepareStatement("INSERT INTO PORTAL_MODULE VALUES (?, ?)")) {
                pmInsert.setInt(1, portalId);
                pmInsert.setInt(2, moduleId);
                pmInsert.execute();
            }
        }
        return moduleId;
    }

    private int findModule(ModuleNameV1 name, int portalId) throws SQLException {
        String systemModuleSql = "SELECT id FROM MODULE WHERE name=?";
        // The count subquery is the condition: zero means the module isn't linked to this portal
        // and the row is skipped.
        String portalModuleSql = "SELECT id FROM MODULE WHERE name = ? AND (SELECT count(1) FROM PORTAL_MODULE WHERE MODULE_ID = ID AND PORTAL_ID = ?)";

        String sql = name.isSystem() ? systemModuleSql : portalModuleSql;
        // A running index keeps placeholder positions right whether the query has one or two of
        // them.
        int index = 0;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(++index, name.value());
            if (!name.isSystem()) {
                ps.setInt(++index, portalId);
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return -1;
                }

                // If several rows match, the first one returned is used.
                return rs.getInt(1);
            }
        }
    }

    /**
     * Устанавливает значение параметра для модуля с заданным именем во всех порталах.
     *
     * @param moduleName имя модуля
     * @param name       имя параметра
     * @param value      значение параметра
     * @param type       тип устанавливаемого значения
     * @param <T>        тип устанавливаемого значения
     * @throws SQLException при возникновении ошибок при работе с БД
     */
    public <T> void setPropertyForAll(ModuleNameV1 moduleName, String name, String value, Class<T> type) throws SQLException {
        // Every MODULE row with this name is updated; if there is none, nothing is written.
        try (PreparedStatement moduleStmt = connection.prepareStatement("SELECT m.ID FROM MODULE m WHERE m.NAME=?")) {
            moduleStmt.setString(1, moduleName.value());
            try (ResultSet rs = moduleStmt.executeQuery()) {
                while (rs.next()) {
                    var moduleId = rs.getInt(1);
                    setProperty(moduleId, name, value, type);
                }
            }
        }
    }

    /**
     * Задает значение параметра
     *
     * @param moduleId id модуля, которому принадлежит параметр
     * @param name     имя параметра
     * @param value    значение параметра
     * @param type     тип устанавливаемого значения
     * @param <T>      тип устанавливаемого значения
     * @throws SQLException при возникновении ошибок при работе с БД
     */
    public <T> void setProperty(int moduleId, String name, String value, Class<T> type) throws SQLException {
        // Upsert keyed on module and name: insert when no row exists, otherwise overwrite value,
        // type and change time.
        try (PreparedStatement propertyExist = connection.prepareStatement("SELECT p.value FROM PROPERTY p WHERE p.NAME=? AND p.MODULE_ID=?")) {
            propertyExist.setString(1, name);
            propertyExist.setInt(2, moduleId);
            try (ResultSet rs = propertyExist.executeQuery()) {
                if (!rs.next()) {
                    try (PreparedStatement stat = connection.prepareStatement("INSERT INTO PROPERTY(MODULE_ID, NAME, VALUE, TYPE, CHANGE_TIME) VALUES(?, ?, ?, ?, ?)")) {
                        stat.setInt(1, moduleId);
                        stat.setString(2, name);
                        stat.setString(3, value);
                        // TYPE stores the fully qualified class name, e.g. java.lang.Boolean for
                        // Boolean.class.
                        stat.setString(4, type.getName());
                        stat.setDate(5, new Date(Calendar.getInstance().getTimeInMillis()));

                        stat.executeUpdate();
                    }
                } else {
                    try (PreparedStatement stat = connection.prepareStatement("UPDATE PROPERTY SET VALUE=?, TYPE=?, CHANGE_TIME=? WHERE MODULE_ID=? AND NAME=?")) {
                        stat.setString(1, value);
                        stat.setString(2, type.getName());
                        stat.setDate(3, new Date(Calendar.getInstance().getTimeInMillis()));
                        stat.setInt(4, moduleId);
                        stat.setString(5, name);

                        stat.executeUpdate();
                    }
                }
            }
        }
    }

    /**
     * Меняет текстовое содержимое ресурса
     *
     * @param id         id ресурса
     * @param newContent новое содержимое
     * @throws SQLException при возникновении ошибок при работе с БД или если ресурс не найден
     */
    public void updateTextResource(int id, String newContent) throws SQLException {
        var sql = "UPDATE RESOURCE SET CONTENT = ?, DATE = ? WHERE ID = ?";
        try (PreparedStatement stat = connection.prepareStatement(sql)) {
            // Content is stored as the UTF-8 bytes of the string.
            stat.setBlob(1, new ByteArrayInputStream(newContent.getBytes(StandardCharsets.UTF_8)));
            stat.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stat.setInt(3, id);
            int count = stat.executeUpdate();
            // Zero updated rows means no resource has this id, so this is reported rather than
            // treated as success.
            if (count == 0) {
                throw new SQLException("Resource not found: id " + id);
            }
        }
    }

    /**
     * Выдает новый id таблицы tableName
     *
     * @param tableName имя таблицы
     * @return новый id
     * @throws SQLException при возникновении ошибки при работе с БД
     */
    public int getNextId(String tableName) throws SQLException {
        // NEXT_ID holds the next id to hand out. With NEXT_ID 7 this returns 7 and stores 8. A
        // table with no counter row returns 1 and gets a row with 2.
        int currId = this.getCurrId(tableName);
        setCurrId(tableName, currId + 1);
        return currId;
    }

    /**
     * Выдает текущий id таблицы
     *
     * @param tableName имя таблицы
     * @return текущий id
     * @throws SQLException при возникновении ошибки при работе с БД
     */
    private int getCurrId(String tableName) throws SQLException {
        // PK_ID is matched without regard to case through upper() on both sides.
        try (PreparedStatement propertyExist = connection.prepareStatement("SELECT p.NEXT_ID FROM PK_GENERATOR_TABLE p WHERE upper(p.PK_ID)=?")) {
            propertyExist.setString(1, tableName.toUpperCase());
            try (ResultSet rs = propertyExist.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        }
        // Without a counter row, ids start at 1.
        return 1;
    }

    /**
     * Устанавливает новый id для таблицы
     *
     * @param tableName имя таблицы
     * @param id        новый id
     * @throws SQLException при возникновении ошибки при работе с БД
     */
    private void setCurrId(String tableName, int id) throws SQLException {
        boolean rowExist;
        try (PreparedStatement propertyExist = connection.prepareStatement("SELECT p.NEXT_ID FROM PK_GENERATOR_TABLE p WHERE upper(p.PK_ID)=?")) {
            propertyExist.setString(1, tableName.toUpperCase());
            try (ResultSet rs = propertyExist.executeQuery()) {
                rowExist = rs.next();
            }
        }

        if (rowExist) {
            try (PreparedStatement stat = connection.prepareStatement("UPDATE PK_GENERATOR_TABLE SET NEXT_ID=? WHERE upper(PK_ID)=?")) {
                stat.setString(2, tableName.toUpperCase());
                stat.setInt(1, id);

                stat.executeUpdate();
            }
        } else {
            try (PreparedStatement stat = connection.prepareStatement("INSERT INTO PK_GENERATOR_TABLE(PK_ID,NEXT_ID) VALUES(?,?)")) {
                stat.setString(1, tableName.toUpperCase());
                stat.setInt(2, id);
                stat.executeUpdate();
            }
        }
    }

    /**
     * Устанавливает ресурс
     *
     * @param fullName        имя файла ресурса
     * @param shortResourceName - то как файл будет известен пользователю или коду
     * @param description     описание
     * @param mimeTypeId      тип mime
     * @param domain          - домен (system or portal)
     * @return id успешно установленного ресурса
     * @throws SQLException при возникновении ошибок при работе с БД
     */
    public int installResource(String fullName, String shortResourceName, String description, String mimeTypeId, String domain) throws SQLException {

        logger.debug("installResource: fullName=" + fullName + "; shortResourceName=" + shortResourceName + "; description=" + description + "; mimeType=" + mimeTypeId + "; domain=" + domain);
        // The id is reserved before the classpath stream is read, so a failed read still advances
        // the counter unless the rollback below undoes it.
        int id = getNextId("RESOURCE");
        final String query =
                "INSERT INTO RESOURCE(id, name, content, date, description, mime_type_id, domain)" +
                        " VALUES (?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(fullName)) {
                if (in == null) {
                    throw new IOException("Resource not found: " + fullName);
                }
                ps.setInt(1, id);
                ps.setString(2, shortResourceName);
                ps.setBinaryStream(3, in, in.available());
                ps.setDate(4, new Date(System.currentTimeMillis()));
                ps.setString(5, description);
                ps.setString(6, mimeTypeId);
                ps.setString(7, domain);
                ps.executeUpdate();
                logger.debug("installResource: result=" + id);

                return id;
            }
        } catch (IOException ex) {
            logger.error("Could not install resource name='%s'; shortName='%s'; mimeType='%s'; domain='%s'", fullName, shortResourceName, mimeTypeId, domain);
            // This rolls back all uncommitted work on the shared connection, including the counter
            // update and earlier steps by the caller, before rethrowing as SQLException.
            connection.rollback();
            throw new SQLException("Could not install resource", ex);
        }
    }

    /**
     * Проверяет, существует ли ссылка на ресурс
     *
     * @param portalId id портала
     * @param alias    имя ресурса
     * @param localeId локализация
     * @return id ресурса, если ссылка существует, иначе -1
     * @throws SQLException при возникновении ошибок при работе с БД
     */
    public int checkResourceBind(int portalId, String alias, String localeId) throws SQLException {
        // Returns the bound resource id, or -1 when portal, alias and locale have no binding.
        logger.debug("resourceBind: portalId=" + portalId + ", alias=" + alias + ", localeId=" + localeId);
        try (PreparedStatement ps = connection
                .prepareStatement("SELECT resource_id FROM PORTAL_RESOURCE WHERE portal_id=? AND alias=? AND locale_id=?")) {
            ps.setInt(1, portalId);
            ps.setString(2, alias);
            ps.setString(3, localeId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    logger.debug("resourceBind: result=" + rs.getInt(1));
                    return rs.getInt(1);
                }
            }
        }
        logger.debug("resourceBind: result=" + -1);
        return -1;
    }

    /**
     * Проверяет, существует ли ресурс
     *
     * @param fullName   имя файла ресурса
     * @param mimeType   тип mime
     * @param domain     домен (system or portal)
     * @return 1, если ресурс существует, иначе -1
     * @throws SQLException при возникновении ошибок при работе с БД
     */
    public int findResource(String fullName, String mimeType, String domain) throws SQLException {
        // Returns 1 on a match, not the resource id, and -1 when no resource has this name, MIME
        // type and domain.
        logger.debug("checkIsResource: fullName=" + fullName + "; mimeType=" + mimeType + "; domain=" + domain);
        try (PreparedStatement ps = connection
                .prepareStatement("SELECT 1 FROM RESOURCE WHERE name=? AND mime_type_id=? AND domain=?")) {
            ps.setString(1, fullName);
            ps.setString(2, mimeType);
            ps.setString(3, domain);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return -1;
                }
                return rs.getInt(1);
            }
        }
    }
}
