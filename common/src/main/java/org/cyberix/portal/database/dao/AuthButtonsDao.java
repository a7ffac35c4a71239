/*
 * Declares storage operations for auth buttons: per-type default settings, per-language labels,
 * and a combined labelled view per language. Every method carries a nullable portalId that scopes
 * the read or write.
 */
package org.cyberix.portal.database.dao;

import java.util.List;
import java.util.Map;

import org.cyberix.portal.core.AuthButtonDefault;
import org.cyberix.portal.core.AuthButtonType;
import org.cyberix.portal.core.AuthButtonView;
import org.cyberix.portal.core.PortalLanguage;
import org.jetbrains.annotations.Nullable;

public interface AuthButtonsDao {

    List<AuthButtonDefault> getAll(@Nullable Integer portalId);

    @Nullable
    AuthButtonDefault get(AuthButtonType buttonType, @Nullable Integer portalId);

    void set(AuthButtonDefault buttonDefault, @Nullable Integer portalId);

    void setAll(List<AuthButtonDefault> buttonDefaults, @Nullable Integer portalId);

    /**
     * Returns labels keyed by button type for one language and portal scope; getLabel is the
     * single-key form of the same data.
     */
    Map<AuthButtonType, String> getAllLabels(PortalLanguage language, @Nullable Integer portalId);

    @Nullable
    String getLabel(AuthButtonType buttonType, PortalLanguage language, @Nullable Integer portalId);

    void setLabels(PortalLanguage language, Map<AuthButtonType, String> labels, @Nullable Integer portalId);

    void setLabel(AuthButtonType buttonType, PortalLanguage language, String label, @Nullable Integer portalId);

    void removeDefault(AuthButtonType buttonType, @Nullable Integer portalId);

    void removeLabel(AuthButtonType buttonType, PortalLanguage language, @Nullable Integer portalId);

    List<AuthButtonView> getAllWithLabels(PortalLanguage language, @Nullable Integer portalId);
}
