/*
 * Reads and writes authorization button settings (position and always-first/always-last flags) and
 * per-language button labels in two tables, where rows with portal_id 0 are shared defaults and
 * rows with another portal_id override them for that portal. A null portal id is turned into 0 by
 * normalize before every query. The list readers load the shared rows first and then let the
 * portal's rows replace them per button. The single-item readers try the portal row first and fall
 * back to the shared row. Writers run inside a transaction and do an update-then-insert per row.
 * getAllWithLabels merges both readers into one view per button type.
 */
package org.cyberix.portal.database.impl.jooq;

import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.table;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.portal.core.AuthButtonDefault;
import org.cyberix.portal.core.AuthButtonType;
import org.cyberix.portal.core.AuthButtonView;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.util.AuthButtonUtils;
import org.cyberix.portal.database.dao.AuthButtonsDao;
import org.jetbrains.annotations.Nullable;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.Result;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Реализация DAO для работы с кнопками авторизации (JOOQ).
 */
public class JooqAuthButtonsDao implements AuthButtonsDao {

    private static final Logger logger = LoggerFactory.getLogger(JooqAuthButtonsDao.class);
    /**
     * Portal id of the shared rows; a null portal id is treated as this value, so calls with null
     * read and write only the shared rows.
     */
    private static final int GLOBAL_PORTAL_ID = 0;

    // Таблицы
    private static final Table<Record> DEFAULTS_TABLE = table("auth_button_defaults");
    private static final Table<Record> LABELS_TABLE = table("auth_button_labels");

    // Поля - defaults
    private static final Field<String> BUTTON_ID = field("button_id", String.class);
    private static final Field<Integer> POSITION = field("position", Integer.class);
    /**
     * The flags are stored as integer columns and converted through toBool and fromBool.
     */
    private static final Field<Integer> IS_ALWAYS_FIRST = field("is_always_first", Integer.class);
    private static final Field<Integer> IS_ALWAYS_LAST = field("is_always_last", Integer.class);

    // Поля - labels
    private static final Field<String> LANG = field("lang", String.class);
    private static final Field<String> LABEL = field("label", String.class);

    // Общие поля
    private static final Field<Integer> PORTAL_ID = field("portal_id", Integer.class);

    /**
     * Single context used for every query outside transactions; writes derive a transactional
     * context from it.
     */
    private final DSLContext context;

    public JooqAuthButtonsDao(DSLContext context) {
        this.context = context;
    }

    /**
     * Maps null to the shared portal id 0 and keeps any other value, including negative ones,
     * unchanged.
     */
    private static int normalize(@Nullable Integer portalId) {
        return portalId != null ? portalId : GLOBAL_PORTAL_ID;
    }

    // --- AuthButtonDefault ---

    @Override
    public List<AuthButtonDefault> getAll(@Nullable Integer portalId) {
        // Example: a shared row for a button with position 5 and a row for portal 7 with position
        // 2 give position 2 for getAll(7) and position 5 for getAll(null). Buttons with no portal
        // row keep their shared values.
        int pid = normalize(portalId);
        // Собираем по button_id: глобальные как базис, портальные перезаписывают
        Map<String, AuthButtonDefault> byButtonId = new HashMap<>();

        // 1. Глобальные записи (portal_id=0) - базис
        Result<Record> globalRecords = context.selectFrom(DEFAULTS_TABLE)
            .where(PORTAL_ID.eq(GLOBAL_PORTAL_ID))
            .fetch();
        for (Record record : globalRecords) {
            // Rows whose button_id matches no known button type are logged and skipped instead of
            // failing the whole read.
            AuthButtonType buttonType = AuthButtonType.byValue(record.get(BUTTON_ID));
            if (buttonType == null) {
                logger.warn("Unknown auth button type in database: {}", record.get(BUTTON_ID));
                continue;
            }
            byButtonId.put(buttonType.value(), toDefault(buttonType, record));
        }

        // 2. Портальные записи перезаписывают глобальные
        if (pid != GLOBAL_PORTAL_ID) {
            // Skipped for the shared portal, since its rows were already loaded above.
            Result<Record> portalRecords = context.selectFrom(DEFAULTS_TABLE)
                .where(PORTAL_ID.eq(pid))
                .fetch();
            for (Record record : portalRecords) {
                AuthButtonType buttonType = AuthButtonType.byValue(record.get(BUTTON_ID));
                if (buttonType == null) {
                    logger.warn("Unknown auth button type in database: {}", record.get(BUTTON_ID));
                    continue;
                }
                byButtonId.put(buttonType.value(), toDefault(buttonType, record));
            }
        }

        // The list comes from a HashMap, so its order is unspecified; callers must sort by
        // position themselves.
        return new ArrayList<>(byButtonId.values());
    }

