/*
 * Keeps an in-memory map from a MAC prefix (OUI, dashes removed) to a manufacturer word read from
 * a fixed text file. Spring's scheduler reloads the file. Lookups reduce a MAC's first eight
 * characters to the same key form. Reloads only add or overwrite entries and never remove them, so
 * a failed read leaves earlier entries in place.
 */
package org.cyberix.portal.app.storage;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * A registry that is intended to hold mappings between first 3 octets of mac address and manufacturer name.
 *
 * <p>The map together with manufacturers is retrieved from the {@link #OUI_PATH oui-file}.
 */
@Component
public class VendorRegistry {

    private static final Logger logger = LogManager.getFormatterLogger(VendorRegistry.class);
    private static final Path OUI_PATH = Paths.get("/usr/share/oui-base/oui-small.txt");

    /**
     * Concurrent map because scheduled reloads write while request threads read.
     */
    private final Map<String, String> vendorMap;

    public VendorRegistry() {
        this.vendorMap = new ConcurrentHashMap<>();
    }

    /**
     * 86400000 ms is 24 hours, counted from the end of the previous run rather than its start.
     */
    @Scheduled(fixedDelay = 86400000)
    public void initContainer() {
        logger.debug("Starting scheduled oui list update (file: %s)", OUI_PATH);

        try (BufferedReader bufferedReader = Files.newBufferedReader(OUI_PATH, StandardCharsets.UTF_8)) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                String[] words = StringUtils.split(line, " ");
                // Lines with fewer than two space-separated tokens are skipped.
                if (words.length > 1) {
                    String mac = words[0].replaceAll("-", "");
                    // Only the first word after the prefix is kept: "00-1A-2B Acme Corp" stores
                    // key "001A2B" with value "Acme".
                    String manufacturer = words[1];
                    vendorMap.put(mac, manufacturer);
                }
            }
        } catch (Exception ex) {
            // Entries put before the failure stay in the map.
            logger.warn("Unable to read oui-list!", ex);
        }

        logger.debug("Vendors number: %d", vendorMap.size());
    }

    @Nullable
    public String getManufacturer(String mac) {
        String vendor = null;
        if (mac != null && mac.length() >= 8) {
            // "00:1a:2b:33:44:55" gives "00:1a:2b", then "001a2b", then "001A2B" below. File keys
            // are not upper-cased on load, so only upper-case prefixes in the file can match.
            String searchString = mac.substring(0, 8).replaceAll("[:-]", "");
            vendor = vendorMap.get(searchString.toUpperCase());
        }

        return vendor;
    }
}
