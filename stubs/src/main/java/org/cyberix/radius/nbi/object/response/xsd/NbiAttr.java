package org.cyberix.radius.nbi.object.response.xsd;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): a RADIUS attribute (name and
 * value).
 */
public class NbiAttr {

    private String name;
    private String value;

    public NbiAttr() {
    }

    public NbiAttr(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
