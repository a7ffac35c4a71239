package org.cyberix.portal.core.portal;

import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import org.cyberix.portal.core.AccessScope;
import org.jetbrains.annotations.Nullable;

/**
 * Фильтр выборки порталов: portals in or below the given scopes, optionally with a name containing
 * the search string, a name matching the regular expression, and without the excluded names.
 */
@Getter
@Setter
public class PortalQuery {
    private final List<AccessScope> scopes;
    @Nullable
    private String searchString;
    @Nullable
    private String nameRegexp;
    private List<String> excludedNames = Collections.emptyList();

    public PortalQuery(List<AccessScope> scopes) {
        this.scopes = scopes;
    }
}
