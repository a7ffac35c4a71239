package org.cyberix.portal.core;

import java.time.Instant;

import lombok.Value;

/**
 * Привязка пользователя к карусели промо-баннеров: the index of the banner the user with this MAC
 * sees next.
 */
@Value
public class PromoBannerBinding {
    String mac;
    int carouselId;
    byte nextIndex;
    Instant updated;
}