    @Override
    @Nullable
    public AuthButtonDefault get(AuthButtonType buttonType, @Nullable Integer portalId) {
        int pid = normalize(portalId);

        // Portal-specific first
        if (pid != GLOBAL_PORTAL_ID) {
            // fetchOne returns null for no row and throws if more than one row matches, so
            // (button_id, portal_id) is expected to be unique.
            Record record = context.selectFrom(DEFAULTS_TABLE)
                .where(BUTTON_ID.eq(buttonType.value()))
                .and(PORTAL_ID.eq(pid))
                .fetchOne();
            if (record != null) {
                return toDefault(buttonType, record);
            }
        }

        // Global (portal_id=0)
        Record record = context.selectFrom(DEFAULTS_TABLE)
            .where(BUTTON_ID.eq(buttonType.value()))
            .and(PORTAL_ID.eq(GLOBAL_PORTAL_ID))
            .fetchOne();
        // Null only when neither the portal nor the shared table has a row for this button.
        if (record == null) {
            return null;
        }
        return toDefault(buttonType, record);
    }

    @Override
    public void set(AuthButtonDefault buttonDefault, @Nullable Integer portalId) {
        int pid = normalize(portalId);
        // Wraps the update-then-insert so both statements use one transaction.
        context.transaction(configuration -> {
            DSLContext tx = DSL.using(configuration);
            upsertDefault(tx, buttonDefault, pid);
        });
    }

    @Override
    public void setAll(List<AuthButtonDefault> buttonDefaults, @Nullable Integer portalId) {
        int pid = normalize(portalId);
        // All rows are written in one transaction, so an exception on any row rolls back the whole
        // list; an empty list writes nothing.
        context.transaction(configuration -> {
            DSLContext tx = DSL.using(configuration);
            for (AuthButtonDefault bd : buttonDefaults) {
                upsertDefault(tx, bd, pid);
            }
        });
    }

    private void upsertDefault(DSLContext tx, AuthButtonDefault bd, int pid) {
        // Tries an update first; a row count of 0 means no row exists for this button and portal
        // yet, and an insert follows. The shared portal id 0 is written like any other portal.
        int updated = tx.update(DEFAULTS_TABLE)
            .set(POSITION, bd.getPosition())
            .set(IS_ALWAYS_FIRST, fromBool(bd.isAlwaysFirst()))
            .set(IS_ALWAYS_LAST, fromBool(bd.isAlwaysLast()))
            .where(BUTTON_ID.eq(bd.getButtonType().value()))
            .and(PORTAL_ID.eq(pid))
            .execute();

        if (updated == 0) {
            tx.insertInto(DEFAULTS_TABLE)
                .set(BUTTON_ID, bd.getButtonType().value())
                .set(PORTAL_ID, pid)
                .set(POSITION, bd.getPosition())
                .set(IS_ALWAYS_FIRST, fromBool(bd.isAlwaysFirst()))
                .set(IS_ALWAYS_LAST, fromBool(bd.isAlwaysLast()))
                .execute();
        }
    }

    // --- Labels ---

