/*
 * Gives jradius the vendor's name and its attribute classes, in two maps: one keyed by the
 * sub-attribute number, one keyed by the attribute name. CyberixVendorDictionary registers this
 * class under the vendor id.
 */
package net.jradius.dictionary.vsa_cyberix;

import java.util.Map;

import net.jradius.packet.attribute.VSADictionary;

/**
 * Stand-in for the maker's vendor RADIUS dictionary (module stubs), in the form of the vendor
 * dictionaries of jradius-dictionary: the Cyberix attributes by type and by name.
 */
public class VSADictionaryImpl implements VSADictionary {

    public String getVendorName() {
        return "Cyberix";
    }

    /**
     * Each key is the class's VSA_TYPE cast to long, because the map is keyed by Long. If two
     * classes share a number, only the later put stays.
     */
    public void loadAttributes(Map<Long, Class<?>> map) {
        map.put((long) Attr_CyberixDomain.VSA_TYPE, Attr_CyberixDomain.class);
        map.put((long) Attr_CyberixAuthRole.VSA_TYPE, Attr_CyberixAuthRole.class);
        map.put((long) Attr_CyberixSoftWLCAdministrator.VSA_TYPE, Attr_CyberixSoftWLCAdministrator.class);
        map.put((long) Attr_CyberixPortalConstructorPrivilege.VSA_TYPE, Attr_CyberixPortalConstructorPrivilege.class);
        map.put((long) Attr_CyberixPortalConstructorReadOnly.VSA_TYPE, Attr_CyberixPortalConstructorReadOnly.class);
        map.put((long) Attr_CyberixPortalConstructorReadWrite.VSA_TYPE, Attr_CyberixPortalConstructorReadWrite.class);
        map.put((long) Attr_CyberixPortalConstructorSuperuser.VSA_TYPE, Attr_CyberixPortalConstructorSuperuser.class);
        map.put((long) Attr_CyberixPCManagement.VSA_TYPE, Attr_CyberixPCManagement.class);
        map.put((long) Attr_CyberixPCSystemSettings.VSA_TYPE, Attr_CyberixPCSystemSettings.class);
        map.put((long) Attr_CyberixPCGallery.VSA_TYPE, Attr_CyberixPCGallery.class);
        map.put((long) Attr_CyberixPCPortalSettings.VSA_TYPE, Attr_CyberixPCPortalSettings.class);
        map.put((long) Attr_CyberixPCPortalAntispam.VSA_TYPE, Attr_CyberixPCPortalAntispam.class);
        map.put((long) Attr_CyberixPCPortalLang.VSA_TYPE, Attr_CyberixPCPortalLang.class);
        map.put((long) Attr_CyberixPCPortalAdvertising.VSA_TYPE, Attr_CyberixPCPortalAdvertising.class);
        map.put((long) Attr_CyberixPCPortalPayments.VSA_TYPE, Attr_CyberixPCPortalPayments.class);
        map.put((long) Attr_CyberixPCPortalTariffs.VSA_TYPE, Attr_CyberixPCPortalTariffs.class);
        map.put((long) Attr_CyberixPCPortalAppearance.VSA_TYPE, Attr_CyberixPCPortalAppearance.class);
        map.put((long) Attr_CyberixPCPortalScheduler.VSA_TYPE, Attr_CyberixPCPortalScheduler.class);
        map.put((long) Attr_CyberixPCPortalPolls.VSA_TYPE, Attr_CyberixPCPortalPolls.class);
        map.put((long) Attr_CyberixTabSettingsHotspotAccessLists.VSA_TYPE, Attr_CyberixTabSettingsHotspotAccessLists.class);
    }

    public void loadAttributesNames(Map<String, Class<?>> map) {
        map.put(Attr_CyberixDomain.NAME, Attr_CyberixDomain.class);
        map.put(Attr_CyberixAuthRole.NAME, Attr_CyberixAuthRole.class);
        map.put(Attr_CyberixSoftWLCAdministrator.NAME, Attr_CyberixSoftWLCAdministrator.class);
        map.put(Attr_CyberixPortalConstructorPrivilege.NAME, Attr_CyberixPortalConstructorPrivilege.class);
        map.put(Attr_CyberixPortalConstructorReadOnly.NAME, Attr_CyberixPortalConstructorReadOnly.class);
        map.put(Attr_CyberixPortalConstructorReadWrite.NAME, Attr_CyberixPortalConstructorReadWrite.class);
        map.put(Attr_CyberixPortalConstructorSuperuser.NAME, Attr_CyberixPortalConstructorSuperuser.class);
        map.put(Attr_CyberixPCManagement.NAME, Attr_CyberixPCManagement.class);
        map.put(Attr_CyberixPCSystemSettings.NAME, Attr_CyberixPCSystemSettings.class);
        map.put(Attr_CyberixPCGallery.NAME, Attr_CyberixPCGallery.class);
        map.put(Attr_CyberixPCPortalSettings.NAME, Attr_CyberixPCPortalSettings.class);
        map.put(Attr_CyberixPCPortalAntispam.NAME, Attr_CyberixPCPortalAntispam.class);
        map.put(Attr_CyberixPCPortalLang.NAME, Attr_CyberixPCPortalLang.class);
        map.put(Attr_CyberixPCPortalAdvertising.NAME, Attr_CyberixPCPortalAdvertising.class);
        map.put(Attr_CyberixPCPortalPayments.NAME, Attr_CyberixPCPortalPayments.class);
        map.put(Attr_CyberixPCPortalTariffs.NAME, Attr_CyberixPCPortalTariffs.class);
        map.put(Attr_CyberixPCPortalAppearance.NAME, Attr_CyberixPCPortalAppearance.class);
        map.put(Attr_CyberixPCPortalScheduler.NAME, Attr_CyberixPCPortalScheduler.class);
        map.put(Attr_CyberixPCPortalPolls.NAME, Attr_CyberixPCPortalPolls.class);
        map.put(Attr_CyberixTabSettingsHotspotAccessLists.NAME, Attr_CyberixTabSettingsHotspotAccessLists.class);
    }
}
