package org.cyberix.portal.commons;

/**
 * Компонент, перечитывающий свои настройки из базы после их изменения.
 */
public interface Reconfigurable {

    void reconfigure();
}
