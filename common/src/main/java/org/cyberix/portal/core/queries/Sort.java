package org.cyberix.portal.core.queries;

import lombok.Value;

/**
 * Порядок сортировки по полю.
 *
 * @param <F> тип поля
 */
@Value
public class Sort<F> {
    F field;
    boolean ascending;
}
