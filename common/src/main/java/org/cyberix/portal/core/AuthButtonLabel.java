/*
 * Immutable value holding the label text of one authorization button type in one portal language;
 * the constructor sets all three fields once and the getters only read them back.
 */
package org.cyberix.portal.core;

/**
 * Модель значения настроек надписи кнопки авторизации.
 */
public class AuthButtonLabel {

    /** Тип кнопки авторизации.*/
    private final AuthButtonType buttonType;

    /** Язык.*/
    private final PortalLanguage language;

    /** Надпись кнопки авторизации.*/
    private final String label;


    /**
     * Arguments are stored as given without any validation, so a null type, language or label
     * reaches the getters unchanged.
     */
    public AuthButtonLabel(AuthButtonType buttonType, PortalLanguage language, String label) {
        this.buttonType = buttonType;
        this.language = language;
        this.label = label;
    }

    public AuthButtonType getButtonType() {
        return buttonType;
    }

    public PortalLanguage getLanguage() {
        return language;
    }

    public String getLabel() {
        return label;
    }
}
