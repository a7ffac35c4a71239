/*
 * Returns JSON metadata about gallery resources for the current user. The request can ask for one
 * resource by id, or for a paged, searchable, sortable list filtered by MIME type. getResources
 * turns the request parameters into either a single checked lookup or a ResourceQuery bounded by
 * the user's access scopes. getResourcesMeta then turns each resource into a JSON object with an
 * edit flag. When usages is requested, that object also lists the portals and link names that
 * refer to the resource. A null fetch result becomes a success=false reply; otherwise the reply
 * carries the total count and a resources array.
 */
package org.cyberix.portal.admin.handler;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Resource;
import org.cyberix.portal.core.ResourceLink;
import org.cyberix.portal.core.queries.FetchPage;
import org.cyberix.portal.core.queries.FetchResult;
import org.cyberix.portal.core.queries.Sort;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.MimeType;
import org.cyberix.portal.core.resource.ResourceQuery;
import org.cyberix.portal.core.resource.ResourceSortField;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.ResourceLinksDao;
import org.cyberix.portal.database.dao.ResourcesDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.SystemErrorException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.context.request.ServletRequestAttributes;

@AsyncHandler(action = "load_resources_meta")
public class LoadResourcesMetaHandler extends AbstractConstructorHandler {

    private static final Logger logger = LogManager.getFormatterLogger(LoadResourcesMetaHandler.class);

    private final ResourcesDao resourcesDao;
    private final ResourceLinksDao resourceLinksDao;

    public LoadResourcesMetaHandler(final PortalDatabase database) {
        super(database);

        this.resourceLinksDao = database.getResourceLinks();
        this.resourcesDao = database.getResources();
    }

    @Override
    public Void handle(final ServletRequestAttributes data) throws CyberixException {
        HttpServletRequest request = data.getRequest();

        UserBean userBean = UserBeanSecurityContext.getCurrentUser();

        // BooleanUtils.toBoolean accepts "true", "yes" or "on" in any case; a missing parameter
        // means false, and the per-resource link queries are then skipped.
        boolean needUsages = BooleanUtils.toBoolean(request.getParameter("usages"));

        // A null fetch result covers three cases: the requested resource does not exist, access
        // to it is denied, or neither resource-id nor type-pattern was given.
        JSONObject result = null;
        FetchResult<Resource> resources = getResources(userBean, request);
        if (resources == null) {
            result = new JSONObject();
            result.put("success", false);
            result.put("error", "No resource found");
        } else {
            result = getResourcesMeta(userBean, resources, needUsages);
        }

        try {
            result.write(data.getResponse().getWriter());
            return null;
        } catch (Exception t) {
            logger.error("System error", t);
            throw new SystemErrorException(
                    t,
                    MessageService.getMessage("error.system")
            );
        }
    }

