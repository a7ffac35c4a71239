/*
 * Handles the "get_portals" action, which returns one page of the virtual portals the current user
 * may see. Filtering, paging, sorting and name exclusions come from request parameters, and the
 * search text is saved in the session. Each listed portal is reported with its name, domain-style
 * scope, id and the number of its tariff links. The total count of the fetch result is returned
 * alongside the page.
 */
package org.cyberix.portal.admin.handler;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.portal.PortalQuery;
import org.cyberix.portal.core.portal.PortalSortField;
import org.cyberix.portal.core.queries.FetchPage;
import org.cyberix.portal.core.queries.FetchResult;
import org.cyberix.portal.core.queries.Sort;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.TariffLinksDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.SystemErrorException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Handler for action "get_portals"
 */
@AsyncHandler(action = "get_portals")
public class GetAvailablePortalsHandler extends AbstractConstructorHandler {
    private static final Logger logger = LogManager.getFormatterLogger(GetAvailablePortalsHandler.class);
    /**
     * Used once per listed portal to count that portal's tariff links.
     */
    private final TariffLinksDao tariffLinksDao;


    @Autowired
    public GetAvailablePortalsHandler(PortalDatabase database) {
        super(database);

        tariffLinksDao = database.getTariffLinks();
    }

    private FetchResult<Portal> getPortalList(UserBean userBean, HttpServletRequest request) {
        String searchString = request.getParameter("search");
        // NumberUtils.toInt falls back to the default when the parameter is missing or not a
        // number, so a bad "limit" gives 20 and a bad "offset" gives 0.
        int limit = NumberUtils.toInt(request.getParameter("limit"), 20);
        int offset = NumberUtils.toInt(request.getParameter("offset"), 0);
        String sort = request.getParameter("sort");
        String order = request.getParameter("order");
        String[] excludedNames = request.getParameterValues("excluded_names[]");

        logger.debug("GetAvailablePortals: filter by name = '%s'", searchString);
        // The search text is stored on every call, so a request without "search" stores null under
        // "portal.filter".
        request.getSession().setAttribute("portal.filter", searchString);

        List<AccessScope> accessScopes;
        // Superusers query under the ROOT scope; everyone else is limited to the scopes held on
        // their UserBean.
        if (userBean.hasAuthority(Authorities.SUPERUSER)) {
            accessScopes = Collections.singletonList(AccessScope.ROOT);
        } else {
            accessScopes = userBean.getScopes();
        }
        PortalQuery query = new PortalQuery(accessScopes);
        Sort<PortalSortField> sortField = null;
        // Sorting applies only when "sort" is given; "asc" passes true, and any other value or a
        // missing "order" passes false.
        if (sort != null) {
            PortalSortField orderField = PortalSortField.fromString(sort);
            sortField = new Sort<>(orderField, "asc".equals(order));
        }

        if (searchString != null) {
            query.setSearchString(searchString);
        }
        // Portals named in "excluded_names[]" are left out of the result.
        if (excludedNames != null) {
            query.setExcludedNames(Arrays.asList(excludedNames));
        }

        FetchPage page = FetchPage.withOffset(offset, limit);
        return portalsDao.getList(page, query, sortField);
    }

    @Override
    public Void handle(ServletRequestAttributes data) throws CyberixException {
        try {
            UserBean userBean = UserBeanSecurityContext.getCurrentUser();
            HttpServletRequest request = data.getRequest();

            JSONObject result = new JSONObject();
            JSONArray array = new JSONArray();
            FetchResult<Portal> portalList = getPortalList(userBean, request);
            // "total" comes from the fetch result's total count, not from the number of portals
            // put into the array.
            long total = portalList.getTotalCount();
            // The tariff count is fetched with a separate lookup for each portal on the page, so a
            // page of 20 makes 20 lookups.
            portalList.forEach(portal -> array.put(new JSONObject()
                            .put("name", portal.getName())
                            .put("scope", portal.getScope().toDomainString())
                            .put("tariffs", tariffLinksDao.getLinks(portal.getId()).size())
                            .put("id", portal.getId())));
            result.put("portals", array);
            result.put("total", total);
            result.put("success", true);

            result.write(data.getResponse().getWriter());
            return null;
        } catch (Exception e) {
            logger.error("System error", e);
            throw new SystemErrorException(e, MessageService.getMessage("error.system"));
        }
    }

}
