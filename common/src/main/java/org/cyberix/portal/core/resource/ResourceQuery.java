package org.cyberix.portal.core.resource;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import org.cyberix.portal.core.AccessScope;
import org.jetbrains.annotations.Nullable;

/**
 * Фильтр выборки ресурсов галереи: resources in or below the given scopes, of one of the types
 * (wildcards allowed) when types are given, and with a file name or description containing the
 * search string when it is given.
 */
@Getter
@Setter
public class ResourceQuery {
    private final List<AccessScope> scopes;
    @Nullable
    private MimeType[] types;
    @Nullable
    private String searchString;

    public ResourceQuery(List<AccessScope> scopes) {
        this.scopes = scopes;
    }
}
