package net.jradius.dictionary.vsa_cyberix;

import java.io.Serializable;

import net.jradius.packet.attribute.VSAWithSubAttributes;
import net.jradius.packet.attribute.value.TLVValue;

/**
 * Stand-in for the maker's vendor RADIUS dictionary (module stubs), in the form of the vendor
 * attributes of jradius-dictionary: the rights of an admin user in the portal constructor, held as
 * sub-attributes (integer values: 1 read, 2 read and write).
 */
public final class Attr_CyberixPortalConstructorPrivilege extends VSAWithSubAttributes {
    public static final String NAME = "Cyberix-Portal-Constructor-Privilege";
    public static final int VENDOR_ID = 29001;
    public static final int VSA_TYPE = 3;
    public static final long TYPE = 1900609539L;
    public static final long serialVersionUID = 1900609539L;

    public void setup() {
        attributeName = NAME;
        attributeType = 26;
        vendorId = VENDOR_ID;
        vsaAttributeType = VSA_TYPE;
        attributeValue = new TLVValue(VENDOR_ID, VSA_TYPE, getSubAttributes());
    }

    public Attr_CyberixPortalConstructorPrivilege() {
        setup();
    }

    public Attr_CyberixPortalConstructorPrivilege(Serializable o) {
        setup(o);
    }
}
