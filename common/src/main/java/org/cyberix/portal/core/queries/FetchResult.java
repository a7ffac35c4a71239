package org.cyberix.portal.core.queries;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Результат постраничной выборки: the rows of one page and the count of all matching rows.
 *
 * @param <T> тип элементов
 */
public final class FetchResult<T> implements Iterable<T> {

    private final List<T> items;
    private final int totalCount;

    public FetchResult(List<T> items, int totalCount) {
        this.items = Collections.unmodifiableList(items);
        this.totalCount = totalCount;
    }

    public List<T> getAllItems() {
        return items;
    }

    /** Count of all matching rows, not only of this page. */
    public int getTotalCount() {
        return totalCount;
    }

    /** Count of the rows of this page. */
    public int size() {
        return items.size();
    }

    @NotNull
    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
