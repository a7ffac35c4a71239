/*
 * Creates, renames and re-scopes virtual portals and lists the ones a user may see, keeping portal
 * records in the DAO in step with NBI and the caches. copy and editPortal follow the same order:
 * validate the name, optionally confirm the domain in NBI, check the user's rights on the target
 * scope, write to the DAO, invalidate the PORTALS cache and log the user action. Bad input
 * surfaces as ElvisException carrying an HTTP status, while missing scope rights surface as
 * Spring's AccessDeniedException. The nbiInteraction flag decides whether NBI is called at all.
 */
package org.cyberix.portal.admin.elvis.service;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.components.NbiClient;
import org.cyberix.portal.admin.elvis.exception.ElvisException;
import org.cyberix.portal.admin.log.EventMessage;
import org.cyberix.portal.admin.log.PortalAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.commons.rpc.PortalCache;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PortalsDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.radius.nbi.object.response.xsd.NbiNameDomain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

/**
 * Service for actions with virtual portals
 */
@Service
public class VirtualPortalService {

    private static final Logger log = LoggerFactory.getLogger(VirtualPortalService.class);

    /**
     * Accepts 1 to 32 characters of word characters, hyphens or spaces, never with a space at
     * either end: "a" and "my portal" pass, while " ab" and a 33-character name fail. Both anchors
     * make find() act as a whole-string match.
     */
    private static final Pattern PORTAL_NAME_PATTERN = Pattern.compile("^[\\w-]{1}([ \\w-]{0,30}[\\w-]{1})?$");

    /**
     * Object to operate with database
     */
    protected final PortalsDao portalsDao;
    private final PortalService portalService;
    private final NbiClient nbiClient;
    private final UserActionsLogger userActionsLogger;

    public VirtualPortalService(PortalDatabase database,
                                PortalService portalService,
                                NbiClient nbiClient,
                                UserActionsLogger userActionsLogger) {
        this.portalsDao = database.getPortals();
        this.portalService = portalService;
        this.nbiClient = nbiClient;
        this.userActionsLogger = userActionsLogger;
    }

    /**
     * Create new virtual portal by base {@link Portal} properties
     *
     * @param portalName name for new virtual portal, must be unique
     * @param portalDomain domain for new virtual portal
     * @param basisForCreatePortal new portal should inherit this base
     * @param user user who creates new VP
     * @param nbiInteraction should check if domain in NBI
     * @return new {@link Portal}
     */
    public Portal copy(String portalName, String portalDomain, Portal basisForCreatePortal,
                       UserBean user, boolean nbiInteraction) throws ElvisException {
        log.debug("Request to create virtual portal with portalName:{}, portalDomain:{}", portalName, portalDomain);

        checkPortalName(portalName);

        AccessScope accessScope;
        // portalDomain must be non-null. An empty string means the clone takes the basis portal's
        // scope, and NBI is then not asked about any domain.
        if (!portalDomain.isEmpty()) {
            if (nbiInteraction) {
                checkDomainExists(portalDomain);
            }
            accessScope = AccessScope.fromDomainString(portalDomain);
        } else {
            accessScope = basisForCreatePortal.getScope();
        }

        // The rights check runs on the resolved scope. So a user without access to the basis
        // portal's scope cannot clone it with an empty domain either.
        checkUserAccessScope(user, accessScope, "portal.config.no_rights_to_create");

        log.debug("Create virtual portal with portalName:{}, portalDomain:{}", portalName, portalDomain);

        Portal createdPortal = portalsDao.createClone(basisForCreatePortal.getId(), portalName, accessScope);

        // Both caches are cleared only after the clone is stored. A failure clearing the NBI cache
        // becomes a 500 after createClone has already returned.
        portalService.invalidateCache(PortalCache.PORTALS);
        if (nbiInteraction) {
            try {
                nbiClient.invalidateCache();
            } catch (Exception e) {
                log.error("Failed to invalidate NBI database cache", e);
                throw new ElvisException(HttpStatus.INTERNAL_SERVER_ERROR,
                        MessageService.getMessage("vptariffsmanage.tariffs.change_error"));
            }
        }
        userActionsLogger.logWithDefaultMessage(PortalAction.PORTAL_CREATE, createdPortal);

        return createdPortal;
    }

