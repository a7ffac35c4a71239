/*
 * Answers each NBI operation from the JSON held by NbiData and never changes that data. Every
 * public method hands its operation name, a constructor for failure replies and the answer itself
 * to call. call first checks the client's login and password against the data's users, throwing a
 * FailedAuthentication SOAP fault on a mismatch. It then checks the user the call is made for, and
 * only then runs the answer. Domain names run from the leaf up, so parent and within work by
 * suffix, while getDomainsFlat takes its path root first.
 */
package org.cyberix.radius.nbi.client;

import com.sun.xml.ws.fault.ServerSOAPFaultException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;

import org.cyberix.radius.nbi.object.authservice.xsd.NbiAuthRole;
import org.cyberix.radius.nbi.object.authservice.xsd.NbiAuthRolePrio;
import org.cyberix.radius.nbi.object.authservice.xsd.NbiAuthRolePrioArray;
import org.cyberix.radius.nbi.object.authservice.xsd.NbiAuthRoleResponse;
import org.cyberix.radius.nbi.object.authservice.xsd.NbiAuthUser;
import org.cyberix.radius.nbi.object.authservice.xsd.NbiAuthUserResponse;
import org.cyberix.radius.nbi.object.response.domains.xsd.NbiCodeDomainResponse;
import org.cyberix.radius.nbi.object.response.pcrf.userlists.xsd.NbiHotspotAccessList;
import org.cyberix.radius.nbi.object.response.pcrf.userlists.xsd.NbiHotspotAccessListArray;
import org.cyberix.radius.nbi.object.response.pcrf.userlists.xsd.NbiHotspotAccessListsResponse;
import org.cyberix.radius.nbi.object.response.pcrf.userlists.xsd.NbiStringArray;
import org.cyberix.radius.nbi.object.response.ssidlink.xsd.NbiVendorSsidLinkParams;
import org.cyberix.radius.nbi.object.response.ssidlink.xsd.NbiVendorSsidLinkParamsResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiAttr;
import org.cyberix.radius.nbi.object.response.xsd.NbiAttrArray;
import org.cyberix.radius.nbi.object.response.xsd.NbiCodeNameDomainResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiCodeResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiCodeSsidResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiCodeTariffExtendedResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiCodeTariffIncludeBrasResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiDomainFlat;
import org.cyberix.radius.nbi.object.response.xsd.NbiDomainFlatArray;
import org.cyberix.radius.nbi.object.response.xsd.NbiDomainFlatResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiNameDomain;
import org.cyberix.radius.nbi.object.response.xsd.NbiNameDomainArray;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameter;
import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiSingleTariffWithBrasAttrs;
import org.cyberix.radius.nbi.object.response.xsd.NbiSingleTariffWithBrasAttrsArray;
import org.cyberix.stubs.DataFiles;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): the NBI operations the
 * programs call, answered from {@link NbiData}. Codes: 0 success, 16 SSID not found, 55 no SSID
 * uses the portal, 546 no SSID has the external identifier, 551 the user the call is made for is
 * unknown, 6 anything else not found.
 */
public class RadiusNbiPort {

    static final int SUCCESS = 0;
    static final int NOT_FOUND = 6;
    static final int SSID_NOT_FOUND = 16;
    static final int NO_SSID_FOR_PORTAL = 55;
    static final int SSID_LINK_NOT_FOUND = 546;
    static final int UNAUTHORIZED = 551;

    private static final DatatypeFactory DATATYPE_FACTORY = datatypeFactory();

    private final RadiusNbiClient client;
    private final NbiData data;

    RadiusNbiPort(RadiusNbiClient client, NbiData data) {
        this.client = client;
        this.data = data;
    }

    public NbiCodeResponse retrieveDomainTimezone(String domain) {
        return call("retrieveDomainTimezone", NbiCodeResponse::new, () -> {
            // A domain without its own time zone has the one of the nearest parent that has one.
            for (String name = domain; name != null; name = NbiData.parent(name)) {
                JSONObject found = data.find(data.domains, "name", name);
                if (found == null) {
                    break;
                }
                if (found.has("timezone")) {
                    return new NbiCodeResponse(SUCCESS, "", found.getString("timezone"));
                }
            }
            return new NbiCodeResponse(NOT_FOUND, "No time zone for domain " + domain);
        });
    }

