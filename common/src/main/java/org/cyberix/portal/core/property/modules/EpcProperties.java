package org.cyberix.portal.core.property.modules;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.cyberix.portal.core.property.Codecs;
import org.cyberix.portal.core.property.ModuleDefinition;
import org.cyberix.portal.core.property.Property;

/**
 * Метаданные для модуля "cyberix portal controller".
 */
public final class EpcProperties implements ModuleDefinition {

    /** Время жизни сессии.*/
    public static final Property<Duration> SESSION_TIMEOUT = new Property<>("session.timeout", Codecs.TIME_MINUTES,
            Duration.ofMinutes(60L));

    /** Заголовок страницы.*/
    public static final Property<String> TITLE = new Property<>("title", Codecs.STRING,
            "Cyberix WiFi Portal Administrator console");

    /** Идентификатор картинки для отображения как favicon сайта.*/
    public static final Property<Integer> FAVICON_ID = new Property<>("favicon.id", Codecs.INTEGER, null);

    /** Хост портала.*/
    public static final Property<String> PORTAL_HOST = new Property<>("portal.host", Codecs.STRING, "localhost");

    /** Порт портала с которым необходимо связаться.*/
    public static final Property<Integer> PORTAL_PORT = new Property<>("portal.port", Codecs.INTEGER, 9000);

    /** Токен для связи с порталом.*/
    public static final Property<String> SERVICE_TOKEN = new Property<>("service.token", Codecs.STRING, null);

    /** Максимальный размер загружаемых ресурсов.*/
    public static final Property<Integer> RESOURCE_MAX_SIZE
            = new Property<>("resource.size.max", Codecs.INTEGER, 10);

    /** Максимальное допустимое разрещение изображения.*/
    public static final Property<Integer> IMAGE_MAX_RESOLUTION = new Property<>("image.resolution.max", Codecs.INTEGER,
            Collections.max(Arrays.asList(480, 720, 1080, 1440)));

    /** Максимально допустимыя продолжительность видео.*/
    public static final Property<Integer> VIDEO_MAX_DURATION
            = new Property<>("video.duration.max", Codecs.INTEGER, 150);

    /** Максиимальное размер видео.*/
    public static final Property<Integer> VIDEO_MAX_SIZE = new Property<>("video.size.max",  Codecs.INTEGER, 50);

    /** Разрешено ли редактировать пользовательское соглашение.*/
    public static final Property<Boolean> CHANGE_USER_AGREEMENT_ALLOWED
            = new Property<>("change.user.agreement.allowed",  Codecs.BOOLEAN, false);

    /** Показывать ли кнопки авторизации по телефону отдельно.*/
    public static final Property<Boolean> PHONE_BUTTONS_SEPARATE
            = new Property<>("auth.method.phone.buttons.separate", Codecs.BOOLEAN, false);


    /** Таймаут соединения.*/
    public static final Property<Integer> CONNECTION_TIMEOUT = new Property<>("connection.timeout", Codecs.INTEGER,
            30_000);

    /** Максимальное количество соединений.*/
    public static final Property<Integer> MAX_CONNECTIONS = new Property<>("connections.max", Codecs.INTEGER, 20);

    /**
     * Holds constants only, and throwing here stops instantiation even through reflection.
     * IMAGE_MAX_RESOLUTION defaults to the largest of 480, 720, 1080 and 1440, which is 1440.
     * SESSION_TIMEOUT uses TIME_MINUTES, so 60 minutes is stored as 60. The portal is reached at
     * localhost:9000 by default. SERVICE_TOKEN and FAVICON_ID default to null. The connection
     * timeout is 30_000 here, against 10_000 for Alfa ID, with at most 20 connections.
     */
    private EpcProperties() {
        throw new UnsupportedOperationException();
    }
}
