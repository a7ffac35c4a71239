package org.cyberix.portal.core.property.modules;

import org.cyberix.portal.core.property.Codecs;
import org.cyberix.portal.core.property.ModuleDefinition;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.property.values.AdvertisingPlatform;
import org.json.JSONObject;

/**
 * Метаданные рекламы портала.
 */
public final class AdvertProperties implements ModuleDefinition {

    /** Включен ли показ рекламы.*/
    public static final Property<Boolean> ENABLED = new Property<>("enabled", Codecs.BOOLEAN, false);

    /** Рекламная платформа.*/
    public static final Property<AdvertisingPlatform> PLATFORM = new Property<>("platform",
            Codecs.ofEnum(AdvertisingPlatform.class), null);

    /** Параметры рекламной платформы, by parameter name.*/
    public static final Property<JSONObject> PLATFORM_PARAMS = new Property<>("platform.params", Codecs.JSON_OBJECT, null);

    /** Тариф BRAS на время показа рекламы.*/
    public static final Property<String> BRAS_TARIFF = new Property<>("bras.tariff", Codecs.STRING, null);

    /** Включено ли информирование платформы Volga.*/
    public static final Property<Boolean> VOLGA_ENABLED = new Property<>("volga.enabled", Codecs.BOOLEAN, false);

    /** Идентификатор места размещения для Volga.*/
    public static final Property<String> VOLGA_LOCATION = new Property<>("volga.location", Codecs.STRING, null);

    private AdvertProperties() {
        throw new UnsupportedOperationException();
    }
}
