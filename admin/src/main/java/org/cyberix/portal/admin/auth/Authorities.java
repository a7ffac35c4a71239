/*
 * Maps RADIUS attributes returned for an administrator to Spring Security authorities. A static
 * block builds two lookup tables, one from attribute class to a single plain authority and one
 * from attribute class to a section with read and write forms, and fills ALL from them.
 * getAuthorities first reads the attribute's integer value, then handles the superuser and legacy
 * constructor attributes by type, and otherwise falls back to the tables keyed by the exact
 * attribute class. The NbiAttr overload builds a jradius attribute from a name and a text value
 * and sends it through the same path.
 */
package org.cyberix.portal.admin.auth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import net.jradius.dictionary.vsa_cyberix.Attr_CyberixPCGallery;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixPCManagement;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixPCPortalAdvertising;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixPCPortalAntispam;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixPCPortalAppearance;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixPCPortalLang;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixPCPortalPayments;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixPCPortalPolls;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixPCPortalScheduler;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixPCPortalSettings;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixPCPortalTariffs;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixPCSystemSettings;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixPortalConstructorReadOnly;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixPortalConstructorReadWrite;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixPortalConstructorSuperuser;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixSoftWLCAdministrator;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixTabSettingsHotspotAccessLists;
import net.jradius.exception.UnknownAttributeException;
import net.jradius.packet.attribute.AttributeFactory;
import net.jradius.packet.attribute.RadiusAttribute;
import net.jradius.packet.attribute.value.AttributeValue;
import net.jradius.packet.attribute.value.IntegerValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.radius.nbi.object.response.xsd.NbiAttr;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Class with SpringSecurity authorities strings.
 */
@SuppressWarnings("WeakerAccess")
public final class Authorities {

    // Мастеркод
    public static final GrantedAuthority SUPERUSER =
        new SimpleGrantedAuthority("superuser");

    /**
     * Plain authority: any nonzero value of its attribute grants it, with no read or write split.
     */
    public static final GrantedAuthority MANAGEMENT =
        new SimpleGrantedAuthority("global.management");
    public static final SectionAuthority SYSTEM_SETTINGS =
        new SectionAuthority("global.systemSettings");
    public static final SectionAuthority GALLERY =
        new SectionAuthority("global.gallery");
    public static final SectionAuthority PORTAL_SETTINGS =
        new SectionAuthority("portal.settings");
    public static final SectionAuthority PORTAL_ACCESS_LISTS =
        new SectionAuthority("portal.access.lists");
    public static final SectionAuthority PORTAL_ANTISPAM =
        new SectionAuthority("portal.antispam");
    public static final SectionAuthority PORTAL_LANG =
        new SectionAuthority("portal.lang");
    public static final SectionAuthority PORTAL_ADVERT =
        new SectionAuthority("portal.advertising");
    public static final SectionAuthority PORTAL_PAYMENTS =
        new SectionAuthority("portal.payments");
    public static final SectionAuthority PORTAL_TARIFFS =
        new SectionAuthority("portal.tariffs");
    public static final SectionAuthority PORTAL_APPEARANCE =
        new SectionAuthority("portal.appearance");
    public static final SectionAuthority PORTAL_SCHEDULER =
        new SectionAuthority("portal.scheduler");
    public static final SectionAuthority PORTAL_POLLS =
        new SectionAuthority("portal.polls");

    // Список всех доступных полномочий, описанных выше
    public static final List<GrantedAuthority> ALL = new ArrayList<>();

    // Атрибут RADIUS соответствует либо простому полномочию, либо "секции".
    // Секция даёт парные права: значение 1 - только чтение (:r), значение 2 - чтение и запись (:r и :w)
    private static final Map<Class<? extends RadiusAttribute>, GrantedAuthority> SIMPLE_AUTHORITIES;
    private static final Map<Class<? extends RadiusAttribute>, SectionAuthority> SECTION_AUTHORITIES;

    /**
     * Formatter logger, so messages may use printf-style placeholders.
     */
    private static final Logger logger = LogManager.getFormatterLogger(Authorities.class);

    static {
        // getAuthorities looks entries up by exact runtime class via getClass(), so a subclass of
        // a listed attribute type would not match.
        Map<Class<? extends RadiusAttribute>, GrantedAuthority> simpleMap = new HashMap<>();
        simpleMap.put(Attr_CyberixPCManagement.class, MANAGEMENT);
        SIMPLE_AUTHORITIES = simpleMap;

        Map<Class<? extends RadiusAttribute>, SectionAuthority> sectionMap = new HashMap<>();
        sectionMap.put(Attr_CyberixPCSystemSettings.class, SYSTEM_SETTINGS);
        sectionMap.put(Attr_CyberixPCGallery.class, GALLERY);
        sectionMap.put(Attr_CyberixPCPortalSettings.class, PORTAL_SETTINGS);
        sectionMap.put(Attr_CyberixTabSettingsHotspotAccessLists.class, PORTAL_ACCESS_LISTS);
        sectionMap.put(Attr_CyberixPCPortalAntispam.class, PORTAL_ANTISPAM);
        sectionMap.put(Attr_CyberixPCPortalLang.class, PORTAL_LANG);
        sectionMap.put(Attr_CyberixPCPortalAdvertising.class, PORTAL_ADVERT);
        sectionMap.put(Attr_CyberixPCPortalPayments.class, PORTAL_PAYMENTS);
        sectionMap.put(Attr_CyberixPCPortalTariffs.class, PORTAL_TARIFFS);
        sectionMap.put(Attr_CyberixPCPortalAppearance.class, PORTAL_APPEARANCE);
        sectionMap.put(Attr_CyberixPCPortalScheduler.class, PORTAL_SCHEDULER);
        sectionMap.put(Attr_CyberixPCPortalPolls.class, PORTAL_POLLS);
        SECTION_AUTHORITIES = sectionMap;

        // ALL holds the management authority plus the read and write forms of each of the twelve
        // sections, 25 entries; SUPERUSER is not added. Its order follows HashMap iteration, not
        // the order of the put calls.
        ALL.addAll(SIMPLE_AUTHORITIES.values());
        ALL.addAll(
            SECTION_AUTHORITIES.values().stream()
                .flatMap(auth -> Stream.of(auth.read(), auth.write()))
                .collect(Collectors.toList())
        );
    }

