package org.cyberix.softwlc.notification.template;

/**
 * Stand-in for the maker's notification gateway (NGW) client library (module stubs): a variable of
 * an SMS template, written {name} in its text, with the value it takes when none is given.
 */
public class VariableItem {

    private final String name;
    private final String defaultValue;

    public VariableItem(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
