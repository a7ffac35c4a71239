/*
 * Creates or replaces one alert destination from the JSON text in the "item" parameter. The JSON
 * is turned into an AlertDestination. If the JSON has an "id", the entry at that 1-based position
 * is replaced in place; otherwise the new entry is appended. The list is then stored, the change
 * is logged as an edit with old and new text or as a creation, and the item's JSON is returned
 * under "item".
 */
package org.cyberix.portal.admin.handler.alert;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.cyberix.portal.admin.handler.AsyncHandler;
import org.cyberix.portal.admin.log.PortalConstructorAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AlertProperties;
import org.cyberix.portal.core.property.values.AlertDestination;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.CyberixException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

@AsyncHandler(action = "save_alert_destination")
public class SaveDestinationHandler extends AbstractAlertHandler {

    private final PropertiesDao propertiesDao;
    private final UserActionsLogger userActionsLogger;

    @Autowired
    @Lazy
    SaveDestinationHandler(PortalDatabase database, UserActionsLogger userActionsLogger) {
        super(database);
        this.propertiesDao = database.getProperties();
        this.userActionsLogger = userActionsLogger;
    }

    @Override
    protected boolean handle(
            HttpServletRequest request,
            JSONObject response) throws CyberixException {

        String itemStr = request.getParameter("item");
        // A missing or malformed "item" makes the JSONObject constructor throw before anything is
        // loaded or stored.
        JSONObject json = new JSONObject(itemStr);
        AlertDestination item = AlertDestination.fromJson(json);

        Values.Mutable properties = propertiesDao.getProperties(Module.ALERT).toMutable();

        List<AlertDestination> destinations = properties.get(AlertProperties.DESTINATIONS);
        if (destinations == null) {
            destinations = new ArrayList<>();
        } else {
            destinations = new ArrayList<>(destinations);
        }

        // Without an "id" the insert position is the current size, which appends. With two
        // entries, the new item goes to index 2; with no stored list, to index 0.
        int id = destinations.size();
        boolean editAction = false;
        AlertDestination oldAlertDestination = null;

        if (json.has("id")) {
            id = json.getInt("id") - 1;//id приходит начиная с 1, а не с 0
            // The old entry is kept for the edit log. An id outside the list makes get throw
            // IndexOutOfBoundsException, and nothing is saved.
            oldAlertDestination = destinations.get(id);

            destinations.remove(id);
            editAction = true;
        }

        // Removing then adding at the same index keeps the position. With [A, B, C] and id 2,
        // index 1 is used: removing B gives [A, C], and adding X at 1 gives [A, X, C].
        destinations.add(id, item);
        properties.set(AlertProperties.DESTINATIONS, destinations);
        propertiesDao.setProperties(properties, null);

        if (editAction) {

            //логирование
            userActionsLogger.logWithChangedValues(
                    PortalConstructorAction.ALERT_DESTINATION_EDIT,
                    "destination",
                    oldAlertDestination.toString(),
                    item.toString()
            );

        } else {

            //логирование
            userActionsLogger.log(
                    PortalConstructorAction.ALERT_DESTINATION_CREATE,
                    item.toString()
            );

        }

        // The reply carries the saved item's own JSON, not its position in the list.
        response.put("item", item.toJson());

        return true;
    }
}
