package net.jradius.dictionary.vsa_cyberix;

import java.io.Serializable;

import net.jradius.packet.attribute.VSAttribute;
import net.jradius.packet.attribute.value.IntegerValue;

/**
 * Stand-in for the maker's vendor RADIUS dictionary (module stubs), in the form of the vendor
 * attributes of jradius-dictionary: full rights of an administrator (non-zero value).
 */
public final class Attr_CyberixSoftWLCAdministrator extends VSAttribute {
    public static final String NAME = "Cyberix-SoftWLC-Administrator";
    public static final int VENDOR_ID = 29001;
    public static final int VSA_TYPE = 4;
    public static final long TYPE = 1900609540L;
    public static final long serialVersionUID = 1900609540L;

    public void setup() {
        attributeName = NAME;
        attributeType = 26;
        vendorId = VENDOR_ID;
        vsaAttributeType = VSA_TYPE;
        attributeValue = new IntegerValue();
    }

    public Attr_CyberixSoftWLCAdministrator() {
        setup();
    }

    public Attr_CyberixSoftWLCAdministrator(Serializable o) {
        setup(o);
    }
}
