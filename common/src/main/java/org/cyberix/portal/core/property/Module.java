/*
 * Ties each module constant to a stored name, a global flag and a class whose public static
 * Property fields define the module's settings. The constructor reads those fields by reflection
 * and indexes them by property name. Lookups by name throw for unknown names instead of returning
 * null, and checkBelongs requires the exact registered instance. BY_STORED_NAME supports resolving
 * a module from its stored name.
 */
package org.cyberix.portal.core.property;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.cyberix.portal.core.property.modules.AccessListProperties;
import org.cyberix.portal.core.property.modules.AdvertProperties;
import org.cyberix.portal.core.property.modules.AlertProperties;
import org.cyberix.portal.core.property.modules.AlfaIdProperties;
import org.cyberix.portal.core.property.modules.BrasProperties;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.property.modules.EpcProperties;
import org.cyberix.portal.core.property.modules.EsiaProperties;
import org.cyberix.portal.core.property.modules.LangProperties;
import org.cyberix.portal.core.property.modules.MercuryProperties;
import org.cyberix.portal.core.property.modules.MobileIDProperties;
import org.cyberix.portal.core.property.modules.NbiProperties;
import org.cyberix.portal.core.property.modules.NgwProperties;
import org.cyberix.portal.core.property.modules.PaymentGatewayProperties;
import org.cyberix.portal.core.property.modules.PaymentProperties;
import org.cyberix.portal.core.property.modules.PcrfProperties;
import org.cyberix.portal.core.property.modules.PollyProperties;
import org.cyberix.portal.core.property.modules.RostelecomPaymentProperties;
import org.cyberix.portal.core.property.modules.SatsProperties;
import org.cyberix.portal.core.property.modules.SberIdProperties;
import org.cyberix.portal.core.property.modules.SberbankPaymentProperties;
import org.cyberix.portal.core.property.modules.SmartProperties;
import org.cyberix.portal.core.property.modules.SparProperties;
import org.cyberix.portal.core.property.modules.TedProperties;
import org.cyberix.portal.core.property.modules.VolgaProperties;
import org.cyberix.portal.core.property.modules.WifiCabProperties;
import org.cyberix.portal.core.util.EnumUtils;
import org.jetbrains.annotations.NotNull;

public enum Module {
    CONSTRUCTOR("epadmin", true, EpcProperties.class),
    ALERT("alert", true, AlertProperties.class),
    NBI("nbi", true, NbiProperties.class),
    NGW("notification", true, NgwProperties.class),
    BRAS("bras", true, BrasProperties.class),
    PCRF("pcrf", true, PcrfProperties.class),
    WIFI_CAB("wifiCab", true, WifiCabProperties.class),
    ESIA("esia", true, EsiaProperties.class),
    SATS("sats", true, SatsProperties.class),
    VOLGA("volga", true, VolgaProperties.class),
    MERCURY("mercury", true, MercuryProperties.class),
    TED("ted", true, TedProperties.class),
    @Deprecated
    POLLY("polly", true, PollyProperties.class),
    @Deprecated
    PAYMENT("payment", true, PaymentProperties.class),
    SBERBANK_PAYMENT("sberbankPayment", true, SberbankPaymentProperties.class),
    ROSTELECOM_PAYMENT("rostelecomPayment", true, RostelecomPaymentProperties.class),
    SPAR("spar", true, SparProperties.class),
    SMART("smart", true, SmartProperties.class),
    MOBILE_ID("mobileId", true, MobileIDProperties.class),

    VP_CONFIG("config-module", false, ConfigProperties.class),
    ADVERT( "advert", false, AdvertProperties.class),
    ACCESS_LIST("accessList", false, AccessListProperties.class),
    LANGUAGES("languages", false, LangProperties.class),
    PAYMENT_GATEWAY("paymentGateway", false, PaymentGatewayProperties.class),
    ALFA_ID("alfaId", true, AlfaIdProperties.class),
    SBER_ID("sberId", true, SberIdProperties.class);

    /**
     * Enum static fields are initialized after all constants are constructed, so values() is
     * complete here.
     */
    public static final Map<String, Module> BY_STORED_NAME = EnumUtils.collectToMap(values(), Module::getStoredName);

    private final String name;
    private final boolean isGlobal;
    private final Map<String, Property<?>> propertiesByName;

    /**
     * Runs during enum class initialization, so an exception thrown here makes Module fail to
     * initialize, which surfaces as ExceptionInInitializerError on first use.
     */
    Module(final String name, final boolean isGlobal, final Class<? extends ModuleDefinition> propsClass) {
        this.name = name;
        this.isGlobal = isGlobal;

        final var propertyMap = new LinkedHashMap<String, Property<?>>();
        final var properties = collectProperties(propsClass);
        properties.forEach(it -> propertyMap.put(it.getName(), it));
        // put overwrites an earlier entry with the same key, so a smaller map means two fields
        // share a name. For example, two fields both named "login.enabled" give a list of size 2
        // and a map of size 1, which throws.
        if (propertyMap.size() != properties.size()) {
            throw new IllegalArgumentException("Duplicate property name detected");
        }
        // The wrapper stops callers of getPropertyDefinitions from changing the registered set.
        // Iteration follows the order in which getFields returned the fields.
        this.propertiesByName = Collections.unmodifiableMap(propertyMap);
    }

    public String getStoredName() {
        return name;
    }

    public boolean isGlobal() {
        return isGlobal;
    }

    @NotNull
    public Property<?> getPropertyDefinition(String name) {
        final Property<?> property = propertiesByName.get(name);
        if (property == null) {
            // Inside the message, name is the parameter (the property name), while name() is the
            // enum constant name such as VP_CONFIG, not the stored name.
            throw new IllegalArgumentException("Property " + name + " is not registered in module " + name());
        }
        return property;
    }

    public Collection<Property<?>> getPropertyDefinitions() {
        return propertiesByName.values();
    }

    public void checkBelongs(Property<?> property) {
        String name = property.getName();
        Property<?> registeredDefinition = getPropertyDefinition(name);
        // Compares references, so a separately built Property with the same name and codec still
        // fails. Only the object held in the module's static field passes.
        if (registeredDefinition != property) {
            throw new IllegalArgumentException("Property " + name + " must be same as registered");
        }
    }

    public static List<Property<?>> collectProperties(final Class<?> propsClass) {
        // getFields returns public fields only, inherited ones included, so a non-public Property
        // field is never registered.
        final Field[] fields = propsClass.getFields();
        final Property<?>[] properties = Stream.of(fields)
            .filter(field -> Modifier.isStatic(field.getModifiers()))
            .filter(field -> Property.class.isAssignableFrom(field.getType()))
            .map(field -> {
                try {
                    // The field is static, so get takes null as the receiver. A checked exception
                    // cannot leave the lambda, so it is rethrown unchecked.
                    return field.get(null);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            })
            .map(Property.class::cast)
            .toArray(Property[]::new);

        // The list is fixed-size and backed by the array, so add or remove calls on it throw.
        return Arrays.asList(properties);
    }
}