    public NbiCodeResponse retrieveDomainType(String domain) {
        return call("retrieveDomainType", NbiCodeResponse::new, () -> {
            JSONObject found = data.find(data.domains, "name", domain);
            return found == null
                    ? new NbiCodeResponse(NOT_FOUND, "Domain not found: " + domain)
                    : new NbiCodeResponse(SUCCESS, "", found.getString("type"));
        });
    }

    public NbiCodeDomainResponse retrieveDomain(String domain) {
        return call("retrieveDomain", NbiCodeDomainResponse::new, () ->
                data.find(data.domains, "name", domain) == null
                        ? new NbiCodeDomainResponse(NOT_FOUND, "Domain not found: " + domain)
                        : new NbiCodeDomainResponse(SUCCESS, ""));
    }

    /**
     * The child domains of the domain with the id, or of the path (the domain written from the
     * root down: "root.region").
     */
    public NbiDomainFlatResponse getDomainsFlat(Integer id, String path) {
        return call("getDomainsFlat", NbiDomainFlatResponse::new, () -> {
            // A path "root.region" is reversed to "region.root" to match the stored names. When
            // both an id and a path are given, the id wins.
            JSONObject parent = id != null ? data.find(data.domains, "id", id)
                    : data.find(data.domains, "name", path == null ? null : reverse(path));
            if (parent == null) {
                return new NbiDomainFlatResponse(NOT_FOUND, "Domain not found: " + (id != null ? id : path));
            }
            // The short name is the first label of the dotted name, so "city.region.root" gives
            // "city". The flag tells whether that child has children of its own.
            List<NbiDomainFlat> children = children(parent.getString("name")).stream()
                    .map(child -> new NbiDomainFlat(child.getInt("id"), child.getString("name").split("\\.")[0],
                            child.getString("type"), !children(child.getString("name")).isEmpty()))
                    .collect(Collectors.toList());
            return new NbiDomainFlatResponse(SUCCESS, "", new NbiDomainFlatArray(children));
        });
    }

    /** The version of the domain tree; the detail changes whenever the tree does. */
    public NbiResponse getCurrentDomainCounter() {
        return call("getCurrentDomainCounter", NbiResponse::new,
                () -> new NbiResponse(SUCCESS, String.valueOf(data.domainCounter)));
    }

    public NbiCodeSsidResponse retrieveSSID(String ssidName, String domain) {
        return call("retrieveSSID", NbiCodeSsidResponse::new, () -> {
            JSONObject ssid = DataFiles.find(data.ssids,
                    item -> item.getString("name").equals(ssidName) && item.getString("domain").equals(domain));
            if (ssid == null) {
                return new NbiCodeSsidResponse(SSID_NOT_FOUND, "SSID not found: " + ssidName + "@" + domain);
            }
            List<NbiParameter> parameters = NbiData.attrs(ssid.optJSONObject("params")).stream()
                    .map(attr -> new NbiParameter(attr.getName(), attr.getValue()))
                    .collect(Collectors.toList());
            return new NbiCodeSsidResponse(SUCCESS, "", new NbiParameterArray(parameters));
        });
    }

    public NbiVendorSsidLinkParamsResponse retrieveSSIDParametersByExternalUUID(String uuid) {
        return call("retrieveSSIDParametersByExternalUUID", NbiVendorSsidLinkParamsResponse::new, () -> {
            JSONObject ssid = data.find(data.ssids, "uuid", uuid);
            if (ssid == null) {
                return new NbiVendorSsidLinkParamsResponse(SSID_LINK_NOT_FOUND, "No SSID for " + uuid);
            }
            return new NbiVendorSsidLinkParamsResponse(SUCCESS, "", new NbiVendorSsidLinkParams(
                    ssid.getString("name"), ssid.getString("domain"), ssid.optString("geoDomain", null),
                    ssid.getString("portal")));
        });
    }

