package org.cyberix.mercury;

import grpc.Attribute;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.cyberix.stubs.DataFiles;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in for the maker's Mercury client library: Mercury's subscribers and tariffs,
 * kept in memory and seeded once from the JSON file named by the system property
 * {@code stubs.mercury.data} (default: the classpath copy {@code stubs/mercury.json}). The file
 * also lists which attributes are check and which reply attributes; all others are common.
 */
final class MercuryData {

    static final String PROPERTY = "stubs.mercury.data";

    final Map<String, JSONObject> tariffs = new ConcurrentHashMap<>();
    final Map<String, Account> users = new ConcurrentHashMap<>();
    private final List<String> checkNames = new ArrayList<>();
    private final List<String> replyNames = new ArrayList<>();

    private MercuryData(JSONObject data) {
        data.getJSONArray("checkAttributes").forEach(name -> checkNames.add(name.toString()));
        data.getJSONArray("replyAttributes").forEach(name -> replyNames.add(name.toString()));
        data.getJSONArray("tariffs").forEach(tariff -> tariffs.put(((JSONObject) tariff).getString("code"), (JSONObject) tariff));
        JSONArray seeded = data.getJSONArray("users");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject user = seeded.getJSONObject(i);
            Account account = new Account(user.getString("name"), user.getString("domain"), user.getString("tariff"));
            for (String group : new String[] {"check", "reply", "common"}) {
                for (Attribute attr : attrs(user.optJSONObject(group))) {
                    account.put(attr);
                }
            }
            users.put(key(account.name, account.domain), account);
        }
    }

    static MercuryData get() {
        return Holder.INSTANCE;
    }

    /** The data, read once, when first asked for. */
    private static final class Holder {
        static final MercuryData INSTANCE = new MercuryData(DataFiles.load(PROPERTY, "stubs/mercury.json"));
    }

    static String key(String name, String domain) {
        return name + "@" + domain;
    }

    /** The attributes of a JSON object of name-value pairs, with the operator their kind takes. */
    List<Attribute> attrs(JSONObject object) {
        List<Attribute> attrs = new ArrayList<>();
        if (object != null) {
            for (String name : new TreeSet<>(object.keySet())) {
                attrs.add(Attribute.newBuilder().setName(name).setOp(defaultOp(name))
                        .setValue(object.get(name).toString()).build());
            }
        }
        return attrs;
    }

    String defaultOp(String name) {
        return is(checkNames, name) ? ":=" : "=";
    }

    private static boolean is(List<String> names, String name) {
        return names.stream().anyMatch(entry -> entry.endsWith("*")
                ? name.startsWith(entry.substring(0, entry.length() - 1)) : entry.equals(name));
    }

    /** A subscriber: its tariff and its attributes by kind. */
    final class Account {
        final String name;
        final String domain;
        volatile String tariffCode;
        volatile Instant lastActivity;
        final List<Attribute> check = new ArrayList<>();
        final List<Attribute> reply = new ArrayList<>();
        final List<Attribute> common = new ArrayList<>();

        Account(String name, String domain, String tariffCode) {
            this.name = name;
            this.domain = domain;
            this.tariffCode = tariffCode;
        }

        List<Attribute> group(String attrName) {
            return is(checkNames, attrName) ? check : is(replyNames, attrName) ? reply : common;
        }

        /**
         * Sets the attribute, in place of one of the same name; without an operator it keeps the
         * old one (or takes the default of its kind).
         */
        synchronized void put(Attribute attr) {
            List<Attribute> group = group(attr.getName());
            Attribute old = group.stream().filter(item -> item.getName().equals(attr.getName())).findFirst().orElse(null);
            String op = !attr.getOp().isEmpty() ? attr.getOp() : old != null ? old.getOp() : defaultOp(attr.getName());
            Attribute value = Attribute.newBuilder().setName(attr.getName()).setOp(op).setValue(attr.getValue()).build();
            if (old != null) {
                group.set(group.indexOf(old), value);
            } else {
                group.add(value);
            }
        }

        synchronized void remove(List<String> names) {
            check.removeIf(attr -> names.contains(attr.getName()));
            reply.removeIf(attr -> names.contains(attr.getName()));
            common.removeIf(attr -> names.contains(attr.getName()));
        }

        synchronized grpc.User toUser() {
            return new grpc.User(name, domain, tariffCode, check, reply, common);
        }
    }
}
