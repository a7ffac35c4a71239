/*
 * Deletes one alert destination chosen by its 1-based position in the "id" parameter. It loads the
 * ALERT module values, removes the entry from a copy of the DESTINATIONS list, stores the list
 * again and logs the removed entry's text. When no list is stored at all, nothing is changed or
 * logged and the handler still reports success.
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

@AsyncHandler(action = "remove_alert_destination")
public class RemoveDestinationHandler extends AbstractAlertHandler {

    private final PropertiesDao propertiesDao;
    private final UserActionsLogger userActionsLogger;

    @Autowired
    @Lazy
    RemoveDestinationHandler(PortalDatabase database, UserActionsLogger userActionsLogger) {
        super(database);
        this.propertiesDao = database.getProperties();
        this.userActionsLogger = userActionsLogger;
    }

    @Override
    protected boolean handle(
            HttpServletRequest request,
            JSONObject response) throws CyberixException {

        // Example: id "3" gives index 2, the third entry. A missing or non-numeric id makes
        // Integer.parseInt throw before any data is read.
        final int index = Integer.parseInt(request.getParameter("id")) - 1;

        Values.Mutable properties = propertiesDao.getProperties(Module.ALERT).toMutable();

        List<AlertDestination> destinations = properties.get(AlertProperties.DESTINATIONS);
        if (destinations != null) {
            // Works on a new ArrayList and puts it back with set, rather than changing the list
            // object returned by get.
            destinations = new ArrayList<>(destinations);

            //логирование
            AlertDestination deleteDestination = destinations.get(index);

            // index is an int, so this calls remove by position, not remove by equal object.
            destinations.remove(index);
            properties.set(AlertProperties.DESTINATIONS, destinations);
            propertiesDao.setProperties(properties, null);

            //логирование
            userActionsLogger.log(
                    PortalConstructorAction.ALERT_DESTINATION_DELETE,
                    deleteDestination.toString()
            );
        }

        return true;
    }
}
