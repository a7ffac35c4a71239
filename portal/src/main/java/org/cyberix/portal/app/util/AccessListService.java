/*
 * Enforces per-portal access lists on a subscriber phone number or a device MAC address. Each
 * public check reads the portal's access-list module settings. When a list is configured, the
 * check fetches it from AccessListsStorage and passes it to checkAccess together with a matching
 * rule. A denial is signalled only by throwing AccessDeniedException, so a normal return means the
 * identity may proceed. An absent or empty setting skips the check entirely.
 */
package org.cyberix.portal.app.util;

import java.util.List;
import java.util.function.BiPredicate;

import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AccessListProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.AccessDeniedException;
import org.cyberix.portal.storage.AccessListsStorage;
import org.cyberix.radius.nbi.object.response.pcrf.userlists.xsd.NbiHotspotAccessList;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class AccessListService {

    /**
     * Only these two list types have an effect; a list of any other type lets every identity
     * through.
     */
    private static final String LIST_BLACK = "BLACK";
    private static final String LIST_WHITE = "WHITE";

    private final PropertiesDao propertiesDao;
    private final AccessListsStorage accessListsStorage;

    public AccessListService(PortalDatabase database, AccessListsStorage accessListsStorage) {
        this.propertiesDao = database.getProperties();
        this.accessListsStorage = accessListsStorage;
    }

    public void checkDefAccess(Portal portal, String phone) {
        Values accessListProps = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.ACCESS_LIST,
                portal.getId());
        JSONObject defAccessList = accessListProps.get(AccessListProperties.DEF_LIST_PARAMS);
        // A missing or empty JSON object turns this check off; once the object is present,
        // org.json's getString throws if "name" or "domain" is absent.
        if (defAccessList == null || defAccessList.length() == 0) {
            return;
        }
        String listName = defAccessList.getString("name");
        String listDomain = defAccessList.getString("domain");
        NbiHotspotAccessList defList = accessListsStorage.getDefAccessList(listName, listDomain);
        // The phone rule is identity.startsWith(entry), so entries act as prefixes: phone
        // "79161234567" matches the entry "7916" as well as the full number.
        checkAccess(defList, phone, "DEF", String::startsWith);
    }

    public void checkMacAccess(Portal portal, String userMac) {
        Values properties = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.ACCESS_LIST,
                portal.getId());
        JSONObject macAccessList = properties.get(AccessListProperties.MAC_LIST_PARAMS);
        if (macAccessList == null || macAccessList.length() == 0) {
            return;
        }
        String listName = macAccessList.getString("name");
        String listDomain = macAccessList.getString("domain");
        NbiHotspotAccessList macList = accessListsStorage.getMacAccessList(listName, listDomain);
        // A MAC entry must equal the whole address, ignoring case, so an upper-case entry matches
        // a lower-case address.
        checkAccess(macList, userMac, "MAC", String::equalsIgnoreCase);
    }

    /**
     * A null list means allow. A blacklist denies when any entry satisfies condition(identity,
     * entry); a whitelist denies when none does, so an empty whitelist denies everyone. The public
     * callers do not declare this exception, so it must be unchecked; it carries the identity type
     * ("DEF" or "MAC") and the list type.
     */
    private static void checkAccess(NbiHotspotAccessList accessList, String identity, String identityType,
            BiPredicate<String, String> condition) throws AccessDeniedException {
        if (accessList != null) {
            List<String> stringList = accessList.getIdList().getStr();
            String listType = accessList.getListType();
            if (listType.equals(LIST_BLACK)) {
                if (stringList.stream().anyMatch(x -> condition.test(identity, x))) {
                    throw new AccessDeniedException(identityType, listType);
                }
            } else if (listType.equals(LIST_WHITE)) {
                if (stringList.stream().noneMatch(x -> condition.test(identity, x))) {
                    throw new AccessDeniedException(identityType, listType);
                }
            }
        }
    }

}
