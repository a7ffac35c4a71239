/*
 * Returns the stored alert destinations as JSON. It reads the ALERT module values, takes the
 * DESTINATIONS list and adds each entry's toJson() to an "items" array in list order. Nothing is
 * changed, but the base class still requires write authority on system settings.
 */
package org.cyberix.portal.admin.handler.alert;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.cyberix.portal.admin.handler.AsyncHandler;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AlertProperties;
import org.cyberix.portal.core.property.values.AlertDestination;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.CyberixException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

@AsyncHandler(action = "get_alert_destinations")
public class GetDestinationsHandler extends AbstractAlertHandler {

    private final PropertiesDao propertiesDao;

    @Autowired
    @Lazy
    GetDestinationsHandler(PortalDatabase database) {
        super(database);

        this.propertiesDao = database.getProperties();
    }

    @Override
    protected boolean handle(
            HttpServletRequest request,
            JSONObject response) throws CyberixException {

        Values properties = propertiesDao.getProperties(Module.ALERT);

        List<AlertDestination> alertDestinations = properties.get(AlertProperties.DESTINATIONS);
        // A missing list becomes an empty one, so the reply always contains an "items" array,
        // possibly empty.
        if (alertDestinations == null) {
            alertDestinations = Collections.emptyList();
        }

        final JSONArray result = new JSONArray();

        // Order is kept, so the entry at array position i is the one that RemoveDestinationHandler
        // and SaveDestinationHandler address as id i + 1.
        alertDestinations.forEach(item -> result.put(item.toJson()));

        response.put("items", result);

        return true;
    }
}
