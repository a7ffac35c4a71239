/*
 * Handles the "copy_portal" action, which creates a new virtual portal from an existing one. The
 * caller must hold the MANAGEMENT authority and have access to the source portal's scope. A free
 * name is built as the source name plus "_" and the lowest unused positive index, found among
 * existing portals matching that pattern. The inherited createPortal then builds the copy with the
 * requested domain. The handler answers with JSON carrying the new name, the source scope and a
 * success flag, then records a PORTAL_COPY user action.
 */
package org.cyberix.portal.admin.handler;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.admin.components.NbiClient;
import org.cyberix.portal.admin.log.PortalAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.portal.PortalQuery;
import org.cyberix.portal.core.queries.FetchPage;
import org.cyberix.portal.core.queries.FetchResult;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.MessageException;
import org.cyberix.portal.exception.SystemErrorException;
import org.json.JSONObject;
import org.springframework.web.context.request.ServletRequestAttributes;

@AsyncHandler(action = "copy_portal")
public class CopyVirtualPortalHandler extends ModifyVirtualPortalHandler {
    private static final Logger logger = LogManager.getFormatterLogger(CopyVirtualPortalHandler.class);


    public CopyVirtualPortalHandler(PortalDatabase database,
                                    PortalService portalService,
                                    NbiClient nbiClient,
                                    UserActionsLogger userActionsLogger) {
        super(database, nbiClient, portalService, userActionsLogger);
    }

    @Override
    public Void handle(ServletRequestAttributes data) throws CyberixException {
        UserBean userBean = UserBeanSecurityContext.getCurrentUser();
        // The authority check comes before any request parameter is read, so unauthorised callers
        // never reach the database.
        if (!userBean.hasAuthority(Authorities.MANAGEMENT)) {
            throw new MessageException("You have no rights to manage portals");
        }

        HttpServletRequest request = data.getRequest();
        HttpSession session = request.getSession();
        String sourcePortalName = request.getParameter("portal");
        String portalDomain = request.getParameter("domain");

        JSONObject result = new JSONObject();

        // The "portal" parameter names the source; if it is absent or unknown the lookup gives
        // null and the else branch rejects the request.
        Portal basisForCreatePortal = portalsDao.findByName(sourcePortalName);
        if (basisForCreatePortal != null) {
            AccessScope accessScope = basisForCreatePortal.getScope();
            // Access is checked against the source portal's scope, and that same scope is echoed
            // back in the response.
            if (!userBean.hasAccess(accessScope)) {
                throw new MessageException("You have no access to this virtual portal");
            }
            String portalName = getCopyPortalName(sourcePortalName);
            result.put("name", portalName);
            result.put("scope", accessScope);
            logger.debug("portalName = '%s', portalDomain = '%s'", portalName, portalDomain);
            // The copy is created before the response is written, so a failure while writing or
            // logging below does not undo the new portal.
            Portal createdPortal = createPortal(portalName, portalDomain, basisForCreatePortal, session);
            result.put("success", true);
            try {
                // The JSON is written first and the action logged afterwards, so any exception
                // from either step is turned into a SystemErrorException with the generic system
                // error message.
                result.write(data.getResponse().getWriter());
                // log event
                userActionsLogger.logWithDefaultMessage(PortalAction.PORTAL_COPY, createdPortal);
                return null;
            } catch (Exception t) {
                logger.error("System error", t);
                throw new SystemErrorException(t, MessageService.getMessage("error.system"));
            }
        }else {
            throw new MessageException("Non-initialized portal in request");
        }

        }

    private String getCopyPortalName(String sourcePortalName) throws MessageException {
        // The search runs under AccessScope.ROOT rather than the user's scopes, so copies in every
        // scope count when picking the index.
        PortalQuery query = new PortalQuery(Collections.singletonList(AccessScope.ROOT));
        // Only names made of the source name, an underscore and digits match; for source "shop"
        // this gives ^shop_[0-9]+$, so "shop_2" matches and "shop_x" does not.
        String portalNameRegexp = String.format("^%s_[0-9]+$", sourcePortalName);
        query.setNameRegexp(portalNameRegexp);
        // A second lookup of the source name raises the "no such name" message if the portal is
        // gone by the time the name is built.
        Portal sourcePortal = portalsDao.findByName(sourcePortalName);
        if (sourcePortal == null) {
            throw new MessageException(MessageService.getMessage("portal.edit.no_such_name", sourcePortalName));
        }
        FetchPage page = FetchPage.all();
        FetchResult<Portal> fetchResultList = portalsDao.getList(page, query, null);
        int newPortalIndex = 1;
        // Index 1 is kept when no matching copy exists, so findCopyPortalIndex is reached only
        // with a non-empty list.
        if (fetchResultList.getTotalCount() != 0 || fetchResultList.size() != 0) {
            newPortalIndex = findCopyPortalIndex(fetchResultList.getAllItems());
        }
        return sourcePortalName + "_" + newPortalIndex;
    }

    /**
     * Returns the smallest positive index not taken by the given portals, whose names must end in
     * "_" followed by digits. Only the part after the last underscore is parsed, and the indexes
     * are sorted in ascending order.
     */
    public int findCopyPortalIndex(List<Portal> portalList) {
        Integer[] indexes = portalList.stream()
                .map(portal -> {
                    String portalName = portal.getName();
                    int indexSeparator = portalName.lastIndexOf("_");
                    String numberPart = portalName
                            .substring(indexSeparator + 1);
                    return Integer.valueOf(numberPart);
                })
                .sorted()
                .toArray(Integer[]::new);
        // If the lowest index is above 1, slot 1 is free; for example, indexes [2, 3] give 1.
        if (indexes[0] > 1) return 1;
        // The first gap between neighbouring sorted indexes is filled; for example, [1, 2, 4]
        // gives 3.
        for (int i = 1; i < indexes.length; i++) {
            if (indexes[i] - indexes[i-1] > 1) {
                return indexes[i-1] + 1;
            }
        }
        // With no gap the next index after the highest is used; for example, [1, 2, 3] gives 4.
        return indexes[indexes.length-1] + 1;
    }
    }
