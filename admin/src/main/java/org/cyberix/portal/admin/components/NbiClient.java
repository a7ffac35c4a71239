/*
 * Talks to the RADIUS NBI service through pooled RadiusNbiClient objects to fetch tariffs, look up
 * a portal's SSIDs and domain, and clear the portal database cache. Each remote call borrows a
 * client from NbiPool, sets the English locale and calls one port operation. It then rejects a
 * null response and checks the result code, and returns the client in a finally block. Every
 * public tariff list goes through fillWithPortalParams, which sets the linked, label, link, access
 * and paid fields from the portal's stored TariffLinks and the user's access scopes.
 */
package org.cyberix.portal.admin.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.tools.NbiResponseConverter;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.TariffLink;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.TariffLinksDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.NbiException;
import org.cyberix.portal.exception.SystemErrorException;
import org.cyberix.portal.object.RadiusTariff;
import org.cyberix.portal.objectpool.nbi.NbiPool;
import org.cyberix.portal.radius.RadiusParam;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.radius.nbi.object.response.domains.xsd.NbiCodeDomainResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiAttr;
import org.cyberix.radius.nbi.object.response.xsd.NbiCodeNameDomainResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiCodeTariffExtendedResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiCodeTariffIncludeBrasResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiNameDomain;
import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;
import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Component
public class NbiClient {
    /**
     * Pool of NBI clients; every borrowObject here is paired with returnObject in a finally block,
     * so a client goes back to the pool even when the call or the code check throws.
     */
    private final NbiPool nbiPool;
    /**
     * Taken once from the database in the constructor and used to read the portal's stored tariff
     * links.
     */
    private final TariffLinksDao tariffsDao;

    public NbiClient(NbiPool nbiPool, PortalDatabase database) {
        this.nbiPool = nbiPool;
        this.tariffsDao = database.getTariffLinks();
    }

    /**
     * Combines the two lists with ListUtils.sum. Each list comes from its own NBI call and is
     * already marked by fillWithPortalParams.
     */
    public List<RadiusTariff> getFullTariffList(Portal portal, UserBean userBean) throws Exception {
        List<RadiusTariff> linked = getLinkedTariffList(portal, userBean);
        List<RadiusTariff> available = getAvailableTariffList(portal, userBean);

        return ListUtils.sum(linked, available);
    }

    public List<RadiusTariff> getLinkedTariffList(Portal portal, UserBean userBean) throws Exception {

        // Queries by portal name only, with the domain list left null.
        NbiCodeTariffExtendedResponse response = retrieveTariffsV5(portal.getName(), null);

        List<RadiusTariff> radiusTariffs = NbiResponseConverter.convertTariffs(response);

        return fillWithPortalParams(radiusTariffs, portal, userBean);
    }

    public List<RadiusTariff> getAvailableTariffList(Portal portal, UserBean userBean) throws Exception {
        // Each of the user's access scopes becomes a domain string for the query, which passes a
        // null portal. A user with no scopes sends an empty domain list.
        List<String> domains = userBean.getScopes().stream()
                .map(AccessScope::toDomainString)
                .collect(Collectors.toList());
        NbiCodeTariffExtendedResponse response = retrieveTariffsV5(null, domains);

        List<RadiusTariff> radiusTariffs = NbiResponseConverter.convertTariffs(response);

        return fillWithPortalParams(radiusTariffs, portal, userBean);
    }

