/*
 * Handles the "access_lists" action by branching on the "command" request parameter. "set" stores
 * the name and domain of the DEF and MAC access lists in the portal's ACCESS_LIST properties.
 * "get" reads one of them back. "get_all" pages through access lists fetched from NBI and keeps
 * only those in domains the user may access. Every branch produces a JSON object written to the
 * response writer, and an unknown command yields success false.
 */
package org.cyberix.portal.admin.handler;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.admin.service.nbi.EpcNbiUtils;
import org.cyberix.portal.admin.service.nbi.NbiSsoPool;
import org.cyberix.portal.admin.tools.AuthorityTools;
import org.cyberix.portal.commons.rpc.PortalCache;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AccessListProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.SystemErrorException;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.radius.nbi.object.response.pcrf.userlists.xsd.NbiHotspotAccessList;
import org.cyberix.radius.nbi.object.response.pcrf.userlists.xsd.NbiHotspotAccessListArray;
import org.cyberix.radius.nbi.object.response.pcrf.userlists.xsd.NbiHotspotAccessListsResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.ServletRequestAttributes;

@AsyncHandler(action = "access_lists")
public class AccessListManageHandler extends AbstractConstructorHandler {
    private static final Logger logger = LogManager.getFormatterLogger(AccessListManageHandler.class);

    /**
     * Maps the "list" request parameter, upper-cased, to the property that holds that list's name
     * and domain. Any other value makes valueOf throw IllegalArgumentException.
     */
    public enum AccessListType {
        MAC(AccessListProperties.MAC_LIST_PARAMS),
        DEF(AccessListProperties.DEF_LIST_PARAMS);

        private final Property<JSONObject> property;

        AccessListType(Property<JSONObject> property) {
            this.property = property;
        }

        public Property<JSONObject> getProperty() {
            return property;
        }
    }

    /**
     * Supplies pooled NBI clients. Each one is borrowed for a single call and returned afterwards.
     */
    private final NbiSsoPool nbiPoolWrapper;
    private final PropertiesDao propertiesDao;
    private final PortalService portalService;

    @Autowired
    public AccessListManageHandler(
            final NbiSsoPool nbiPoolWrapper,
            final PortalDatabase database, final PortalService portalService) {
        super(database);
        this.nbiPoolWrapper = nbiPoolWrapper;
        this.propertiesDao = database.getProperties();
        this.portalService = portalService;
    }

    private NbiHotspotAccessListsResponse getAccessLists(
            final String filter, final String domain, final Integer count, final Integer offset, final String orderBy,
            final String orderType, AccessListType listType)
            throws Exception {

        // NBI takes a 1-based page number, derived by integer division. Offset 40 with count 20
        // gives page 3, and offset 30 with count 20 gives page 2, so offsets round down to a page
        // start. Count must be non-zero.
        final int page = (offset / count) + 1;
        final RadiusNbiClient nbiClient = nbiPoolWrapper.getClientWithSsoRealUsername();
        // The finally block returns the borrowed client to the pool even when the NBI call or the
        // response check throws.
        try {
            NbiHotspotAccessListsResponse response;
            // MAC lists and DEF lists come from separate NBI operations that take the same
            // arguments.
            if (listType == AccessListType.MAC) {
                response = nbiClient.getPort().retrieveHotspotAccessLists(filter, domain, count, page, orderBy, orderType);
            } else {
                response = nbiClient.getPort().retrieveHotspotDefAccessLists(filter, domain, count, page, orderBy, orderType);
            }
            EpcNbiUtils.checkNbiResponse(response);
            return response;
        } finally {
            nbiPoolWrapper.returnClientToPool(nbiClient);
        }
    }

