/*
 * Loads and saves module settings as rows under a property group, with PropertyGroup and Values as
 * their in-memory form. Values are turned into bytes and back only through each Property's read
 * and write; putRead and write bind the generic type for one property. findGroup locates a group
 * by module stored name and portal id and is shared by getGroup and setProperties. setProperties
 * creates the group when it is absent, then upserts or deletes each property in one transaction.
 * getPortalsByPropertyValue searches the other way, from a stored value to the portals that hold
 * it.
 */
package org.cyberix.portal.database.impl.jooq;

import java.util.List;
import java.util.Map;

import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.database.impl.jooq.generated.tables.Portals;
import org.cyberix.portal.database.impl.jooq.generated.tables.Properties;
import org.cyberix.portal.database.impl.jooq.generated.tables.PropertyGroups;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.PropertiesRecord;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.PropertyGroupsRecord;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data access for module settings. A group is a property_groups row of a module name and a portal
 * id (NULL for a global module); its properties hold each value as written by the property's
 * codec.
 */
public class PropertiesDaoImpl implements PropertiesDao {

    private static final Logger logger = LoggerFactory.getLogger(PropertiesDaoImpl.class);

    private static final PropertyGroups GROUPS = PropertyGroups.PROPERTY_GROUPS;
    private static final Properties PROPERTIES = Properties.PROPERTIES;
    private static final Portals PORTALS = Portals.PORTALS;

    private final DSLContext context;

    public PropertiesDaoImpl(DSLContext context) {
        this.context = context;
    }

    @Override
    @Nullable
    public PropertyGroup getGroup(Module module, @Nullable Integer portalId) {
        PropertyGroupsRecord record = findGroup(context, module, portalId);
        // No group yields null rather than an exception; the module passed in is reused rather
        // than read from the row.
        return record == null ? null : new PropertyGroup(record.getId(), module, record.getPortalId());
    }

    @Override
    @NotNull
    public Values getProperties(Module module, @Nullable Integer portalId) {
        // Reading starts from the result of Values.create for the module, so a property with no
        // stored row keeps whatever value that gives.
        Values.Mutable values = Values.create(module).toMutable();
        context
                .select(PROPERTIES.NAME, PROPERTIES.VALUE)
                .from(PROPERTIES)
                .join(GROUPS).on(GROUPS.ID.eq(PROPERTIES.GROUP_ID))
                .where(GROUPS.MODULE_NAME.eq(module.getStoredName()))
                .and(DaoUtils.eqOrNull(GROUPS.PORTAL_ID, portalId))
                .fetch()
                .forEach(record -> {
                    String name = record.value1();
                    // A property no longer defined in the module is left out rather than failing
                    // the whole read.
                    if (module.getPropertyDefinitions().stream().noneMatch(it -> it.getName().equals(name))) {
                        logger.warn("Unknown property {} of module {} in database", name, module.getStoredName());
                        return;
                    }
                    // The stored bytes are decoded by the property's own read.
                    putRead(values, module.getPropertyDefinition(name), record.value2());
                });
        // A copy is returned, not the mutable builder.
        return values.copy();
    }

    @Override
    @Nullable
    public <T> T getSingleValue(@Nullable PropertyGroup group, Property<T> property) {
        // A null group, which getGroup returns when none exists, ends the call before any query
        // runs.
        if (group == null) {
            return null;
        }
        // fetchOne yields null when the group has no row for this property, and that null is
        // handed to read.
        byte[] data = context
                .select(PROPERTIES.VALUE)
                .from(PROPERTIES)
                .where(PROPERTIES.GROUP_ID.eq(group.getId()))
                .and(PROPERTIES.NAME.eq(property.getName()))
                .fetchOne(PROPERTIES.VALUE);
        return property.read(data);
    }

    @Override
    public void setProperties(Values values, @Nullable Integer portalId) {
        // Group lookup or creation and all property writes share one transaction, so a failure
        // leaves neither a new group nor partly written values.
        Module module = values.getModule();
        context.transaction(configuration -> {
            DSLContext txContext = DSL.using(configuration);
            PropertyGroupsRecord group = findGroup(txContext, module, portalId);
            int groupId;
            if (group != null) {
                groupId = group.getId();
            } else {
                // A new group stores the portal id, which may be null, and the module name;
                // returning fetches its generated id.
                groupId = txContext
                        .insertInto(GROUPS, GROUPS.PORTAL_ID, GROUPS.MODULE_NAME)
                        .values(portalId, module.getStoredName())
                        .returning(GROUPS.ID)
                        .fetchOne()
                        .getId();
            }
            for (Map.Entry<String, Object> entry : values.getValues().entrySet()) {
                byte[] data = write(module.getPropertyDefinition(entry.getKey()), entry.getValue());
                // A property whose write gives null is removed from the group instead of stored.
                if (data == null) {
                    txContext
                            .deleteFrom(PROPERTIES)
                            .where(PROPERTIES.GROUP_ID.eq(groupId))
                            .and(PROPERTIES.NAME.eq(entry.getKey()))
                            .execute();
                } else {
                    PropertiesRecord record = new PropertiesRecord()
                            .setGroupId(groupId)
                            .setName(entry.getKey())
                            .setValue(data);
                    // On a duplicate key the insert turns into an update of the value and the
                    // update time, so saving a property a second time replaces it.
                    txContext
                            .insertInto(PROPERTIES)
                            .set(record)
                            .onDuplicateKeyUpdate()
                            .set(PROPERTIES.VALUE, data)
                            .set(PROPERTIES.UPDATED, DSL.currentTimestamp())
                            .execute();
                }
            }
        });
    }

    @Override
    @NotNull
    public <T> List<Portal> getPortalsByPropertyValue(Property<T> property, Values values) {
        // The search value is encoded with the same write as setProperties, so a portal matches
        // only when its stored bytes are identical; results are ordered by portal name.
        return context
                .select(PORTALS.ID, PORTALS.NAME, PORTALS.SCOPE)
                .from(PORTALS)
                .join(GROUPS).on(GROUPS.PORTAL_ID.eq(PORTALS.ID))
                .join(PROPERTIES).on(PROPERTIES.GROUP_ID.eq(GROUPS.ID))
                .where(GROUPS.MODULE_NAME.eq(values.getModule().getStoredName()))
                .and(PROPERTIES.NAME.eq(property.getName()))
                .and(PROPERTIES.VALUE.eq(property.write(values.get(property))))
                .orderBy(PORTALS.NAME)
                .fetch(record -> new Portal(record.value1(), record.value2(), new AccessScope(record.value3())));
    }

    @Nullable
    private static PropertyGroupsRecord findGroup(DSLContext context, Module module, @Nullable Integer portalId) {
        // fetchOne throws if several groups share the module and portal id.
        return context
                .selectFrom(GROUPS)
                .where(GROUPS.MODULE_NAME.eq(module.getStoredName()))
                .and(DaoUtils.eqOrNull(GROUPS.PORTAL_ID, portalId))
                .fetchOne();
    }

    private static <T> void putRead(Values.Mutable values, Property<T> property, byte[] data) {
        values.set(property, property.read(data));
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private static <T> byte[] write(Property<T> property, @Nullable Object value) {
        // Because of erasure the cast is not checked at run time; the value comes from the Values
        // entry under the same property name.
        return property.write((T) value);
    }
}