    public List<RadiusTariff> getTariffListByType(String type, Portal portal, UserBean userBean) throws Exception {

        final NbiCodeTariffIncludeBrasResponse response;

        RadiusNbiClient nbiClient = nbiPool.borrowObject();
        try {
            // The locale is set on the borrowed client before its port is used.
            nbiClient.setLocale(Locale.ENGLISH);
            // Only the last argument is filled: a single attribute named by the type parameter
            // with value "true".
            response = nbiClient.getPort().retrieveTariffListV2(
                    null,
                    null,
                    null,
                    Collections.singletonList(new NbiAttr() {{
                        setName(type);
                        setValue("true");
                    }})
            );
            Objects.requireNonNull(response, "RetrieveTariffListV2 returned null");
            // A non-zero code raises NbiException; the finally block still returns the client to
            // the pool.
            if (response.getCode() != 0) {
                throw new NbiException(response, "retrieveTariffListV2");
            }
        } finally {
            nbiPool.returnObject(nbiClient);
        }

        List<RadiusTariff> radiusTariffs = new ArrayList<>();
        // A null payload leaves the list empty, and it still passes through fillWithPortalParams.
        if (Objects.nonNull(response.getResponse())) {
            response.getResponse().getItem().forEach(tariff -> {

                RadiusTariff radiusTariff = new RadiusTariff(tariff.getTariffCode(), null) {{
                    setName(tariff.getTariffName());
                    setDescr(tariff.getTariffDescr());
                    setDomain(tariff.getTariffDomain());
                    setCreateDate(tariff.getCreateDate().toGregorianCalendar());
                    setDeactivated(tariff.isDeactivated());
                }};

                // Each of the six attribute groups is paired with its ParamType, so every
                // attribute is stored under the group it came from. Null groups are skipped.
                Arrays.asList(
                        Pair.of(RadiusTariff.ParamType.portal, tariff.getPortal()),
                        Pair.of(RadiusTariff.ParamType.bras, tariff.getBras()),
                        Pair.of(RadiusTariff.ParamType.check, tariff.getCheck()),
                        Pair.of(RadiusTariff.ParamType.reply, tariff.getReply()),
                        Pair.of(RadiusTariff.ParamType.groupcheck, tariff.getGroupcheck()),
                        Pair.of(RadiusTariff.ParamType.groupreply, tariff.getGroupreply()))
                        .forEach(attributesByType -> {
                            if (Objects.nonNull(attributesByType.getValue())) {

                                // The type is set when any group holds an attribute whose name
                                // equals it; e.g. for type "x", a bras group with attribute "x"
                                // sets type "x".
                                if (attributesByType.getValue().getAttr().stream()
                                        .anyMatch(nbiAttr -> nbiAttr.getName().equals(type))) {
                                    radiusTariff.setType(type);
                                }

                                attributesByType.getValue().getAttr()
                                        .forEach(nbiAttr -> radiusTariff.addParam(attributesByType.getKey(),
                                                nbiAttr.getName(),
                                                nbiAttr.getValue())
                                        );
                            }
                        });

                // A tariff is kept only if the type was found in one of its groups.
                if (Objects.nonNull(radiusTariff.getType())) {
                    radiusTariffs.add(radiusTariff);
                }
            });
        }

        // Keeps only tariffs linked to this portal or within the user's access scopes.
        return fillWithPortalParams(radiusTariffs, portal, userBean).stream()
                .filter(tariff -> tariff.isLinked() || tariff.getAccess())
                .collect(Collectors.toList());
    }

    /**
     * Codes 0 and 55 both count as a usable answer, and any other code raises NbiException. Errors
     * that are not CyberixException are wrapped in SystemErrorException with the removal error
     * message.
     */
    public List<NbiNameDomain> checkLinkedSsids(String portalName) throws CyberixException {

        final NbiCodeNameDomainResponse response;
        try {
            // The borrow happens inside the outer try, so a failure to get a client is also
            // wrapped as SystemErrorException.
            RadiusNbiClient nbiClient = nbiPool.borrowObject();
            try {
                nbiClient.setLocale(Locale.ENGLISH);
                response = nbiClient.getPort().retrieveSSIDListByWebPortal2(portalName);
                Objects.requireNonNull(response, "retrieveSSIDListByWebPortal returned null");

                int code = response.getCode();
                if (code != 0 && code != 55) {
                    throw new NbiException(response, "retrieveSSIDListByWebPortal");
                }
            } finally {
                nbiPool.returnObject(nbiClient);
            }
        } catch (CyberixException e) {
            // A CyberixException is rethrown as it is, so the generic branch below does not wrap
            // it a second time.
            throw e;
        } catch (Exception e) {
            throw new SystemErrorException(e, MessageService.getMessage("portal.remove.nbi_error"));
        }

        // A null payload gives a new empty list rather than null.
        if (response.getResponse() == null) {
            return new ArrayList<>();
        }
        return response.getResponse().getItem();
    }

