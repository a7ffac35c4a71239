/*
 * Answers the get_session_timeout action by reading the session timeout from the CONSTRUCTOR
 * module's property group and returning it in a success JSON response, in whole minutes.
 */
package org.cyberix.portal.admin.handler;

import java.io.IOException;
import java.time.Duration;

import org.cyberix.portal.admin.tools.AjaxTools;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.modules.EpcProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.CyberixException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.ServletRequestAttributes;

@AsyncHandler(action = "get_session_timeout")
public class GetSessionTimeoutHandler extends AbstractConstructorHandler {

	private final PropertiesDao propertiesDao;

	@Autowired
	public GetSessionTimeoutHandler(PortalDatabase database) {
		super(database);
		this.propertiesDao = database.getProperties();
	}

	@Override
	public Void handle(ServletRequestAttributes data) throws CyberixException {
		PropertyGroup epcGroup = propertiesDao.getGroup(org.cyberix.portal.core.property.Module.CONSTRUCTOR, null);
		Duration timeout = propertiesDao.getSingleValueOrDefault(epcGroup, EpcProperties.SESSION_TIMEOUT);
		JSONObject json = new JSONObject();
		json.put("success", true);
		// toMinutes truncates, so a 90-second timeout is sent as 1 and any timeout under a minute
		// is sent as 0.
		json.put("timeout", timeout.toMinutes());

		try {
			AjaxTools.writeResponse(json, data.getResponse());
		} catch (IOException e) {
			throw new CyberixException(e, "Error writing response for the timeout request");
		}

		return null;
	}
}
