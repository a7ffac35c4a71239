/*
 * Answers the "get_resource_links" action by returning, as JSON, the resources linked to one
 * portal under a given link name and language. The portal is looked up by name after the read
 * check. A missing portal or one outside the user's scopes gives "success" false with an error.
 * Otherwise each link for the key is kept only when its schedule id matches the requested one, and
 * its resource's metadata goes into "array". Every outcome is written to the response, and a write
 * failure is logged and rethrown as SystemErrorException.
 */
package org.cyberix.portal.admin.handler;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.tools.AuthorityTools;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.Resource;
import org.cyberix.portal.core.ResourceLink;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.ResourceLinksDao;
import org.cyberix.portal.database.dao.ResourcesDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.SystemErrorException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.ServletRequestAttributes;

@AsyncHandler(action = "get_resource_links")
public class GetResourceLinksHandler extends AbstractConstructorHandler {
	private static final Logger logger = LogManager.getFormatterLogger(GetResourceLinksHandler.class);

	private final ResourceLinksDao resourceLinksDao;
	private final ResourcesDao resourcesDao;

	@Autowired
	public GetResourceLinksHandler(PortalDatabase database) {
		super(database);
		this.resourceLinksDao = database.getResourceLinks();
		this.resourcesDao = database.getResources();
	}

	@Override
	public Void handle(ServletRequestAttributes data) throws CyberixException {
		HttpServletRequest request = data.getRequest();
		String portalName = request.getParameter("portal");
		String linkName = request.getParameter("linkName");
		String langKey = request.getParameter("lang");
		// A missing or non-numeric scheduleId becomes -1, which selects links that have no
		// schedule.
		int scheduleId = NumberUtils.toInt(request.getParameter("scheduleId"), -1);

		AuthorityTools.checkReadAuthority(Authorities.PORTAL_APPEARANCE);
		UserBean userBean = UserBeanSecurityContext.getCurrentUser();
		// Read once here and reused for every resource's "canEdit" flag.
		boolean canWriteGallery = userBean.hasAuthority(Authorities.GALLERY.write());

		JSONObject result = new JSONObject();
		Portal portal = portalsDao.findByName(portalName);
		if (portal == null) {
			result.put("success", false);
			result.put("error", MessageService.getMessage("portal.edit.no_such_name", portalName));
		} else if (!userBean.hasAccess(portal.getScope())) {
			result.put("success", false);
			result.put("error", "You have no access to this portal");
		} else {
			LinkKey key = new LinkKey(portal.getId(), LinkName.byValue(linkName), PortalLanguage.byTag(langKey));
			List<ResourceLink> resourceLinks = resourceLinksDao.get(key);
			JSONArray array = new JSONArray();
			// The array is attached before it is filled, and the entries added later still appear
			// in the output.
			result.put("array", array);
			result.put("success", true);
			for (ResourceLink resourceLink : resourceLinks) {
				JSONObject resourceJson = new JSONObject();
				Integer resourceScheduleId = resourceLink.getScheduleId();
				// Params are parsed for every link, including links the schedule filter drops.
				JSONObject linkParams = new JSONObject(resourceLink.getParams());
				// A null schedule maps to -1. For example, with no scheduleId in the request, both
				// sides are -1 and the link is kept.
				int resourceScheduleIdValue = resourceScheduleId == null ? -1 : resourceScheduleId;
				if (resourceScheduleIdValue == scheduleId) {
					// One resource lookup is made for each matching link.
					Resource resource = resourcesDao.get(resourceLink.getResourceId());
					AccessScope scope = resource.getScope();
					resourceJson.put("name", resource.getFileName());
					resourceJson.put("scope", scope.toDomainString());
					// Editing needs gallery write authority and access to this resource's own
					// scope.
					resourceJson.put("canEdit", canWriteGallery && userBean.hasAccess(scope));
					resourceJson.put("id", resource.getId());
					resourceJson.put("description", resource.getDescription());
					// Equal to the link's schedule, since only matching links reach this point.
					resourceJson.put("scheduleId", scheduleId);
					resourceJson.put("mimeType", resource.getType());
					resourceJson.put("params", linkParams);
					array.put(resourceJson);
				}
			}
		}
		try {
			// Failure results and success results both leave through this single write.
			result.write(data.getResponse().getWriter());
			return null;
		} catch (Exception e) {
			logger.error("System error", e);
			throw new SystemErrorException(e, MessageService.getMessage("error.system"));
		}
	}
}