    public NbiCodeNameDomainResponse retrieveSSIDListByWebPortal2(String portalName) {
        return call("retrieveSSIDListByWebPortal2", NbiCodeNameDomainResponse::new, () -> {
            List<NbiNameDomain> ssids = DataFiles.objects(data.ssids)
                    .filter(ssid -> ssid.getString("portal").equals(portalName))
                    .map(ssid -> new NbiNameDomain(ssid.getString("name"), ssid.getString("domain")))
                    .collect(Collectors.toList());
            // An empty result still carries its empty array, but with code 55 instead of 0.
            return new NbiCodeNameDomainResponse(ssids.isEmpty() ? NO_SSID_FOR_PORTAL : SUCCESS, "",
                    new NbiNameDomainArray(ssids));
        });
    }

    /**
     * Tariffs with the code, in the domain (or below it), linked to the portal and holding every
     * given attribute; a null filter takes all.
     */
    public NbiCodeTariffIncludeBrasResponse retrieveTariffListV2(String tariffCode, String domain, String portal,
                                                                 List<NbiAttr> attrs) {
        return call("retrieveTariffListV2", NbiCodeTariffIncludeBrasResponse::new, () -> {
            Predicate<JSONObject> linked = linked(portal);
            return new NbiCodeTariffIncludeBrasResponse(SUCCESS, "", tariffs(tariff ->
                            (tariffCode == null || tariffCode.equals(tariff.getString("code")))
                                    && (domain == null || NbiData.within(tariff.getString("domain"), domain))
                                    && linked.test(tariff),
                    tariff -> attrs == null || attrs.stream().allMatch(attr -> holds(tariff, attr))));
        });
    }

    /**
     * Tariffs linked to the portal and lying in (or below) one of the domains; a null filter takes
     * all.
     */
    public NbiCodeTariffExtendedResponse retrieveTariffListV5(String portal, List<String> domains) {
        return call("retrieveTariffListV5", NbiCodeTariffExtendedResponse::new, () -> {
            Predicate<JSONObject> linked = linked(portal);
            return new NbiCodeTariffExtendedResponse(SUCCESS, "", tariffs(tariff ->
                            linked.test(tariff)
                                    && (domains == null || domains.stream()
                                    .anyMatch(domain -> NbiData.within(tariff.getString("domain"), domain))),
                    tariff -> true));
        });
    }

    /** The NBI keeps no copy of the portal database in this stand-in, so there is nothing to drop. */
    public NbiResponse invalidatePortalDatabaseCache() {
        return call("invalidatePortalDatabaseCache", NbiResponse::new, () -> new NbiResponse(SUCCESS, ""));
    }

    /**
     * The admin user: the reply attributes of its roles (first role first), a Cyberix-Domain
     * attribute per domain, its common attributes and its roles.
     */
    public NbiAuthUserResponse getAuthUser(String login) {
        return call("getAuthUser", NbiAuthUserResponse::new, () -> {
            JSONObject user = data.find(data.users, "login", login);
            if (user == null) {
                return new NbiAuthUserResponse(NOT_FOUND, "User not found: " + login);
            }
            List<NbiAttr> reply = new ArrayList<>();
            List<NbiAuthRolePrio> roles = new ArrayList<>();
            JSONArray roleNames = user.getJSONArray("roles");
            for (int i = 0; i < roleNames.length(); i++) {
                roles.add(new NbiAuthRolePrio(roleNames.getString(i)));
                JSONObject role = data.find(data.roles, "name", roleNames.getString(i));
                if (role != null) {
                    reply.addAll(NbiData.attrs(role.optJSONObject("reply")));
                }
            }
            JSONArray domains = user.getJSONArray("domains");
            for (int i = 0; i < domains.length(); i++) {
                reply.add(new NbiAttr("Cyberix-Domain", domains.getString(i)));
            }
            return new NbiAuthUserResponse(SUCCESS, "", new NbiAuthUser(login, new NbiAttrArray(reply),
                    new NbiAttrArray(NbiData.attrs(user.optJSONObject("common"))), new NbiAuthRolePrioArray(roles)));
        });
    }

