/*
 * Read-through cache over another AuthButtonsDao, built on five Caffeine caches created through
 * the shared CacheRegistry: default lists per portal, single defaults, single labels, label maps
 * per language, and labelled views per language. Each getter looks up its key and on a miss calls
 * the backend once and stores the result. Each setter writes to the backend first and then drops
 * or replaces the entries the write may have made stale. Writes to defaults and to labels both
 * invalidate viewsByLang, and invalidateCache clears all five caches at once.
 */
package org.cyberix.portal.database.impl.caffeine;

import com.github.benmanes.caffeine.cache.Cache;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.cyberix.portal.core.AuthButtonDefault;
import org.cyberix.portal.core.AuthButtonType;
import org.cyberix.portal.core.AuthButtonView;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.database.dao.AuthButtonsDao;
import org.cyberix.portal.database.dao.CachedDao;
import org.jetbrains.annotations.Nullable;

public class CachedAuthButtonsDao implements AuthButtonsDao, CachedDao {

    /**
     * Prefix for the cache names registered with the registry, giving names such as
     * "authButtons.defaults".
     */
    private static final String PREFIX = "authButtons.";

    /**
     * The delegate that does the real storage; every write reaches it before any cache change, so
     * a failing backend write throws with the cache untouched.
     */
    private final AuthButtonsDao backend;

    /**
     * Whole default lists keyed only by portal scope; set and setAll clear every portal's entry,
     * removeDefault only one.
     */
    private final Cache<DefaultsKey, List<AuthButtonDefault>> allDefaults;
    // Single lookups may yield null, so their results are cached wrapped in a Box
    private final Cache<DefaultKey, Box<AuthButtonDefault>> defaults;
    /**
     * Single label lookups keyed by type, language and portal, boxed for the same null reason as
     * defaults.
     */
    private final Cache<LabelKey, Box<String>> labelSingles;
    private final Cache<LabelsKey, Map<AuthButtonType, String>> labelsByLang;
    private final Cache<ViewsKey, List<AuthButtonView>> viewsByLang;

    /**
     * Package-private and called by CaffeineDatabaseImpl before it seals the registry, since all
     * five caches are created here.
     */
    CachedAuthButtonsDao(AuthButtonsDao backend, CacheRegistry registry) {
        this.backend = backend;
        this.allDefaults = registry.newListCache(PREFIX + "allDefaults");
        this.defaults = registry.newCache(PREFIX + "defaults");
        this.labelSingles = registry.newCache(PREFIX + "labelSingles");
        this.labelsByLang = registry.newCache(PREFIX + "labelsByLang");
        this.viewsByLang = registry.newListCache(PREFIX + "viewsByLang");
    }

    @Override
    public List<AuthButtonDefault> getAll(@Nullable Integer portalId) {
        // Caffeine runs the loader only on a miss; the list is wrapped unmodifiable so no caller
        // can alter the shared copy later callers receive.
        return allDefaults.get(new DefaultsKey(portalId), k -> Collections.unmodifiableList(
                backend.getAll(k.portalId)));
    }

    @Override
    @Nullable
    public AuthButtonDefault get(AuthButtonType buttonType, @Nullable Integer portalId) {
        // The Box itself is cached, so a backend null is remembered and unbox returns null again
        // without a second backend call.
        return defaults.get(new DefaultKey(buttonType, portalId),
                k -> Box.of(backend.get(k.buttonType, k.portalId))).unbox();
    }

    @Override
    public void set(AuthButtonDefault buttonDefault, @Nullable Integer portalId) {
        backend.set(buttonDefault, portalId);
        // The written value is put directly rather than invalidated, so the next get for this type
        // and portal needs no backend read; list and view caches are cleared for every portal
        // because they hold this default inside larger results.
        defaults.put(new DefaultKey(buttonDefault.getButtonType(), portalId), Box.of(buttonDefault));
        allDefaults.invalidateAll();
        viewsByLang.invalidateAll();
    }

    @Override
    public void setAll(List<AuthButtonDefault> buttonDefaults, @Nullable Integer portalId) {
        backend.setAll(buttonDefaults, portalId);
        // Any single default of this portal may have changed, and DefaultKey entries cannot be
        // selected by portal alone, so the whole cache is cleared.
        defaults.invalidateAll();
        allDefaults.invalidateAll();
        viewsByLang.invalidateAll();
    }

    @Override
    public Map<AuthButtonType, String> getAllLabels(PortalLanguage language, @Nullable Integer portalId) {
        return labelsByLang.get(new LabelsKey(language, portalId), k -> Collections.unmodifiableMap(
                backend.getAllLabels(k.language, k.portalId)));
    }

    @Override
    @Nullable
    public String getLabel(AuthButtonType buttonType, PortalLanguage language, @Nullable Integer portalId) {
        LabelKey key = new LabelKey(buttonType, language, portalId);
        return labelSingles.get(key, k -> Box.of(
                backend.getLabel(k.buttonType, k.language, k.portalId))).unbox();
    }

    @Override
    public void setLabels(PortalLanguage language, Map<AuthButtonType, String> labels, @Nullable Integer portalId) {
        backend.setLabels(language, labels, portalId);
        // Only this language and portal's map is dropped, but which single labels changed is not
        // tracked, so every label single and every view goes.
        labelsByLang.invalidate(new LabelsKey(language, portalId));
        labelSingles.invalidateAll();
        viewsByLang.invalidateAll();
    }

