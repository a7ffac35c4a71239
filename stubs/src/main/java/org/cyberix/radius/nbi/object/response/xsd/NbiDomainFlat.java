package org.cyberix.radius.nbi.object.response.xsd;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): a node of the domain tree (its
 * own name, without the parents).
 */
public class NbiDomainFlat {

    private final Integer id;
    private final String name;
    private final String type;
    private final boolean children;

    public NbiDomainFlat(Integer id, String name, String type, boolean children) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.children = children;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /** Whether the node has child domains. */
    public boolean isChildren() {
        return children;
    }
}