    /**
     * Получить список ресурсов.
     */
    private FetchResult<Resource> getResources(final UserBean userBean, final HttpServletRequest request) {
        // NumberUtils.toInt yields 0 for a missing or non-numeric value, so a bad resource-id
        // falls through to the type-pattern branch.
        int resourceId = NumberUtils.toInt(request.getParameter("resource-id"));
        int offset = NumberUtils.toInt(request.getParameter("offset"));
        // limit defaults to 1, so a list request without a limit returns at most one resource per
        // page.
        int limit = NumberUtils.toInt(request.getParameter("limit"), 1);

        String typePattern = request.getParameter("type-pattern");
        String searchString = request.getParameter("search");

        String order = request.getParameter("order");
        String sort = request.getParameter("sort");
        List<AccessScope> accessScope;
        // Superusers query from the ROOT scope; everyone else is bounded by their own scope list.
        if (userBean.hasAuthority(Authorities.SUPERUSER)) {
            accessScope = Collections.singletonList(AccessScope.ROOT);
        } else{
            accessScope = userBean.getScopes();
        }

        if (resourceId > 0) {
            // has() is checked first, so get() is called only for an id that exists.
            Resource resource = resourcesDao.has(resourceId) ? resourcesDao.get(resourceId) : null;
            // Superusers skip the scope check. Others get null, which is the same reply as for a
            // missing resource, so the two cases are not told apart.
            if (resource == null
                    || (!userBean.hasAuthority(Authorities.SUPERUSER)
                    && !userBean.hasAccess(resource.getScope()))) {
                return null;
            }
            // A single hit is reported with a total count of 1.
            return new FetchResult<>(Collections.singletonList(resource), 1);
        } else {
            // With neither a positive resource-id nor a type-pattern, control reaches the final
            // return null.
            if (typePattern != null) {
                ResourceQuery query = new ResourceQuery(accessScope);

                // The pattern is split on commas with no trimming. For example,
                // "image/png,image/jpeg" yields two types, while "image/png, image/jpeg" passes "
                // image/jpeg" to parse.
                MimeType[] mimeTypes = Stream.of(typePattern.split(","))
                        .map(MimeType::parse)
                        .toArray(MimeType[]::new);
                query.setTypes(mimeTypes);

                Sort<ResourceSortField> sortField = null;

                // Without a sort parameter, a null Sort is passed to the DAO. The flag given to
                // Sort is true only when order is exactly "asc".
                if (sort != null) {
                    ResourceSortField orderField = ResourceSortField.fromString(sort);
                    sortField = new Sort<>(orderField, "asc".equals(order));
                }

                query.setSearchString(searchString);

                // offset and limit both come from the request. offset defaults to 0, and limit
                // defaults to 1.
                FetchPage page = FetchPage.withOffset(offset, limit);

                return resourcesDao.getList(page, query, sortField);
            }
        }

        return null;
    }

    private JSONObject getResourcesMeta(
            final UserBean userBean,
            final FetchResult<Resource> resources,
            boolean needUsages
    ) {
        JSONObject result = new JSONObject();

        result.put("success", true);
        // total is the count reported by the fetch result, which can exceed the number of
        // resources in the returned page.
        result.put("total", resources.getTotalCount());

        JSONArray array = new JSONArray();
        for (Resource resource : resources) {
            JSONObject resourceJson = new JSONObject();
            resourceJson.put("id", resource.getId());
            resourceJson.put("filename", resource.getFileName());
            // The creation time is sent as whole epoch seconds.
            resourceJson.put("created", resource.getCreatedAt().getEpochSecond());
            resourceJson.put("mimeType", resource.getType());

            resourceJson.put("metaData", resource.getMetaData().toJson());
            resourceJson.put("description", resource.getDescription());

            AccessScope scope = resource.getScope();
            boolean canEdit;
            // ROOT-scoped resources are editable only by superusers. Other resources need both
            // access to their scope and gallery write authority.
            if (scope.equals(AccessScope.ROOT)) {
                canEdit = userBean.hasAuthority(Authorities.SUPERUSER);
            } else {
                canEdit = userBean.hasAccess(scope)
                        && userBean.hasAuthority(Authorities.GALLERY.write());
            }

            resourceJson.put("scope", scope.toDomainString());
            resourceJson.put("canEdit", canEdit);

            if (needUsages) {
                // One link query runs per listed resource, and only when usages is requested.
                List<ResourceLink> resourceLinks = resourceLinksDao.getAll(resource.getId());
                Map<String, Set<String>> map = new HashMap<>();
                for (ResourceLink resourceLink : resourceLinks) {
                    LinkKey key = resourceLink.getKey();
                    // Each link's portal is looked up by id so that link names can be grouped
                    // under the portal name.
                    String portalName = portalsDao.get(key.getPortalId()).getName();
                    Set<String> linkSet;
                    // Names are grouped per portal, and the Set drops duplicates. For example,
                    // links "logo" and "bg" on portal "main" give {"main":["logo","bg"]}, in no
                    // fixed order.
                    if (map.get(portalName) != null) {
                        linkSet = map.get(portalName);
                    } else {
                        linkSet = new HashSet<>();
                        map.put(portalName, linkSet);
                    }
                    linkSet.add(key.getName().value());
                }
                // org.json wraps each Set as a JSON array inside the usages object.
                resourceJson.put("usages", new JSONObject(map));
            }

            array.put(resourceJson);
        }

        result.put("resources", array);

        return result;
    }
}