    @Override
    public void setLabel(AuthButtonType buttonType, PortalLanguage language, String label, @Nullable Integer portalId) {
        backend.setLabel(buttonType, language, label, portalId);
        // A single-label write maps to exactly one key in each of the three label-dependent
        // caches, so targeted invalidation suffices.
        labelSingles.invalidate(new LabelKey(buttonType, language, portalId));
        labelsByLang.invalidate(new LabelsKey(language, portalId));
        viewsByLang.invalidate(new ViewsKey(language, portalId));
    }

    @Override
    public void removeDefault(AuthButtonType buttonType, @Nullable Integer portalId) {
        backend.removeDefault(buttonType, portalId);
        defaults.invalidate(new DefaultKey(buttonType, portalId));
        // Unlike set, only this portal's list is dropped; views are cleared for every language
        // because ViewsKey entries cannot be selected by portal alone.
        allDefaults.invalidate(new DefaultsKey(portalId));
        viewsByLang.invalidateAll();
    }

    @Override
    public void removeLabel(AuthButtonType buttonType, PortalLanguage language, @Nullable Integer portalId) {
        backend.removeLabel(buttonType, language, portalId);
        labelSingles.invalidate(new LabelKey(buttonType, language, portalId));
        labelsByLang.invalidate(new LabelsKey(language, portalId));
        viewsByLang.invalidate(new ViewsKey(language, portalId));
    }

    @Override
    public List<AuthButtonView> getAllWithLabels(PortalLanguage language, @Nullable Integer portalId) {
        return viewsByLang.get(new ViewsKey(language, portalId), k -> Collections.unmodifiableList(
                backend.getAllWithLabels(k.language, k.portalId)));
    }

    @Override
    public void invalidateCache() {
        // Clears all five caches, so the next read of any key goes to the backend.
        allDefaults.invalidateAll();
        defaults.invalidateAll();
        labelSingles.invalidateAll();
        labelsByLang.invalidateAll();
        viewsByLang.invalidateAll();
    }

    /**
     * Key for whole default lists; Objects.equals makes a null portalId a key of its own.
     */
    private static final class DefaultsKey {
        @Nullable private final Integer portalId;

        DefaultsKey(@Nullable Integer portalId) {
            this.portalId = portalId;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            DefaultsKey other = (DefaultsKey) obj;
            return Objects.equals(portalId, other.portalId);
        }

        @Override
        public int hashCode() {
            // Null hashes to 0, the same as portal 0; equals still separates them, so they only
            // share a hash bucket.
            return portalId == null ? 0 : portalId.hashCode();
        }
    }

    private static final class DefaultKey {
        private final AuthButtonType buttonType;
        @Nullable private final Integer portalId;

        DefaultKey(AuthButtonType buttonType, @Nullable Integer portalId) {
            this.buttonType = buttonType;
            this.portalId = portalId;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            DefaultKey other = (DefaultKey) obj;
            // buttonType is compared with ==, so keys match only when both hold the same instance.
            return buttonType == other.buttonType
                    && Objects.equals(portalId, other.portalId);
        }

        @Override
        public int hashCode() {
            // Combines with the multiplier 31: if buttonType hashed to 2 and portalId were 5, the
            // result would be 31*2+5 = 67.
            return 31 * buttonType.hashCode() + (portalId == null ? 0 : portalId.hashCode());
        }
    }

    private static final class LabelKey {
        private final AuthButtonType buttonType;
        private final PortalLanguage language;
        @Nullable private final Integer portalId;

        LabelKey(AuthButtonType buttonType, PortalLanguage language, @Nullable Integer portalId) {
            this.buttonType = buttonType;
            this.language = language;
            this.portalId = portalId;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            LabelKey other = (LabelKey) obj;
            return buttonType == other.buttonType
                    && language == other.language
                    && Objects.equals(portalId, other.portalId);
        }

        @Override
        public int hashCode() {
            // Folds three fields: hash = (31*t + l)*31 + p; with t=1, l=2, p=3 that gives
            // (31+2)*31+3 = 1026.
            int result = buttonType.hashCode();
            result = 31 * result + language.hashCode();
            result = 31 * result + (portalId == null ? 0 : portalId.hashCode());
            return result;
        }
    }

    private static final class LabelsKey {
        private final PortalLanguage language;
        @Nullable private final Integer portalId;

        LabelsKey(PortalLanguage language, @Nullable Integer portalId) {
            this.language = language;
            this.portalId = portalId;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            LabelsKey other = (LabelsKey) obj;
            return language == other.language && Objects.equals(portalId, other.portalId);
        }

        @Override
        public int hashCode() {
            return 31 * language.hashCode() + (portalId == null ? 0 : portalId.hashCode());
        }
    }

    /**
     * Keys per-language view lists; setLabel and removeLabel drop exactly one of these, the other
     * writes drop all.
     */
    private static final class ViewsKey {
        private final PortalLanguage language;
        @Nullable private final Integer portalId;

        ViewsKey(PortalLanguage language, @Nullable Integer portalId) {
            this.language = language;
            this.portalId = portalId;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            ViewsKey other = (ViewsKey) obj;
            return language == other.language && Objects.equals(portalId, other.portalId);
        }

        @Override
        public int hashCode() {
            return 31 * language.hashCode() + (portalId == null ? 0 : portalId.hashCode());
        }
    }

}
