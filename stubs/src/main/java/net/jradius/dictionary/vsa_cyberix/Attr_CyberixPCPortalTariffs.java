package net.jradius.dictionary.vsa_cyberix;

import java.io.Serializable;

import net.jradius.packet.attribute.VSAttribute;
import net.jradius.packet.attribute.value.IntegerValue;

/**
 * Stand-in for the maker's vendor RADIUS dictionary (module stubs), in the form of the vendor
 * attributes of jradius-dictionary: a right in the portal constructor (integer value: 1 read,
 * 2 read and write; any non-zero value for the old read-only, read-write and superuser rights).
 * Cyberix-Portal-Constructor-Privilege carries them as sub-attributes.
 */
public final class Attr_CyberixPCPortalTariffs extends VSAttribute {
    public static final String NAME = "Cyberix-PC-Portal-Tariffs";
    public static final int VENDOR_ID = 29001;
    public static final int VSA_TYPE = 16;
    public static final long TYPE = 1900609552L;
    public static final long serialVersionUID = 1900609552L;

    public void setup() {
        attributeName = NAME;
        attributeType = 26;
        vendorId = VENDOR_ID;
        vsaAttributeType = VSA_TYPE;
        attributeValue = new IntegerValue();
    }

    public Attr_CyberixPCPortalTariffs() {
        setup();
    }

    public Attr_CyberixPCPortalTariffs(Serializable o) {
        setup(o);
    }
}
