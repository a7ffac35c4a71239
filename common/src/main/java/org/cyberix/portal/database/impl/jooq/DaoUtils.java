package org.cyberix.portal.database.impl.jooq;

import java.util.List;
import java.util.stream.Collectors;

import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.database.exceptions.EntityNotFoundException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.impl.DSL;

/**
 * Helpers shared by the jOOQ DAOs.
 */
final class DaoUtils {

    private DaoUtils() {
    }

    /**
     * Throws IllegalArgumentException with the message when the condition does not hold.
     */
    static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Throws EntityNotFoundException when no row was found or changed for the id.
     */
    static void assertNotZero(int count, int id) {
        if (count == 0) {
            throw new EntityNotFoundException("Entity not found by id: " + id);
        }
    }

    /**
     * Rows whose scope is one of the scopes or lies below one of them; no rows for no scopes.
     */
    @NotNull
    static Condition getScopeListSameOrBelowCondition(List<AccessScope> scopes, Field<String> scopeField) {
        if (scopes.isEmpty()) {
            return DSL.falseCondition();
        }
        return DSL.or(scopes.stream()
                .map(scope -> getScopeSameOrBelowCondition(scope, scopeField))
                .collect(Collectors.toList()));
    }

    @NotNull
    static Condition getScopeSameOrBelowCondition(AccessScope scope, Field<String> scopeField) {
        if (scope.equals(AccessScope.ROOT)) {
            return DSL.trueCondition();
        }
        return scopeField.eq(scope.value()).or(scopeField.startsWith(scope.value() + "/"));
    }

    /**
     * Equality that also matches a null value to NULL.
     */
    @NotNull
    static <T> Condition eqOrNull(Field<T> field, @Nullable T value) {
        return value == null ? field.isNull() : field.eq(value);
    }
}
