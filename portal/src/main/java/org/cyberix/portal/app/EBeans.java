package org.cyberix.portal.app;

/**
 * Константы для наименований бинов, используемых как параметры..
 *
 */
public final class EBeans {

    /**
     * Backing bean для настройки планировщика задач.
     */
    public static final String SCHEDULER_CONFIG = "schedulerConfig";

    /**
     * Holds constants only; the constructor throws, so even reflection cannot create an instance.
     */
    private EBeans() {
        throw new UnsupportedOperationException();
    }

}
