package org.cyberix.portal.core.property.modules;

import org.cyberix.portal.core.property.Codecs;
import org.cyberix.portal.core.property.ModuleDefinition;
import org.cyberix.portal.core.property.Property;

/**
 * Метаданные подключения к сервису опросов Polly (module removed in 1.19).
 */
public final class PollyProperties implements ModuleDefinition {

    /** Включена ли интеграция.*/
    public static final Property<Boolean> ENABLED = new Property<>("enabled", Codecs.BOOLEAN, false);

    /** Адрес веб-интерфейса опросов.*/
    public static final Property<String> HTTP_URL = new Property<>("http.url", Codecs.STRING, "http://localhost");

    /** Хост gRPC.*/
    public static final Property<String> GRPC_HOST = new Property<>("grpc.host", Codecs.STRING, "localhost");

    /** Порт gRPC.*/
    public static final Property<Integer> GRPC_PORT = new Property<>("grpc.port", Codecs.INTEGER, 50052);

    /** Проксировать ли веб-интерфейс через конструктор.*/
    public static final Property<Boolean> PROXY_PASS = new Property<>("proxy.pass", Codecs.BOOLEAN, false);

    /** Секрет подписи токенов.*/
    public static final Property<String> SECRET = new Property<>("secret", Codecs.STRING, "");

    /** Тариф BRAS на время опроса.*/
    public static final Property<String> BRAS_TARIFF = new Property<>("bras.tariff", Codecs.STRING, null);

    private PollyProperties() {
        throw new UnsupportedOperationException();
    }
}
