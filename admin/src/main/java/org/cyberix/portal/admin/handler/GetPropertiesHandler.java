/*
 * Answers the get_properties action. Its one supported option, file_upload_constraints, reads four
 * upload limits from the CONSTRUCTOR module's properties and writes them back as a JSON object.
 */
package org.cyberix.portal.admin.handler;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.EpcProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.SystemErrorException;
import org.cyberix.portal.management.content.MediaProcessor;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.springframework.web.context.request.ServletRequestAttributes;

@AsyncHandler(action = "get_properties")
public class GetPropertiesHandler extends AbstractConstructorHandler {
	private static final Logger logger = LogManager.getLogger();

	private final PropertiesDao properties;

	public GetPropertiesHandler(PortalDatabase database) {
		super(database);
		properties = database.getProperties();
	}

	@Override
	public Void handle(ServletRequestAttributes data) throws Exception {
		HttpServletRequest request = data.getRequest();
		String option = request.getParameter("option");

		// A missing option parameter makes this switch on a null String throw
		// NullPointerException; any other unknown value throws IllegalArgumentException.
		switch (option) {
			case "file_upload_constraints": {
				JSONObject result = getFileUploadConstraints();
				try {
					// Write failures are logged and rethrown as SystemErrorException with the
					// localized system error message.
					result.write(data.getResponse().getWriter());
				} catch (IOException e) {
					logger.error("Failed to write response", e);
					throw new SystemErrorException(e, MessageService.getMessage("error.system"));
				}
				break;
			}

			default:
				throw new IllegalArgumentException("Invalid option: " + option);
		}
		return null;
	}

	@NotNull
	private JSONObject getFileUploadConstraints() {
		Values values = properties.getProperties(org.cyberix.portal.core.property.Module.CONSTRUCTOR);
		// Each second argument is the fallback passed to Values.get, for example 20 for
		// maxFileSize when RESOURCE_MAX_SIZE holds no value.
		int maxFileSize       = values.get(EpcProperties.RESOURCE_MAX_SIZE, 20);
		int maxResolution     = values.get(EpcProperties.IMAGE_MAX_RESOLUTION, MediaProcessor.MAX_RESOLUTION);
		int maxDuration       = values.get(EpcProperties.VIDEO_MAX_DURATION, 300);
		int maxVideoSize      = values.get(EpcProperties.VIDEO_MAX_SIZE, 100);

		// The response carries only these four keys, with no success flag, and maxDuration is sent
		// under the name maxVideoDuration.
		return new JSONObject()
			.put("maxFileSize",     maxFileSize)
			.put("maxResolution",   maxResolution)
			.put("maxVideoDuration",maxDuration)
			.put("maxVideoSize",    maxVideoSize);
	}
}
