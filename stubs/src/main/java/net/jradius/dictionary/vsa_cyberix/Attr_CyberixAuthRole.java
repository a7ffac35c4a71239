package net.jradius.dictionary.vsa_cyberix;

import java.io.Serializable;

import net.jradius.packet.attribute.VSAttribute;
import net.jradius.packet.attribute.value.StringValue;

/**
 * Stand-in for the maker's vendor RADIUS dictionary (module stubs), in the form of the vendor
 * attributes of jradius-dictionary: the role of an admin user.
 */
public final class Attr_CyberixAuthRole extends VSAttribute {
    public static final String NAME = "Cyberix-Auth-Role";
    public static final int VENDOR_ID = 29001;
    public static final int VSA_TYPE = 2;
    public static final long TYPE = 1900609538L;
    public static final long serialVersionUID = 1900609538L;

    public void setup() {
        attributeName = NAME;
        attributeType = 26;
        vendorId = VENDOR_ID;
        vsaAttributeType = VSA_TYPE;
        attributeValue = new StringValue();
    }

    public Attr_CyberixAuthRole() {
        setup();
    }

    public Attr_CyberixAuthRole(Serializable o) {
        setup(o);
    }
}