    public NbiAuthRoleResponse getAuthRole(String role) {
        return call("getAuthRole", NbiAuthRoleResponse::new, () -> {
            JSONObject found = data.find(data.roles, "name", role);
            return found == null
                    ? new NbiAuthRoleResponse(NOT_FOUND, "Role not found: " + role, new NbiAuthRole(null))
                    : new NbiAuthRoleResponse(SUCCESS, "",
                    new NbiAuthRole(new NbiAttrArray(NbiData.attrs(found.optJSONObject("reply")))));
        });
    }

    public NbiHotspotAccessListsResponse retrieveHotspotAccessLists(String filter, String domain, Integer count,
                                                                    Integer page, String orderBy, String orderType) {
        return call("retrieveHotspotAccessLists", NbiHotspotAccessListsResponse::new,
                () -> accessLists(data.macAccessLists, filter, domain, count, page, orderBy, orderType));
    }

    public NbiHotspotAccessListsResponse retrieveHotspotDefAccessLists(String filter, String domain, Integer count,
                                                                       Integer page, String orderBy, String orderType) {
        return call("retrieveHotspotDefAccessLists", NbiHotspotAccessListsResponse::new,
                () -> accessLists(data.defAccessLists, filter, domain, count, page, orderBy, orderType));
    }

    //---- Private methods ----- //

    /**
     * Checks the client's credentials as the NBI does on every request, then answers. A call made
     * for a user the NBI does not know gets code 551; the access token of an operator signed in
     * through Keycloak (a JWT whose exp has not passed) stands for that operator.
     */
    private <R extends NbiResponse> R call(String operation, BiFunction<Integer, String, R> failure,
                                           Supplier<R> answer) {
        client.getLogger().debug("NBI stand-in: %s by %s for %s", operation, client.getLogin(), client.getRealUserName());
        JSONObject user = data.find(data.users, "login", client.getLogin());
        if (user == null || !user.getString("password").equals(client.getPassword())) {
            throw failedAuthentication();
        }
        String realUserName = client.getRealUserName();
        if (realUserName != null && data.find(data.users, "login", realUserName) == null && !unexpiredToken(realUserName)) {
            return failure.apply(UNAUTHORIZED, "Unknown user " + realUserName);
        }
        return answer.get();
    }

