/*
 * Turns a request's user agent string and client MAC address into a list of device attributes.
 * getUserDeviceInfo parses the user agent once and takes the browser, OS and device type from the
 * parsed capabilities. It asks guessManufacturer for a vendor, which falls back to the vendor
 * registry's MAC lookup only when the parser cannot name one. As a side effect it flags Apple
 * devices in the HTTP session, and it appends the current portal language as the last attribute.
 */
package org.cyberix.portal.auth.useragent;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.storage.VendorRegistry;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.object.MercuryAttribute;
import org.cyberix.portal.tools.LocaleUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Component
public class DeviceInfoExtractor {

    private final VendorRegistry vendorRegistry;
    private final UserAgentParser userAgentParser;

    private static final Logger logger = LogManager.getFormatterLogger(DeviceInfoExtractor.class);

    public DeviceInfoExtractor(
            final VendorRegistry vendorRegistry,
            final UserAgentParser userAgentParser) {

        this.vendorRegistry = vendorRegistry;
        this.userAgentParser = userAgentParser;
    }

    @NotNull
    public List<MercuryAttribute> getUserDeviceInfo(final HttpSession session,
                                                    final String userAgent,
                                                    final String clientMac) {
        final UserAgentParser.Capabilities capabilities = userAgentParser.parse(userAgent);

        String browserName = capabilities.getBrowserName();
        String osName = capabilities.getOsName();
        String deviceType = capabilities.getDeviceTypeNumber();
        String manufacturer = guessManufacturer(capabilities, clientMac);
        final PortalLanguage language = LocaleUtils.getCurrent();

        logger.debug("User info: user agent: " + userAgent + "; device: type: " + deviceType + "; os: " + osName + "; manufacturer: " + manufacturer + "; browser: " + browserName + "; language: " + language);

        if (capabilities.isApple()) {    // mark Apple devices in the session
            session.setAttribute("apple", true);
        }

        // Five attributes in a fixed order, all with the ":=" operator; the vendor value is never
        // blank because guessManufacturer substitutes "unknown".
        final List<MercuryAttribute> attributes = new ArrayList<>();
        attributes.add(new MercuryAttribute("Cyberix-User-Dev-Type", ":=", deviceType));
        attributes.add(new MercuryAttribute("Cyberix-User-Dev-Os", ":=", osName));
        attributes.add(new MercuryAttribute("Cyberix-User-Dev-Vendor", ":=", manufacturer));
        attributes.add(new MercuryAttribute("Cyberix-User-Dev-Browser", ":=", browserName));
        attributes.add(new MercuryAttribute("Cyberix-User-Portal-Lang", ":=", language.getTag()));
        return attributes;
    }

    @NotNull
    private String guessManufacturer(UserAgentParser.Capabilities capabilities,
                                     String clientMac) {
        String manufacturer = capabilities.getManufacturer();

        // The MAC lookup runs only when the parser reports the manufacturer as unknown; a parser
        // value that is not flagged unknown but is blank skips it and still ends up as "unknown"
        // below.
        if (capabilities.isUnknownManufacturer()) {
            // The Supplier lambda builds this message only when debug logging is enabled.
            logger.debug(() -> "Unable to detect manufacturer from the user agent, using MAC detection instead (MAC: " + clientMac + ")");
            manufacturer = vendorRegistry.getManufacturer(clientMac);
        }

        // If the registry lookup returns null, "" or only whitespace, the method returns
        // "unknown".
        return StringUtils.defaultIfBlank(manufacturer, "unknown");
    }
}