    @Override
    public Map<AuthButtonType, String> getAllLabels(PortalLanguage language, @Nullable Integer portalId) {
        int pid = normalize(portalId);
        // EnumMap keeps keys in the declaration order of the button types; buttons without a label
        // row are absent from the map.
        Map<AuthButtonType, String> result = new EnumMap<>(AuthButtonType.class);

        // 1. Глобальные синонимы (portal_id=0) - базис
        Result<Record> globalRecords = context.selectFrom(LABELS_TABLE)
            .where(LANG.eq(language.getTag()))
            .and(PORTAL_ID.eq(GLOBAL_PORTAL_ID))
            .fetch();
        for (Record record : globalRecords) {
            // Same skip-and-log rule as for defaults; a later row for the same button and language
            // replaces an earlier one in the map.
            AuthButtonType buttonType = AuthButtonType.byValue(record.get(BUTTON_ID));
            if (buttonType == null) {
                logger.warn("Unknown auth button type in labels: {}", record.get(BUTTON_ID));
                continue;
            }
            result.put(buttonType, record.get(LABEL));
        }

        // 2. Портальные синонимы перезаписывают глобальные
        if (pid != GLOBAL_PORTAL_ID) {
            Result<Record> portalRecords = context.selectFrom(LABELS_TABLE)
                .where(LANG.eq(language.getTag()))
                .and(PORTAL_ID.eq(pid))
                .fetch();
            for (Record record : portalRecords) {
                AuthButtonType buttonType = AuthButtonType.byValue(record.get(BUTTON_ID));
                if (buttonType == null) {
                    logger.warn("Unknown auth button type in labels: {}", record.get(BUTTON_ID));
                    continue;
                }
                result.put(buttonType, record.get(LABEL));
            }
        }

        return result;
    }

    @Override
    @Nullable
    public String getLabel(AuthButtonType buttonType, PortalLanguage language, @Nullable Integer portalId) {
        int pid = normalize(portalId);

        // Portal-specific first
        if (pid != GLOBAL_PORTAL_ID) {
            // A portal label wins; only when it is missing (or its value is null) does the shared
            // label for the same language get looked up.
            String label = context.select(LABEL)
                .from(LABELS_TABLE)
                .where(BUTTON_ID.eq(buttonType.value()))
                .and(LANG.eq(language.getTag()))
                .and(PORTAL_ID.eq(pid))
                .fetchOne(LABEL);
            if (label != null) {
                return label;
            }
        }

        // Fallback to global
        return context.select(LABEL)
            .from(LABELS_TABLE)
            .where(BUTTON_ID.eq(buttonType.value()))
            .and(LANG.eq(language.getTag()))
            .and(PORTAL_ID.eq(GLOBAL_PORTAL_ID))
            .fetchOne(LABEL);
    }

    @Override
    public void setLabels(PortalLanguage language, Map<AuthButtonType, String> labels, @Nullable Integer portalId) {
        int pid = normalize(portalId);
        // Every entry of the map is written in one transaction; buttons not in the map keep their
        // existing labels.
        context.transaction(configuration -> {
            DSLContext tx = DSL.using(configuration);
            for (Map.Entry<AuthButtonType, String> entry : labels.entrySet()) {
                setLabelInternal(tx, entry.getKey(), language, entry.getValue(), pid);
            }
        });
    }

    @Override
    public void setLabel(AuthButtonType buttonType, PortalLanguage language, String label, @Nullable Integer portalId) {
        int pid = normalize(portalId);
        context.transaction(configuration -> {
            DSLContext tx = DSL.using(configuration);
            setLabelInternal(tx, buttonType, language, label, pid);
        });
    }

    @Override
    public void removeDefault(AuthButtonType buttonType, @Nullable Integer portalId) {
        int pid = normalize(portalId);
        // Only portal override rows are deleted; after removal, get and getAll return the shared
        // row for that button again.
        if (pid == GLOBAL_PORTAL_ID) {
            return; // Нельзя удалить глобальные дефолты
        }
        context.deleteFrom(DEFAULTS_TABLE)
            .where(BUTTON_ID.eq(buttonType.value()))
            .and(PORTAL_ID.eq(pid))
            .execute();
    }

