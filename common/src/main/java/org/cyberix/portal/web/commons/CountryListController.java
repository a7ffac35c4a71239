/*
 * Serves a JSON map of countries for a requested language, built from classpath property files.
 * The constructor parses countryList.properties once into CountryData entries, expanding
 * comma-separated codes into one entry each. Each request then opens the localized countryList
 * bundle through a UTF-8 control and adds a title to every entry. A request carrying either
 * conditional header gets 304 without a body.
 */
package org.cyberix.portal.web.commons;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.WebRequest;

/**
 * Контроллер получения списка стран
 *
 */
@Controller
@SuppressWarnings("checkstyle:AvoidNestedBlocks")
public class CountryListController {

    private static final String BUNDLE_BASE_FILE = "/countryList.properties";
    private static final String BUNDLE_NAME = "countryList";
    private static final String TITLE_SUFFIX = ".title";

    /**
     * Filled once in the constructor and only read afterwards.
     */
    private final Set<CountryData> countries;

    public CountryListController() {
        // An IOException while reading aborts construction with an unchecked exception, so the
        // controller cannot be created without the file.
        try (InputStream bundleStream = getClass().getResourceAsStream(BUNDLE_BASE_FILE)) {
            Properties mainBundle = new Properties();
            mainBundle.load(bundleStream);
            countries = parseBundle(mainBundle);
        } catch (IOException e) {
            throw new RuntimeException("Unable to load country list bundle", e);
        }
    }

    @RequestMapping(value = "/country-list", produces = "application/json;charset=UTF-8")
    public ResponseEntity<String> getCountryList(@RequestParam("lang") String lang, WebRequest request) {
        // Only the presence of either header is checked, not its value, so any client that sends
        // one always gets 304.
        if (request.getHeader("If-None-Match") != null || request.getHeader("If-Modified-Since") != null) {
            return new ResponseEntity<>(HttpStatus.NOT_MODIFIED);
        }
        JSONObject result = getCountryList(lang);
        return new ResponseEntity<>(result.toString(), HttpStatus.OK);
    }

    JSONObject getCountryList(String lang) {
        // The whole lang value becomes the language, e.g. "ru" gives locale ru with no country.
        Locale locale = new Locale(lang);
        ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale, new CountryListController.Utf8PropertiesControl());

        JSONObject result = new JSONObject();

        for (CountryData country : countries) {
            // Searches the localized file, then its parents down to the base file; a
            // "<name>.title" key missing from all of them throws MissingResourceException.
            String title = bundle.getString(country.name + TITLE_SUFFIX);

            // Keyed by areaId, so a country listed with two codes produces two entries sharing id,
            // name and title.
            result.put(country.areaId, new JSONObject()
                    .put("id", country.id)
                    .put("name", country.name)
                    .put("code", country.code)
                    .put("title", title));
        }

        return result;
    }

    @NotNull
    private Set<CountryData> parseBundle(Properties mainBundle) {
        // Groups keys by the text before the first dot: "x.id=1", "x.code=7, 8" become group "x"
        // with map {id=1, code="7, 8"}, which yields two entries with codes "7" and "8". A key
        // without a dot forms a group named after itself and holding one property of the same
        // name.
        return mainBundle.entrySet()
                .stream()
                .collect(Collectors.groupingBy(
                        e -> StringUtils.substringBefore((String) e.getKey(), "."),
                        Collectors.collectingAndThen(
                                Collectors.mapping(e -> {
                                    String key = (String) e.getKey();
                                    String property = key.substring(key.indexOf(".") + 1);
                                    return Pair.of(property, (String) e.getValue());
                                }, Collectors.toList()),
                                pairs -> pairs.stream().collect(Collectors.toMap(Pair::getKey, Pair::getValue))
                        )
                ))
                .entrySet()
                .stream()
                .flatMap(e -> {
                    Map<String, String> props = e.getValue();
                    String id = props.get("id");
                    // Every group needs a code entry, or split fails with NullPointerException;
                    // codes are trimmed, so "7, 8" yields "7" and "8".
                    return Arrays.stream(props.get("code").split(","))
                            .map(code -> new CountryData(e.getKey(), id, code.trim()));
                })
                .collect(Collectors.toSet());
    }

    private static class Utf8PropertiesControl extends ResourceBundle.Control {

        @Override
        public ResourceBundle newBundle(String baseName,
                                        Locale locale,
                                        String format,
                                        ClassLoader loader,
                                        boolean reload) throws IOException {
            String bundleName = toBundleName(baseName, locale);
            String resourceName = toResourceName(bundleName, "properties");

            InputStream stream;
            // On reload the URL connection is opened with caching off, so an edited file is read
            // fresh.
            if (reload) {
                URL url = loader.getResource(resourceName);
                Objects.requireNonNull(url, "not found: " + resourceName);
                URLConnection connection = url.openConnection();
                connection.setUseCaches(false);
                stream = connection.getInputStream();
            } else {
                stream = loader.getResourceAsStream(resourceName);
            }

            try {
                // Decodes explicitly as UTF-8 so non-Latin titles read correctly; the bundle
                // consumes the stream in its constructor, which is why closing it right after is
                // fine.
                return new PropertyResourceBundle(new InputStreamReader(stream, StandardCharsets.UTF_8));
            } finally {
                stream.close();
            }
        }

        @Override
        @Nullable
        public Locale getFallbackLocale(String baseName, Locale locale) {
            // With no fallback locale, lookup goes from the requested locale straight to the base
            // file instead of the JVM default locale, e.g. "de" without a German file gets the
            // base titles.
            return null;
        }
    }

    private static final class CountryData {
        private final String name;
        private final String id;
        private final String code;
        private final String areaId;

        CountryData(String name, String id, String code) {
            this.name = name;
            this.id = id;
            this.code = code;
            // Spaces inside the code are dropped: name "x", code "1 242" gives "x/1242".
            this.areaId = name + "/" + StringUtils.remove(code, " ");
        }
    }

}
