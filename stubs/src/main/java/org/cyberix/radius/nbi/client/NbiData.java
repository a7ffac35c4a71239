package org.cyberix.radius.nbi.client;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.cyberix.radius.nbi.object.response.xsd.NbiAttr;
import org.cyberix.stubs.DataFiles;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in for the maker's RADIUS NBI client library: the NBI's data, read once from
 * the JSON file named by the system property {@code stubs.nbi.data} (default: the classpath copy
 * {@code stubs/nbi.json}). It holds the domain tree ("root", "region.root", ...), SSIDs with their
 * portal, tariffs, admin roles and users, and the MAC and phone-prefix (DEF) access lists.
 */
final class NbiData {

    static final String PROPERTY = "stubs.nbi.data";

    final JSONArray domains;
    final JSONArray ssids;
    final JSONArray tariffs;
    final JSONArray roles;
    final JSONArray users;
    final JSONArray macAccessLists;
    final JSONArray defAccessLists;
    final int domainCounter;

    private NbiData(JSONObject data) {
        domains = data.getJSONArray("domains");
        ssids = data.getJSONArray("ssids");
        tariffs = data.getJSONArray("tariffs");
        roles = data.getJSONArray("roles");
        users = data.getJSONArray("users");
        macAccessLists = data.getJSONArray("macAccessLists");
        defAccessLists = data.getJSONArray("defAccessLists");
        domainCounter = data.optInt("domainCounter", 1);
    }

    static NbiData get() {
        return Holder.INSTANCE;
    }

    /** The data, read once, when first asked for. */
    private static final class Holder {
        static final NbiData INSTANCE = new NbiData(DataFiles.load(PROPERTY, "stubs/nbi.json"));
    }

    JSONObject find(JSONArray array, String key, Object value) {
        return DataFiles.find(array, item -> value != null && value.equals(item.opt(key)));
    }

    /** Attributes of a JSON object of name-value pairs, by name; an absent object gives none. */
    static List<NbiAttr> attrs(JSONObject object) {
        List<NbiAttr> attrs = new ArrayList<>();
        if (object != null) {
            for (String name : new TreeSet<>(object.keySet())) {
                attrs.add(new NbiAttr(name, object.get(name).toString()));
            }
        }
        return attrs;
    }

    /** The domain one level up ("region.root" for "city.region.root"); null for the root. */
    static String parent(String domain) {
        int dot = domain.indexOf('.');
        return dot < 0 ? null : domain.substring(dot + 1);
    }

    /**
     * Whether the domain is the other one or lies below it. The empty domain (the admin's root
     * scope, e.g. of an API token's superuser) holds them all.
     */
    static boolean within(String domain, String other) {
        return domain != null && (other.isEmpty() || domain.equals(other) || domain.endsWith("." + other));
    }
}
