package net.jradius.dictionary.vsa_cyberix;

import java.util.Map;

import net.jradius.packet.attribute.AttributeDictionary;
import net.jradius.packet.attribute.AttributeFactory;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for the maker's vendor RADIUS dictionary (module stubs). The jradius-dictionary from
 * Maven Central does not list the Cyberix vendor, so this adds it to the attributes jradius knows
 * (by type and by name, e.g. for AttributeFactory.newAttribute("Cyberix-PC-Gallery")) when a
 * program's Spring context starts; loading another dictionary later keeps it.
 */
@Configuration(proxyBeanMethods = false)
public class CyberixVendorDictionary implements AttributeDictionary, InitializingBean {

    @Override
    public void afterPropertiesSet() {
        AttributeFactory.loadAttributeDictionary(this);
    }

    @Override
    public void loadVendorCodes(Map<Long, Class<?>> map) {
        map.put((long) Attr_CyberixDomain.VENDOR_ID, VSADictionaryImpl.class);
    }

    @Override
    public void loadAttributes(Map<Long, Class<?>> map) {
        // The Cyberix attributes are all vendor-specific; jradius reads them from VSADictionaryImpl.
    }

    @Override
    public void loadAttributesNames(Map<String, Class<?>> map) {
        // As above.
    }
}
