/*
 * Immutable API view of one authorization button that combines its type, display label, position,
 * first/last pinning flags and enabled state. The constructor sets all six fields once; the
 * getters and toString only read them and never change anything.
 */
package org.cyberix.portal.core;

/**
 * Модель отображения отдельной кнопки авторизации для API.
 */
public class AuthButtonView {

    private final AuthButtonType buttonType;

    private final String label;

    private final int position;

    private final boolean alwaysFirst;

    private final boolean alwaysLast;

    private final boolean enabled;

    /**
     * Arguments are stored as given without validation, including a null type or label and any
     * combination of the two pinning flags.
     */
    public AuthButtonView(AuthButtonType buttonType, String label, int position, boolean alwaysFirst, boolean alwaysLast,
            boolean enabled) {
        this.buttonType = buttonType;
        this.label = label;
        this.position = position;
        this.alwaysFirst = alwaysFirst;
        this.alwaysLast = alwaysLast;
        this.enabled = enabled;
    }

    public AuthButtonType getButtonType() {
        return buttonType;
    }

    public String getLabel() {
        return label;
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

    public boolean isEnabled() {
        return enabled;
    }


    /**
     * Prints buttonType through AuthButtonType.toString, which returns the constant name, and
     * quotes the label, e.g. AuthButtonView{buttonType=PHONE, label='Phone', position=1,
     * alwaysFirst=true, alwaysLast=false, enabled=true}.
     */
    @Override
    public String toString() {
        return "AuthButtonView{" +
                "buttonType=" + buttonType +
                ", label='" + label + '\'' +
                ", position=" + position +
                ", alwaysFirst=" + alwaysFirst +
                ", alwaysLast=" + alwaysLast +
                ", enabled=" + enabled +
                '}';
    }
}
