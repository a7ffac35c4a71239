package org.cyberix.portal.core.property.modules;

import org.cyberix.portal.core.property.Codecs;
import org.cyberix.portal.core.property.ModuleDefinition;
import org.cyberix.portal.core.property.Property;
import org.json.JSONObject;

/**
 * Метаданные списков доступа портала: JSON objects of the MAC and the phone (DEF) access list settings.
 */
public final class AccessListProperties implements ModuleDefinition {

    /** Параметры списка доступа по MAC-адресам.*/
    public static final Property<JSONObject> MAC_LIST_PARAMS = new Property<>("mac.list", Codecs.JSON_OBJECT, null);

    /** Параметры списка доступа по телефонным номерам (DEF-кодам).*/
    public static final Property<JSONObject> DEF_LIST_PARAMS = new Property<>("def.list", Codecs.JSON_OBJECT, null);

    private AccessListProperties() {
        throw new UnsupportedOperationException();
    }
}
