/*
 * Base for admin handlers that change virtual portals. It holds the NBI client, tariff links DAO,
 * portal service and user-action logger that subclasses share. checkLinkedSsids asks the NBI
 * client which SSIDs still reference a portal name, and refuses with an error that lists them.
 * createPortal first validates the new name, its uniqueness and the caller's access to the target
 * domain. It then clones an existing portal, invalidates the portal and NBI caches, and leaves a
 * session warning when the source portal had no tariffs.
 */
package org.cyberix.portal.admin.handler;

import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.admin.components.NbiClient;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.commons.rpc.PortalCache;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.TariffLink;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.TariffLinksDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.MessageException;
import org.cyberix.portal.exception.SystemErrorException;
import org.cyberix.radius.nbi.object.response.xsd.NbiNameDomain;

/**
 * The common class for vp's handlers.
 */
public abstract class ModifyVirtualPortalHandler extends AbstractConstructorHandler {

    private static final Logger logger = LogManager.getFormatterLogger(ModifyVirtualPortalHandler.class);

    /**
     * Shared part of Nbi Client.
     */
    protected final NbiClient nbiClient;
    /**
     * Shared part of Tariff Links Dao.
     */
    protected final TariffLinksDao tariffLinksDao;
    /**
     * Shared part of Virtual Portal Service.
     */
    protected final PortalService portalService;
    /**
     * Shared part of User Actions Logger.
     */
    protected final UserActionsLogger userActionsLogger;
    /**
     * String is match pattern, that could contain published virtual portal name.
     */
    protected static final Pattern PORTAL_NAME_PATTERN = Pattern.compile("^[\\w-]{1}([ \\w-]{0,30}[\\w-]{1})?$");

    /**
     * The constructor is package-private, so only subclasses in this package can call it.
     */
    ModifyVirtualPortalHandler(
            final PortalDatabase database,
            final NbiClient nbiClient,
            final PortalService portalService,
            final UserActionsLogger userActionsLogger
    ) {
        super(database);
        this.nbiClient = nbiClient;
        this.tariffLinksDao = database.getTariffLinks();
        this.portalService = portalService;
        this.userActionsLogger = userActionsLogger;
    }

    /**
     * When we want to remove or rename vp we should check it for linked SSIDs.
     *
     * @param portalName - name of portal.
     * @throws CyberixException if SSIDs are found.
     */
    void checkLinkedSsids(final String portalName) throws CyberixException {
        // Returned names are joined with ", ", e.g. "guest, office". An empty list builds nothing
        // and returns normally.
        List<NbiNameDomain> nameDomainList = nbiClient.checkLinkedSsids(portalName);
        StringBuilder ssidBuilder = new StringBuilder();
        for (NbiNameDomain nameDomain : nameDomainList) {
            if (ssidBuilder.length() > 0) {
                ssidBuilder.append(", ");
            }
            ssidBuilder.append(nameDomain.getName());
        }
        if (ssidBuilder.length() > 0) {
            // Any linked SSID blocks the operation with error code 1 and a message that includes
            // the joined names.
            throw new CyberixException(
                    1,
                    MessageService.getMessage("portal.remove.unable_to_remove_linked", ssidBuilder)
            );
        }
    }

    /**
     * Create portal.
     *
     * @param portalName portalName
     * @param portalDomain domain
     * @param basisForCreatePortal parent portal
     * @return created portal
     */
    Portal createPortal(String portalName, String portalDomain, Portal basisForCreatePortal, HttpSession session)
            throws MessageException, SystemErrorException {
        // The anchored pattern allows 1 to 32 characters from word characters and hyphens, with
        // spaces only inside. For example, "guest wifi" passes, while " guest" and any
        // 33-character name fail.
        if (portalName == null || !PORTAL_NAME_PATTERN.matcher(portalName).find()) {
            throw new MessageException(MessageService.getMessage("portal.config.name.invalid"));
        }

        // The name must not already belong to any portal; this is checked before rights and the
        // source portal.
        if (portalsDao.findByName(portalName) != null) {
            throw new MessageException(MessageService.getMessage("portal.create.name_used", portalName));
        }

        final UserBean userBean = UserBeanSecurityContext.getCurrentUser();
        final AccessScope accessScope = AccessScope.fromDomainString(portalDomain);
        // Rights are checked against the domain the new portal will live in, not the source
        // portal's domain.
        if (!userBean.hasAccess(AccessScope.fromDomainString(portalDomain))) {
            throw new MessageException(MessageService.getMessage("portal.config.no_rights_to_create"));
        }

        // A null source portal is reported with the new name in the message, and only after the
        // name and rights checks pass.
        if (basisForCreatePortal == null) {
            throw new MessageException(MessageService.getMessage("portal.edit.no_such_name", portalName));
        }

        try {
            // Tariff links of the source are read before cloning; only their count is used here.
            List<TariffLink> tariffs = tariffLinksDao.getLinks(basisForCreatePortal.getId());
            Portal createdPortal = portalsDao.createClone(basisForCreatePortal.getId(), portalName, accessScope);

            // Both caches are invalidated after the clone so that later reads include the new
            // portal.
            portalService.invalidateCache(PortalCache.PORTALS);
            nbiClient.invalidateCache();

            // An empty tariff list does not stop creation; it only stores a warning text in the
            // session.
            if (tariffs.size() == 0) {
                /*
                 * если у исходного портала нет тарифных планов, выводим предупреждение
                 */
                session.setAttribute("warning", MessageService.getMessage("portal.create.no_tariffs"));
            }

            return createdPortal;
        } catch (Exception t) {
            logger.error("System error while tariff modify", t);
            throw new SystemErrorException(
                    t,
                    MessageService.getMessage("vptariffsmanage.tariffs.change_error")
            );
        }
    }
}
