package org.cyberix.radius.nbi.object.response.pcrf.userlists.xsd;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): a hotspot access list (MAC
 * addresses or phone prefixes) of type BLACK or WHITE in a domain.
 */
public class NbiHotspotAccessList {

    private final String name;
    private final String listType;
    private final String domain;
    private final NbiStringArray idList;

    public NbiHotspotAccessList(String name, String listType, String domain, NbiStringArray idList) {
        this.name = name;
        this.listType = listType;
        this.domain = domain;
        this.idList = idList;
    }

    public String getName() {
        return name;
    }

    public String getListType() {
        return listType;
    }

    public String getDomain() {
        return domain;
    }

    public NbiStringArray getIdList() {
        return idList;
    }
}