    @Override
    public void removeLabel(AuthButtonType buttonType, PortalLanguage language, @Nullable Integer portalId) {
        int pid = normalize(portalId);
        // As with defaults, removing a portal label makes getLabel fall back to the shared label
        // for that language.
        if (pid == GLOBAL_PORTAL_ID) {
            return; // Нельзя удалить глобальные синонимы
        }
        context.deleteFrom(LABELS_TABLE)
            .where(BUTTON_ID.eq(buttonType.value()))
            .and(LANG.eq(language.getTag()))
            .and(PORTAL_ID.eq(pid))
            .execute();
    }

    /**
     * Внутренний метод установки синонима в рамках транзакции.
     */
    private void setLabelInternal(DSLContext tx, AuthButtonType buttonType, PortalLanguage language, String label, int portalId) {
        // Update-then-insert keyed by button, language and portal, mirroring upsertDefault.
        int updated = tx.update(LABELS_TABLE)
            .set(LABEL, label)
            .where(BUTTON_ID.eq(buttonType.value()))
            .and(LANG.eq(language.getTag()))
            .and(PORTAL_ID.eq(portalId))
            .execute();

        if (updated == 0) {
            tx.insertInto(LABELS_TABLE)
                .set(BUTTON_ID, buttonType.value())
                .set(LANG, language.getTag())
                .set(LABEL, label)
                .set(PORTAL_ID, portalId)
                .execute();
        }
    }

    // --- Combined query ---

    @Override
    public List<AuthButtonView> getAllWithLabels(PortalLanguage language, @Nullable Integer portalId) {
        // Two separate reads, each resolving shared rows plus portal overrides; they are not run
        // in one transaction.
        List<AuthButtonDefault> defaults = getAll(portalId);
        Map<AuthButtonType, String> labels = getAllLabels(language, portalId);

        // Создаём Map по типу для быстрого поиска
        Map<AuthButtonType, AuthButtonDefault> defaultsMap = new EnumMap<>(AuthButtonType.class);
        for (AuthButtonDefault def : defaults) {
            defaultsMap.put(def.getButtonType(), def);
        }

        List<AuthButtonView> result = new ArrayList<>();

        // Добавляем все типы кнопок
        for (AuthButtonType type : AuthButtonType.values()) {
            // Every button type yields exactly one view, even without any stored row, so the
            // result size equals the number of button types.
            AuthButtonDefault def = defaultsMap.get(type);
            String label = labels.get(type);

            // A missing label becomes an empty string in both branches; the last view argument is
            // always true.
            if (def != null) {
                result.add(new AuthButtonView(
                    type,
                    label != null ? label : "",
                    def.getPosition(),
                    def.isAlwaysFirst(),
                    def.isAlwaysLast(),
                    true
                ));
            } else {
                // Нет настроек - стандартные значения
                result.add(new AuthButtonView(
                    type,
                    label != null ? label : "",
                    AuthButtonUtils.DEFAULT_POSITION, // высокий position
                    false,
                    false,
                    true
                ));
            }
        }

        return result;
    }

    // --- Mapping ---

    private static AuthButtonDefault toDefault(AuthButtonType buttonType, Record record) {
        return new AuthButtonDefault(
            buttonType,
            record.get(POSITION),
            toBool(record.get(IS_ALWAYS_FIRST)),
            toBool(record.get(IS_ALWAYS_LAST))
        );
    }

    /**
     * Accepts Boolean or any Number (nonzero means true); null and every other type give false.
     */
    private static boolean toBool(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return false;
    }

    /**
     * Encodes flags as 1 or 0 for the integer columns read back by toBool.
     */
    private static int fromBool(boolean value) {
        return value ? 1 : 0;
    }
}
