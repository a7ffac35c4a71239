package net.jradius.dictionary.vsa_cyberix;

import java.io.Serializable;

import net.jradius.packet.attribute.VSAttribute;
import net.jradius.packet.attribute.value.StringValue;

/**
 * Stand-in for the maker's vendor RADIUS dictionary (module stubs), in the form of the vendor
 * attributes of jradius-dictionary: the domain an admin user may manage.
 */
public final class Attr_CyberixDomain extends VSAttribute {
    public static final String NAME = "Cyberix-Domain";
    public static final int VENDOR_ID = 29001;
    public static final int VSA_TYPE = 1;
    public static final long TYPE = 1900609537L;
    public static final long serialVersionUID = 1900609537L;

    public void setup() {
        attributeName = NAME;
        attributeType = 26;
        vendorId = VENDOR_ID;
        vsaAttributeType = VSA_TYPE;
        attributeValue = new StringValue();
    }

    public Attr_CyberixDomain() {
        setup();
    }

    public Attr_CyberixDomain(Serializable o) {
        setup(o);
    }
}