    private JSONObject handleGetAll(HttpServletRequest request) throws Exception {
        UserBean userBean = UserBeanSecurityContext.getCurrentUser();
        String searchString = request.getParameter("search");
        // Paging defaults to 20 items from offset 0 when the parameter is missing or not a number.
        // A limit of zero also falls back to 20 items.
        int limit = NumberUtils.toInt(request.getParameter("limit"), 20);
        // Besides the default, this keeps the page calculation in getAccessLists from dividing by
        // zero.
        if (limit == 0) {
            limit = 20;
        }
        int offset = NumberUtils.toInt(request.getParameter("offset"), 0);
        String sortString = request.getParameter("sort");
        String domain = request.getParameter("domain");
        String order = request.getParameter("order");
        String listParam = request.getParameter("list");

        // A missing "list" parameter fails here with NullPointerException from toUpperCase, and an
        // unknown value fails with IllegalArgumentException.
        AccessListType listType = AccessListType.valueOf(listParam.toUpperCase());

        JSONObject result = new JSONObject();
        JSONArray array = new JSONArray();
        NbiHotspotAccessListsResponse response = getAccessLists(searchString, domain, limit, offset, sortString, order, listType);

        // The total is parsed from the response detail and becomes 0 when it is absent or not
        // numeric. It is NBI's count before the domain filter below, so it can exceed the number
        // of lists returned.
        int total = NumberUtils.toInt(response.getDetail(), 0);
        NbiHotspotAccessListArray profiles = response.getProfiles();

        List<NbiHotspotAccessList> nbiHotspotAccessLists = profiles.getProfiles();

        // Items without a domain are dropped, and the rest are kept only if the user holds their
        // scope.
        nbiHotspotAccessLists.stream()
                .filter(item -> item.getDomain() != null && userBean.hasAccess(AccessScope.fromDomainString(item.getDomain())))
                .forEach(list -> {
                    array.put(new JSONObject().put("name", list.getName())
                            .put("list_type", list.getListType())
                            .put("domain", list.getDomain()));
                });

        result.put("lists", array);
        result.put("total", total);
        result.put("success", true);

        return result;
    }

    private JSONObject handleSet(HttpServletRequest request) throws CyberixException {
        // getPortal checks the user's scope access first, then write authority on portal settings
        // is required.
        Portal portal = getPortal(request);
        AuthorityTools.checkWriteAuthority(Authorities.PORTAL_SETTINGS, portal);

        String defListName = request.getParameter("def.name");
        String defListDomain = request.getParameter("def.domain");
        String macListName = request.getParameter("mac.name");
        String macListDomain = request.getParameter("mac.domain");

        // With org.json, putting a null value removes the key, so a missing parameter leaves that
        // field out of the stored object.
        JSONObject defPropertyValue = new JSONObject();
        defPropertyValue.put("name", defListName);
        defPropertyValue.put("domain", defListDomain);

        JSONObject macPropertyValue = new JSONObject();
        macPropertyValue.put("name", macListName);
        macPropertyValue.put("domain", macListDomain);

        // A read-modify-write: the portal's existing ACCESS_LIST values are loaded so that only
        // the two list properties change.
        Values properties = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.ACCESS_LIST, portal.getId());
        Values.Mutable propertiesMut = properties.toMutable();
        propertiesMut.set(AccessListType.DEF.property, defPropertyValue);
        propertiesMut.set(AccessListType.MAC.property, macPropertyValue);
        
        propertiesDao.setProperties(propertiesMut, portal.getId());

        // The cache is cleared after saving so that readers pick up the new values.
        portalService.invalidateCache(PortalCache.PROPERTIES);

        JSONObject result = new JSONObject();
        result.put("success", true);
        return result;
    }

    private JSONObject handleGet(HttpServletRequest request) throws CyberixException {
        Portal portal = getPortal(request);
        String listParam = request.getParameter("list");
        Objects.requireNonNull(listParam, "Missing \"list\" parameter");

        AccessListType listType = AccessListType.valueOf(listParam.toUpperCase());

        Values properties = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.ACCESS_LIST, portal.getId());
        JSONObject property = properties.get(listType.getProperty());

        JSONObject result = new JSONObject();
        result.put("success", true);
        // "value" is included only when a non-empty object is stored. Otherwise the reply carries
        // just success true.
        if (property != null && property.length() != 0)
            result.put("value", property);

        return result;
    }

    @Override
    public Void handle(final ServletRequestAttributes data) throws Exception {
        HttpServletRequest request = data.getRequest();
        String command = request.getParameter("command");

        JSONObject result;
        // A missing command makes the string switch throw NullPointerException before any branch
        // runs.
        switch (command) {
            case "set": {
                result = handleSet(request);
                break;
            }
            case "get_all": {
                result = handleGetAll(request);
                break;
            }
            case "get": {
                result = handleGet(request);
                break;
            }
            default: {
                result = new JSONObject().put("success", false).put("error", "Unknown action command");
            }
        }


        // Each branch result, including the unknown-command error, is written the same way, and an
        // I/O failure becomes a SystemErrorException.
        try {
            result.write(data.getResponse().getWriter());
        } catch (IOException e) {
            logger.error("System error", e);
            throw new SystemErrorException(e, MessageService.getMessage("error.system"));
        }
        return null;
    }
}