    public Portal editPortal(String newName, String newDomain, Portal editablePortal,
                             UserBean user, boolean nbiInteraction) throws ElvisException {
        String oldName = editablePortal.getName();
        AccessScope oldAccessScope = editablePortal.getScope();

        // Rights on the current scope are checked first. A user therefore cannot edit a portal
        // outside their scopes, even when moving it into a scope they own.
        checkUserAccessScope(user, oldAccessScope, "portal.edit.no_rights_to_edit");

        log.debug("Request to edit virtual portal with portalName:{}, newName:{}, newDomain:{}",
                oldName, newName, newDomain);

        // The portal named "default" is the one getDefaultPortal returns, and it is refused here
        // with 400.
        if (oldName.equals("default")) {
            throw new ElvisException(HttpStatus.BAD_REQUEST,
                    MessageService.getMessage("portal.edit.template_portal"));
        }

        String portalName;
        // An empty or unchanged name keeps the old one and skips the uniqueness and pattern
        // checks. Otherwise checkPortalName would reject the portal's own current name as taken.
        if (newName.isEmpty() || Objects.equals(newName, oldName)) {
            portalName = oldName;
        } else {
            checkPortalName(newName);
            portalName = newName;
            if (nbiInteraction) {
                //check if portal has linked ssids
                try {
                    // Renaming is refused with 403 while any SSID is linked to the old name, and
                    // the message lists them comma-joined, e.g. "ssid1,ssid2". NBI failures become
                    // a 500.
                    List<NbiNameDomain> nameDomainList = nbiClient.checkLinkedSsids(oldName);
                    final String linkedSsid = nameDomainList.stream()
                            .map(NbiNameDomain::getName)
                            .collect(Collectors.joining(","));
                    if (!linkedSsid.isEmpty()) {
                        throw new ElvisException(HttpStatus.FORBIDDEN,
                                MessageService.getMessage("portal.remove.unable_to_remove_linked", linkedSsid));
                    }
                } catch (CyberixException e) {
                    throw new ElvisException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), e);
                }
            }
        }

        AccessScope accessScope;
        // An empty domain keeps the current scope. A new domain must exist in NBI when NBI is
        // used, and the user needs rights on it as well as on the old scope.
        if (newDomain.isEmpty()) {
            accessScope = oldAccessScope;
        } else {
            if (nbiInteraction) {
                checkDomainExists(newDomain);
            }
            accessScope = AccessScope.fromDomainString(newDomain);
            checkUserAccessScope(user, accessScope, "portal.edit.no_rights_to_edit");
        }

        log.debug("Edit virtual portal with portalName:{}, newName:{}, newDomain:{}",
                oldName, newName, newDomain);

        // A new Portal with the original id carries the result to the DAO, while the action log
        // still receives editablePortal.
        final Portal portal = new Portal(editablePortal.getId(), portalName, accessScope);
        portalsDao.edit(portal);

        portalService.invalidateCache(PortalCache.PORTALS);
        final EventMessage message = new EventMessage("updated-portal")
                .addParam("name", portalName)
                .addParam("domain", newDomain);
        userActionsLogger.log(PortalAction.PORTAL_EDIT, editablePortal, message);

        return portal;
    }

    public List<Portal> getAvailablePortals(UserBean user) {
        final List<AccessScope> accessScopes;
        // Superusers get the single ROOT scope in place of their own scopes; everyone else gets
        // only what the DAO returns for their scopes.
        if (user.hasAuthority(Authorities.SUPERUSER)) {
            accessScopes = Collections.singletonList(AccessScope.ROOT);
        } else {
            accessScopes = user.getScopes();
        }
        return portalsDao.getAll(accessScopes);
    }

    public Portal getDefaultPortal() {
        return portalsDao.findByName("default");
    }

    private void checkPortalName(String portalName) throws ElvisException {
        // Uniqueness is tested before format, so a taken name reports name_used even if it would
        // also fail the pattern.
        if (portalsDao.findByName(portalName) != null) {
            log.info("Portal name already in use: {}", portalName);
            final String errorMessage = MessageService.getMessage("portal.create.name_used", portalName);
            throw new ElvisException(HttpStatus.BAD_REQUEST, errorMessage);
        }
        if (!PORTAL_NAME_PATTERN.matcher(portalName).find()) {
            log.info("Incorrect portal name: {}", portalName);
            final String errorMessage = MessageService.getMessage("portal.config.name.invalid");
            throw new ElvisException(HttpStatus.BAD_REQUEST, errorMessage);
        }
    }

    private void checkDomainExists(String domainName) throws ElvisException {
        try {
            // A false answer means the domain is unknown to NBI (403), while a CyberixException
            // means the check itself failed (500).
            if (!nbiClient.checkDomainExists(domainName)) {
                final String errorMessage = MessageService.getMessage("elvis.domain.not.exist", domainName);
                throw new ElvisException(HttpStatus.FORBIDDEN, errorMessage);
            }
        } catch (CyberixException e) {
            log.error("Failed to check if domain exists", e);
            throw new ElvisException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), e);
        }
    }

    private static void checkUserAccessScope(UserBean user, AccessScope accessScope,
                                                              String errorMessageConst) {
        // Throws Spring's unchecked AccessDeniedException, not ElvisException, with the scope's
        // domain string as the message parameter.
        if (!user.hasAccess(accessScope)) {
            final String domain = accessScope.toDomainString();
            throw new AccessDeniedException(MessageService.getMessage(errorMessageConst, domain));
        }
    }
}
