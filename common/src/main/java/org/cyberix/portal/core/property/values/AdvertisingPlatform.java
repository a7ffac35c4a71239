package org.cyberix.portal.core.property.values;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Рекламная платформа и её параметры. Every parameter is required.
 */
public enum AdvertisingPlatform {
    HOTWIFI("HotWiFi",
            new AdvertParameter("url", "vpadvertmanage.param.url", AdvertParameter.Type.URL),
            new AdvertParameter("clientId", "vpadvertmanage.param.clientId", AdvertParameter.Type.TEXT)),
    WIFIFIX("WiFiFix",
            new AdvertParameter("url", "vpadvertmanage.param.url", AdvertParameter.Type.URL));

    private final String displayName;
    private final List<AdvertParameter> parameters;

    AdvertisingPlatform(String displayName, AdvertParameter... parameters) {
        this.displayName = displayName;
        this.parameters = Collections.unmodifiableList(Arrays.asList(parameters));
    }

    /** Identifier of the platform in the settings page, the lower-case constant name. */
    public String getId() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<AdvertParameter> getParameters() {
        return parameters;
    }

    /**
     * Checks the platform parameters. Returns the message key of the error of each invalid
     * parameter, keyed by parameter name; empty when all are valid.
     */
    public Map<String, String> validateConfig(JSONObject params) {
        final Map<String, String> errors = new LinkedHashMap<>();
        for (AdvertParameter parameter : parameters) {
            final String error = parameter.getType().check(params.opt(parameter.getName()));
            if (error != null) {
                errors.put(parameter.getName(), error);
            }
        }
        return errors;
    }
}
