/*
 * Immutable context for one offered tariff: the link plus the tariff, portal, router session and
 * user it is offered for, so tariff conditions can inspect all of it. Lombok generates the
 * constructor, getters, equals and hashCode.
 */
package org.cyberix.portal.app.storage;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;

import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.TariffLink;
import org.cyberix.portal.object.HotspotUser;
import org.cyberix.portal.object.RadiusTariff;
import org.cyberix.portal.object.RouterSession;
import org.jetbrains.annotations.NotNull;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

@AllArgsConstructor(access = AccessLevel.PUBLIC)
@Data
public class TariffBundle implements Comparable<TariffBundle> {

    @NonNull
    private final TariffLink link;
    @Nullable
    private final RadiusTariff tariff;
    @Nullable
    private final Portal portal;
    @Nullable
    private final RouterSession routerSession;
    @Nullable
    private final HotspotUser user;

    @Override
    public int compareTo(@NotNull TariffBundle o) {
        // Ordering uses only the link, so two bundles with equal links compare as 0 even when
        // @Data equals would call them different.
        return link.compareTo(o.link);
    }
}
