/*
 * Answers an async admin request for one SMS template's text and its variable values for a portal
 * and language. The handler finds the portal from the request and requires write authority on
 * portal languages. It then fetches the template by numeric id from the notification client, and
 * reads the values stored for that portal, language and template from the DAO. Stored values win
 * over the template's own defaults. The JSON result is written straight to the response writer; an
 * I/O failure there is logged and rethrown as a SystemErrorException.
 */
package org.cyberix.portal.admin.handler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.bean.ConstructorNotificationClient;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.tools.AuthorityTools;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.SmsTemplatesDao;
import org.cyberix.portal.exception.SystemErrorException;
import org.cyberix.softwlc.notification.template.TemplateItem;
import org.cyberix.softwlc.notification.template.VariableItem;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.context.request.ServletRequestAttributes;

@AsyncHandler(action = "get_sms_template")
public class GetSmsTemplateHandler extends AbstractConstructorHandler {
    private static final Logger logger =  LogManager.getFormatterLogger();

    private final ConstructorNotificationClient ngwClient;
    private final SmsTemplatesDao templatesDao;

    @Autowired
    @Lazy
    public GetSmsTemplateHandler(final PortalDatabase database, final ConstructorNotificationClient notificationClient) {
        super(database);

        this.ngwClient = notificationClient;
        // The DAO is taken from the database once, at construction, and reused for every request.
        this.templatesDao = database.getSmsTemplate();
    }

    @Override
    public Void handle(final ServletRequestAttributes data) throws Exception {
        HttpServletRequest request = data.getRequest();
        Portal portal = getPortal(request);
        AuthorityTools.checkWriteAuthority(Authorities.PORTAL_LANG, portal);

        JSONObject result = new JSONObject();

        Map<String, String[]> parameterMap = request.getParameterMap();
        // The first "lang" value is parsed before the try block, so only a bad templateId is
        // turned into the "error" reply below.
        PortalLanguage lang = PortalLanguage.byTag(parameterMap.get("lang")[0]);

        try {
            // A non-numeric templateId skips all template work and leaves only an "error" key,
            // with no "success" key.
            int templateId = Integer.parseInt(parameterMap.get("templateId")[0]);
            // original, can contain null values
            TemplateItem templateItem = ngwClient.getTemplateById(templateId);
            // values from DB, if not found we will use default values (from template)
            if (templateItem != null) {
                Map<String, String> dbVariables = templatesDao.getVariablesByPortalIdAndLanguageAndTemplateId(
                        portal.getId(), lang, templateId);
                // Keys come only from the template's variable list, so stored values whose names
                // the template no longer declares are left out.
                HashMap<String, String> variables = new HashMap<>();
                JSONArray array = new JSONArray();

                if (templateItem.getVariables() != null) {
                    for (VariableItem item : templateItem.getVariables()) {
                        // Precedence is stored value, then template default, then empty string.
                        // For example, a variable "code" with a null default and no stored row
                        // gives "", while a stored "1234" gives "1234".
                        variables.put(item.getName(), dbVariables.getOrDefault(item.getName(), item.getDefaultValue() == null ? "" : item.getDefaultValue()));
                    }
                }
                // Names are sorted so the order is stable, and each array element is a one-key
                // object, e.g. [{"a":"x"},{"b":"y"}].
                variables.keySet().stream()
                        .sorted()
                        .forEach(var -> array.put(new JSONObject().put(var, variables.get(var))));

                // original Template text
                result.put("messageText", templateItem.getText());
                result.put("variables", array);

                // "success" is set only when the template exists; when getTemplateById returns
                // null, the reply is an empty object {}.
                result.put("success", true);

            }
        } catch (NumberFormatException e){
            result.put("error", "Can't get template variables");
        }

        try {
            // The same write path serves the found, not-found and bad-id cases.
            result.write(data.getResponse().getWriter());

            return null;
        } catch (IOException e) {
            logger.error("Failed to write response", e);

            throw new SystemErrorException(
                    e,
                    MessageService.getMessage("error.system")
            );
        }
    }
}
