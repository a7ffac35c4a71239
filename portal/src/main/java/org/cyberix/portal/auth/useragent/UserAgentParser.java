/*
 * Turns a raw User-Agent string into a small set of browser, platform, device-type and brand
 * values using a browscap parser that is loaded once, when the component is constructed. parse
 * looks up the string and then rewrites the resulting field map in place, first swapping the exact
 * values listed in REPLACING_VALUES and then collapsing any platform starting with "Win". The
 * adjusted map is copied into an immutable Capabilities object, whose helpers compare against
 * those rewritten spellings.
 */
package org.cyberix.portal.auth.useragent;

import com.blueconic.browscap.BrowsCapField;
import com.blueconic.browscap.ParseException;
import com.blueconic.browscap.UserAgentService;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

import static com.blueconic.browscap.BrowsCapField.BROWSER;
import static com.blueconic.browscap.BrowsCapField.DEVICE_BRAND_NAME;
import static com.blueconic.browscap.BrowsCapField.DEVICE_TYPE;
import static com.blueconic.browscap.BrowsCapField.PLATFORM;

@Component
public class UserAgentParser {

    /**
     * The library's "Unknown" is rewritten to this lowercase form, so comparisons against it must
     * use this constant.
     */
    public static final String UNKNOWN = "unknown";

    private static final List<BrowsCapField> PARSING_FIELDS = Arrays.asList(
            BROWSER,
            PLATFORM,
            DEVICE_TYPE,
            DEVICE_BRAND_NAME
    );

    /**
     * Keys must match a parsed value exactly and case-sensitively, so "macOS" maps to "Intel Mac
     * OS" but "MacOS" stays unchanged.
     */
    private static final ImmutableMap<String, String> REPLACING_VALUES = ImmutableMap.<String, String>builder()
            .put("Unknown", UNKNOWN)
            .put("Default Browser", "Stock Browser")
            .put("Samsung Electronics", "Samsung")
            .put("Samsung Browser", "SamsungBrowser")
            .put("MacOSX", "Intel Mac OS X")
            .put("macOS", "Intel Mac OS")
            .put("IEMobile", "IE Mobile")
            .put("LGE", "LG")
            .build();

    private final com.blueconic.browscap.UserAgentParser parser;

    public UserAgentParser() {
        try {
            // Only these four fields are loaded and later read. A load or parse error aborts
            // construction, so the component is never created with no parser.
            this.parser = new UserAgentService().loadParser(PARSING_FIELDS);
        } catch (IOException | ParseException e) {
            throw new RuntimeException("Failed to init user agent parser", e);
        }
    }

    public Capabilities parse(String userAgent) {
        Map<BrowsCapField, String> values = parser.parse(userAgent).getValues();
        // Entries are changed through setValue, so the replacements land in the same map that
        // Capabilities reads.
        values.entrySet().stream()
                .filter(entry -> REPLACING_VALUES.containsKey(entry.getValue()))
                .forEach(UserAgentParser::toOldLook);
        // Runs after the table swap, so it sees the rewritten value, for example "unknown" rather
        // than "Unknown".
        replaceWithWindows(values);
        return new Capabilities(values);
    }

    private static void toOldLook(Map.Entry<BrowsCapField, String> replaceableEntry) {
        String currentValue = replaceableEntry.getValue();
        String oldValue = REPLACING_VALUES.get(currentValue);
        if (oldValue != null) {
            replaceableEntry.setValue(oldValue);
        }
    }

    private static void replaceWithWindows(Map<BrowsCapField, String> values) {
        String currentValue = values.get(PLATFORM);
        String newValue = currentValue;
        // For example, "Win10" becomes "Windows" and "WinPhone8" becomes "Windows Phone"; other
        // platforms pass through unchanged.
        if (currentValue.startsWith("Win")) {
            newValue = currentValue.contains("Phone") ? "Windows Phone" : "Windows";
        }
        values.put(PLATFORM, newValue);
    }

    public static final class Capabilities {
        private final String browserName;
        private final String osName;
        private final String deviceType;
        private final String manufacturer;

        private Capabilities(Map<BrowsCapField, String> values) {
            this.browserName = values.get(BROWSER);
            this.osName = values.get(PLATFORM);
            this.deviceType = values.get(DEVICE_TYPE);
            this.manufacturer = values.get(DEVICE_BRAND_NAME);
        }

        /**
         * This holds only because parse has already turned "Unknown" into UNKNOWN.
         */
        public boolean isUnknownManufacturer() {
            return UNKNOWN.equals(manufacturer);
        }

        public boolean isApple() {
            return "Apple".equalsIgnoreCase(manufacturer);
        }

        public boolean isDesktop() {
            return "Desktop".equalsIgnoreCase(deviceType);
        }

        @NotNull
        public String getBrowserName() {
            return browserName;
        }

        @NotNull
        public String getOsName() {
            return osName;
        }

        @NotNull
        public String getDeviceTypeNumber() {
            // "Mobile Phone" gives "0" and "Tablet" gives "1"; any other type, including "Desktop"
            // and "unknown", falls through to "2".
            switch (deviceType) {
                case "Mobile Device":
                case "Mobile Phone":
                    return "0";
                case "Tablet":
                    return "1";
                case "Desktop":
                default:
                    return "2";
            }
        }

        @NotNull
        public String getManufacturer() {
            return manufacturer;
        }
    }
}