    private static boolean unexpiredToken(String value) {
        String[] parts = value.split("\\.");
        // Only the middle part of three dot-separated parts is decoded. A missing exp reads as 0,
        // which is never in the future. Bad Base64 or bad JSON gives false.
        try {
            return parts.length == 3 && new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]),
                    StandardCharsets.UTF_8)).optLong("exp") > System.currentTimeMillis() / 1000;
        } catch (IllegalArgumentException | JSONException e) {
            return false;
        }
    }

    private static ServerSOAPFaultException failedAuthentication() {
        try {
            return new ServerSOAPFaultException(SOAPFactory.newInstance().createFault(
                    "FailedAuthentication: The security token could not be authenticated or authorized",
                    new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                            "FailedAuthentication", "wsse")));
        } catch (SOAPException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<JSONObject> children(String domain) {
        return DataFiles.objects(data.domains)
                .filter(item -> domain.equals(NbiData.parent(item.getString("name"))))
                .collect(Collectors.toList());
    }

    private static String reverse(String path) {
        List<String> parts = new ArrayList<>(List.of(path.split("\\.")));
        Collections.reverse(parts);
        return String.join(".", parts);
    }

    /** The tariffs the filter takes (on their JSON), converted, that the check takes. */
    private NbiSingleTariffWithBrasAttrsArray tariffs(Predicate<JSONObject> filter,
                                                      Predicate<NbiSingleTariffWithBrasAttrs> check) {
        return new NbiSingleTariffWithBrasAttrsArray(DataFiles.objects(data.tariffs)
                .filter(filter)
                .map(RadiusNbiPort::tariff)
                .filter(check)
                .collect(Collectors.toList()));
    }

    /**
     * Whether a tariff is linked to the portal: the portals of the first tariff with its code list
     * the portal. A null portal takes all.
     */
    private Predicate<JSONObject> linked(String portal) {
        if (portal == null) {
            return tariff -> true;
        }
        // This map is built on each call of linked. putIfAbsent keeps the first tariff seen for
        // each code, so every tariff with that code is judged by the first one's portals.
        Map<Object, JSONObject> firstByCode = new HashMap<>();
        DataFiles.objects(data.tariffs).forEach(tariff -> firstByCode.putIfAbsent(tariff.opt("code"), tariff));
        return tariff -> {
            JSONArray portals = firstByCode.get(tariff.getString("code")).optJSONArray("portals");
            return portals != null && portals.toList().contains(portal);
        };
    }

    private static boolean holds(NbiSingleTariffWithBrasAttrs tariff, NbiAttr attr) {
        return Stream.of(tariff.getPortal(), tariff.getBras(), tariff.getCheck(), tariff.getReply(),
                        tariff.getGroupcheck(), tariff.getGroupreply())
                .filter(Objects::nonNull)
                .flatMap(group -> group.getAttr().stream())
                .anyMatch(held -> held.getName().equals(attr.getName()) && Objects.equals(held.getValue(), attr.getValue()));
    }

    private static NbiSingleTariffWithBrasAttrs tariff(JSONObject tariff) {
        return new NbiSingleTariffWithBrasAttrs(tariff.getString("code"), tariff.getString("name"),
                tariff.optString("descr", ""), tariff.getString("domain"),
                DATATYPE_FACTORY.newXMLGregorianCalendar(tariff.getString("created")),
                tariff.optBoolean("deactivated", false),
                group(tariff, "portal"), group(tariff, "bras"), group(tariff, "check"), group(tariff, "reply"),
                group(tariff, "groupcheck"), group(tariff, "groupreply"));
    }

    private static DatatypeFactory datatypeFactory() {
        try {
            return DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static NbiAttrArray group(JSONObject tariff, String name) {
        return tariff.has(name) ? new NbiAttrArray(NbiData.attrs(tariff.getJSONObject(name))) : null;
    }

    /**
     * One page (numbered from 1) of the lists in the domain whose name holds the filter, sorted by
     * name, domain or list_type; the detail gives the number of lists found.
     */
    private static NbiHotspotAccessListsResponse accessLists(JSONArray lists, String filter, String domain,
                                                             Integer count, Integer page, String orderBy,
                                                             String orderType) {
        // An orderBy other than "domain" or "list_type", or null, sorts by name. An orderType of
        // "desc", in any letter case, reverses whichever key was chosen.
        Comparator<NbiHotspotAccessList> order = Comparator.comparing(
                "domain".equals(orderBy) ? NbiHotspotAccessList::getDomain
                        : "list_type".equals(orderBy) ? NbiHotspotAccessList::getListType : NbiHotspotAccessList::getName);
        List<NbiHotspotAccessList> found = DataFiles.objects(lists)
                .map(list -> new NbiHotspotAccessList(list.getString("name"), list.getString("type"),
                        list.getString("domain"), new NbiStringArray(list.getJSONArray("ids").toList().stream()
                        .map(Object::toString).collect(Collectors.toList()))))
                .filter(list -> domain == null || domain.equals(list.getDomain()))
                .filter(list -> filter == null || list.getName().toLowerCase().contains(filter.toLowerCase()))
                .sorted("desc".equalsIgnoreCase(orderType) ? order.reversed() : order)
                .collect(Collectors.toList());
        // With count 10 and page 3 of 25 lists, from is 20 and the page holds lists 20 to 24. A
        // page past the end gives an empty list, a null page means the first page, and a null
        // count puts all lists on one page.
        int size = count == null ? found.size() : count;
        int from = Math.min(found.size(), (page == null ? 0 : page - 1) * size);
        List<NbiHotspotAccessList> pageLists = found.subList(from, Math.min(found.size(), from + size));
        return new NbiHotspotAccessListsResponse(SUCCESS, String.valueOf(found.size()),
                new NbiHotspotAccessListArray(new ArrayList<>(pageLists)));
    }
}
