/*
 * Answers a portal list request by fetching the portals returned by portalsDao.getAll for the ROOT
 * scope and writing a JSON object straight to the servlet response writer. The object holds a
 * "portals" array, with each entry's name, domain string and id, plus "success": true; any failure
 * is logged and rethrown as a SystemErrorException.
 */
package org.cyberix.portal.admin.handler;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.SystemErrorException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Обработчик запроса списка виртуальных порталов
 */
@Service("getAllPortalsHandler")
public class GetAllPortalsHandler extends AbstractConstructorHandler {

    private static final Logger logger = LogManager.getFormatterLogger(GetAllPortalsHandler.class);

    @Autowired
    public GetAllPortalsHandler(PortalDatabase database) {
        super(database);
    }

    @Override
    public Void handle(ServletRequestAttributes data) throws CyberixException {
        // Проверка прав не производится
        try {
            JSONObject result = new JSONObject();
            JSONArray array = new JSONArray();
            // No caller check comes first, so the result depends only on the fixed ROOT scope
            // argument.
            List<Portal> portalList = portalsDao.getAll(AccessScope.ROOT);
            portalList.forEach(portal -> array.put(new JSONObject()
                    .put("name", portal.getName())
                    .put("domain", portal.getScope().toDomainString())
                    .put("id", portal.getId())));
            result.put("portals", array);
            result.put("success", true);
            result.write(data.getResponse().getWriter());
        } catch (Exception e) {
            logger.error("System error", e);
            throw new SystemErrorException(e, MessageService.getMessage("error.system"));
        }

        // The body has already been written to the response, so nothing is returned.
        return null;
    }
}
