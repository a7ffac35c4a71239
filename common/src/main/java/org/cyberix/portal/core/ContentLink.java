package org.cyberix.portal.core;

import org.jetbrains.annotations.Nullable;

/**
 * Ссылка на содержимое места страницы, shown only while its schedule is active, or always when it
 * has none.
 */
public interface ContentLink {

    int getId();

    @Nullable
    Integer getScheduleId();
}