    /**
     * True only for code 0. Any other code gives false rather than an exception. A null response
     * or a call failure throws SystemErrorException, unless it is already a CyberixException.
     */
    public boolean checkDomainExists(String portalName) throws CyberixException {

        final NbiCodeDomainResponse response;
        try {
            RadiusNbiClient nbiClient = nbiPool.borrowObject();
            try {
                nbiClient.setLocale(Locale.ENGLISH);
                response = nbiClient.getPort().retrieveDomain(portalName);
                Objects.requireNonNull(response, "retrieveDomain returned null");

                int code = response.getCode();
                // The finally block returns the client to the pool before this value reaches the
                // caller.
                return code == 0;
            } finally {
                nbiPool.returnObject(nbiClient);
            }
        } catch (CyberixException e) {
            throw e;
        } catch (Exception e) {
            throw new SystemErrorException(e, MessageService.getMessage("portal.remove.nbi_error"));
        }
    }

    /**
     * Changes the given tariffs in place and returns the same list.
     */
    private List<RadiusTariff> fillWithPortalParams(List<RadiusTariff> radiusTariffs, Portal portal, UserBean userBean) {

        // Links are keyed by tariff code; Collectors.toMap throws IllegalStateException if two
        // links share a code.
        Map<String, TariffLink> portalTariffs = tariffsDao.getLinks(portal.getId()).stream()
                .collect(Collectors.toMap(TariffLink::getCode, Function.identity()));

        for (RadiusTariff radiusTariff : radiusTariffs) {
            // A tariff with no stored link keeps its linked, label and link values unchanged.
            Optional.ofNullable(portalTariffs.get(radiusTariff.getCode()))
                    .ifPresent(link -> {
                        radiusTariff.setLinked(true);
                        radiusTariff.setLabel(link.getDisplayName());
                        radiusTariff.setLink(link);
                    });
            // Access is set on every tariff, linked or not, from the scope parsed from the
            // tariff's domain.
            AccessScope tariffScope = AccessScope.fromDomainString(radiusTariff.getDomain());
            radiusTariff.setAccess(userBean.hasAccess(tariffScope));
            // A tariff counts as paid only when the Cyberix-Tariff-Price portal parameter exists and
            // has a non-null value.
            RadiusParam priceParam = radiusTariff.getPortalsParams() != null
                    ? radiusTariff.getPortalsParams().get("Cyberix-Tariff-Price")
                    : null;
            // Paid is only ever set to true here and is never reset to false.
            if (priceParam != null && priceParam.getValue() != null) {
                radiusTariff.setPaid(true);
            }
        }

        return radiusTariffs;
    }

    @NotNull
    private NbiCodeTariffExtendedResponse retrieveTariffsV5(String portal, List<String> domains) throws Exception {
        final NbiCodeTariffExtendedResponse response;

        RadiusNbiClient nbiClient = nbiPool.borrowObject();
        try {
            nbiClient.setLocale(Locale.ENGLISH);
            response = nbiClient.getPort().retrieveTariffListV5(
                    portal,
                    domains
            );
            Objects.requireNonNull(response, "RetrieveTariffListV5 returned null");
            if (response.getCode() != 0) {
                throw new NbiException(response, "retrieveTariffListV5");
            }
        } finally {
            nbiPool.returnObject(nbiClient);
        }

        // Not null, because requireNonNull has already passed.
        return response;
    }

    /**
     * Asks NBI to invalidate the portal database cache. A non-zero code raises NbiException.
     */
    public void invalidateCache() throws Exception {

        RadiusNbiClient nbiClient = nbiPool.borrowObject();
        try {
            nbiClient.setLocale(Locale.ENGLISH);
            NbiResponse response = nbiClient.getPort().invalidatePortalDatabaseCache();

            Objects.requireNonNull(response, "InvalidatePortalDatabaseCache returned null");

            if (response.getCode() != 0) {
                throw new NbiException(response, "invalidatePortalDatabaseCache");
            }
        } finally {
            nbiPool.returnObject(nbiClient);
        }
    }
}
