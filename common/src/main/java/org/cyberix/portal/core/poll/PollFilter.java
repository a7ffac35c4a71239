package org.cyberix.portal.core.poll;

import java.util.List;
import java.util.Locale;

import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.queries.FetchPage;
import org.jetbrains.annotations.Nullable;

/**
 * Фильтр выборки опросов. A null condition does not filter; a null order is ascending.
 */
public class PollFilter {

    @Nullable
    private String nameFilter;
    @Nullable
    private List<AccessScope> scopeFilter;
    @Nullable
    private List<PortalLanguage> languageFilter;
    @Nullable
    private SortField sortField;
    @Nullable
    private Boolean order;
    @Nullable
    private FetchPage pagination;

    /** Names matching the regular expression. */
    public PollFilter matchingName(@Nullable String regexp) {
        this.nameFilter = regexp;
        return this;
    }

    /** Polls in or below one of the scopes. */
    public PollFilter withScopes(@Nullable List<AccessScope> scopes) {
        this.scopeFilter = scopes;
        return this;
    }

    /** Polls in one of the languages. */
    public PollFilter withLanguages(@Nullable List<PortalLanguage> languages) {
        this.languageFilter = languages;
        return this;
    }

    public PollFilter sorting(@Nullable SortField field) {
        this.sortField = field;
        return this;
    }

    /** True for ascending. */
    public PollFilter order(@Nullable Boolean ascending) {
        this.order = ascending;
        return this;
    }

    public PollFilter pagination(@Nullable FetchPage page) {
        this.pagination = page;
        return this;
    }

    @Nullable
    public String getNameFilter() {
        return nameFilter;
    }

    @Nullable
    public List<AccessScope> getScopeFilter() {
        return scopeFilter;
    }

    @Nullable
    public List<PortalLanguage> getLanguageFilter() {
        return languageFilter;
    }

    @Nullable
    public SortField getSortField() {
        return sortField;
    }

    @Nullable
    public Boolean getOrder() {
        return order;
    }

    @Nullable
    public FetchPage getPagination() {
        return pagination;
    }

    /** Поле сортировки опросов. */
    public enum SortField {
        NAME,
        SCOPE,
        LANGUAGE,
        UPDATED;

        /** Field by name, case ignored. An unknown name raises IllegalArgumentException. */
        public static SortField forName(String name) {
            return valueOf(name.toUpperCase(Locale.ROOT));
        }
    }
}
