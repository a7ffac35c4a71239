package org.cyberix.portal.core;

/**
 * Модель значения настроек по умолчанию для кнопки авторизации.
 */
public class AuthButtonDefault {

    /** Тип кнопки авторизации.*/
    private final AuthButtonType buttonType;

    /** Позиция кнопки авторизации.*/
    private final int position;

    /** Всегда отображать кнопку первой.*/
    private final boolean alwaysFirst;

    /** Всегда отображать кнопку последней.*/
    private final boolean alwaysLast;


    /**
     * Immutable: all fields are final and set only here. Arguments are stored as given, with no
     * check tying position to the first and last flags.
     */
    public AuthButtonDefault(AuthButtonType buttonType, int position, boolean alwaysFirst, boolean alwaysLast) {
        this.buttonType = buttonType;
        this.position = position;
        this.alwaysFirst = alwaysFirst;
        this.alwaysLast = alwaysLast;
    }

    public AuthButtonType getButtonType() {
        return buttonType;
    }

    public int getPosition() {
        return position;
    }

    public boolean isAlwaysFirst() {
        return alwaysFirst;
    }

    public boolean isAlwaysLast() {
        return alwaysLast;
    }
}
