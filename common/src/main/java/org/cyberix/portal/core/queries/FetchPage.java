package org.cyberix.portal.core.queries;

import org.jetbrains.annotations.Nullable;

/**
 * Страница выборки: either an offset and a size, or the rows whose id follows a given id
 * ({@link #after}), at most size of them.
 */
public final class FetchPage {

    private static final FetchPage ALL = new FetchPage(0, Integer.MAX_VALUE, null);

    private final int offset;
    private final int size;
    @Nullable
    private final Integer afterId;

    private FetchPage(int offset, int size, @Nullable Integer afterId) {
        if (offset < 0 || size < 0) {
            throw new IllegalArgumentException("Offset and size must not be negative: " + offset + ", " + size);
        }
        this.offset = offset;
        this.size = size;
        this.afterId = afterId;
    }

    /** Every row. */
    public static FetchPage all() {
        return ALL;
    }

    public static FetchPage withOffset(int offset, int size) {
        return new FetchPage(offset, size, null);
    }

    /** Rows with an id greater than the given one, in id order. */
    public static FetchPage after(int id, int size) {
        return new FetchPage(0, size, id);
    }

    public int getOffset() {
        return offset;
    }

    public int getSize() {
        return size;
    }

    /** The id the rows follow, or null for an offset page. */
    @Nullable
    public Integer getAfterId() {
        return afterId;
    }
}