    /**
     * Returns a list of authorities for the current RADIUS attribute.
     *
     * @param attr RADIUS user attribute
     * @return list of authorities
     */
    @Nonnull
    public static List<GrantedAuthority> getAuthorities(RadiusAttribute attr) {
        // A non-integer attribute counts as 0, so it grants nothing, even for the superuser and
        // legacy attribute types checked below.
        int value = getIntegerValue(attr);

        if (value == 0) {
            return Collections.emptyList();
        }

        // Any nonzero value of either attribute gives the full superuser list, so a value of 2 and
        // a value of 7 are treated alike.
        if (attr instanceof Attr_CyberixSoftWLCAdministrator || attr instanceof Attr_CyberixPortalConstructorSuperuser) {
            return getAuthoritiesForSuperUser();
        } else if (attr instanceof Attr_CyberixPortalConstructorReadWrite) {
            // Legacy read-write grants read and write for the five sections in
            // LEGACY_RW_ACCESS_SECTIONS, ten authorities; the read-only branch below grants only
            // their five read forms.
            return LEGACY_RW_ACCESS_SECTIONS
                .stream()
                .flatMap(authority -> Stream.of(authority.read(), authority.write()))
                .collect(Collectors.toList());
        } else if (attr instanceof Attr_CyberixPortalConstructorReadOnly) {
            return LEGACY_RW_ACCESS_SECTIONS
                .stream()
                .map(SectionAuthority::read)
                .collect(Collectors.toList());
        } else {
            // An attribute class appears in at most one of the two maps, so checking plain
            // authorities first only saves a lookup.
            GrantedAuthority simpleAuthority = SIMPLE_AUTHORITIES.get(attr.getClass());

            if (simpleAuthority != null) {
                return Collections.singletonList(simpleAuthority);
            }

            SectionAuthority sectionAuthority = SECTION_AUTHORITIES.get(attr.getClass());

            if (sectionAuthority != null) {
                // Value 1 gives [read] and 2 gives [read, write]; any other value, such as 3 or a
                // negative number, falls through to an empty list.
                switch (value) {
                    case 1:
                        return Collections.singletonList(sectionAuthority.read());
                    case 2:
                        return Arrays.asList(sectionAuthority.read(), sectionAuthority.write());
                    default:
                        break;
                }
            }

            return Collections.emptyList();
        }
    }

    private static int getIntegerValue(RadiusAttribute attr) {
        AttributeValue value = attr.getValue();
        // The value is narrowed with intValue(), so only its low 32 bits take part in the checks
        // above.
        if (value instanceof IntegerValue) {
            return ((IntegerValue) value).getValue().intValue();
        } else {
            return 0;
        }
    }

    /**
     * Return list of granted authorities for superuser
     *
     * @return list of granted authorities for superuser
     */
    public static List<GrantedAuthority> getAuthoritiesForSuperUser() {
        // Collects read and write for each of the twelve sections, the management authority and
        // SUPERUSER, 26 entries, and wraps them so callers cannot modify the list.
        List<GrantedAuthority> authorities = new ArrayList<>();

        for (SectionAuthority sectionAuthority : SECTION_AUTHORITIES.values()) {
            authorities.add(sectionAuthority.read());
            authorities.add(sectionAuthority.write());
        }

        authorities.addAll(SIMPLE_AUTHORITIES.values());
        authorities.add(Authorities.SUPERUSER);

        return Collections.unmodifiableList(authorities);
    }

    @Nonnull
    public static List<GrantedAuthority> getAuthorities(NbiAttr attr) {
        // AttributeFactory looks the attribute up by its dictionary name and setValue parses the
        // text value; only UnknownAttributeException is caught, so an unknown name is logged and
        // yields an empty list.
        try {
            RadiusAttribute attribute = AttributeFactory.newAttribute(attr.getName());
            attribute.setValue(attr.getValue());
            return Authorities.getAuthorities(attribute);
        } catch (UnknownAttributeException e) {
            logger.error("Unable to create Radius Attribute from NbiAttr " + attr.getName());
            return Collections.emptyList();
        }
    }

    /**
     * Declared after the static block, so it is still null while that block runs; it is only read
     * inside getAuthorities, which cannot run before class initialization finishes.
     */
    private static final List<SectionAuthority> LEGACY_RW_ACCESS_SECTIONS = Arrays.asList(
        Authorities.GALLERY,
        Authorities.PORTAL_SETTINGS,
        Authorities.PORTAL_LANG,
        Authorities.PORTAL_ADVERT,
        Authorities.PORTAL_APPEARANCE
    );

    public static final String SYSTEM_USER_FORBIDDEN_ATTR_VALUE = "1";

    /**
     * Throws even when called reflectively, so no instance can exist.
     */
    private Authorities() {
        throw new UnsupportedOperationException();
    }

}
