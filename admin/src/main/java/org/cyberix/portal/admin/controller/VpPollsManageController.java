/*
 * Serves the poll management page for the portal named in the current request. It looks up that
 * portal, then gathers four pieces of data for the "vpPollsManage" view: the portal's schedule
 * names by id, its enabled language tags, a display label for every known language tag, and the
 * poll factory's configuration properties. Each is handed to the view as JSON text.
 */
package org.cyberix.portal.admin.controller;

import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.tools.PortalTools;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.Schedule;
import org.cyberix.portal.core.util.JsonUtils;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PortalsDao;
import org.cyberix.portal.database.dao.SchedulesDao;
import org.cyberix.portal.object.NameDomain;
import org.cyberix.portal.poll.json.PollFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class VpPollsManageController {
    private final PortalsDao portalsDao;
    private final SchedulesDao schedulesDao;
    private final PollFactory pollFactory;
    private final PortalTools portalTools;

    /**
     * Both DAOs are taken from the database once here and reused on every request.
     */
    public VpPollsManageController(PortalDatabase database, PollFactory pollFactory, PortalTools portalTools) {
        this.portalsDao = database.getPortals();
        this.schedulesDao = database.getSchedules();
        this.pollFactory = pollFactory;
        this.portalTools = portalTools;
    }

    @PreAuthorize("hasAuthority('portal.polls.read')")
    @RequestMapping(value = "/vpPollsManage.htm", method= RequestMethod.GET)
    public ModelAndView getPage(HttpServletRequest request) {
        // Relies on an earlier step having stored a NameDomain under "portal"; if it is absent,
        // getName throws NullPointerException.
        NameDomain nameDomain = (NameDomain) request.getAttribute("portal");
        Portal portal = portalsDao.findByName(nameDomain.getName());
        // Fails fast with NullPointerException when no portal has that name, so nothing below
        // runs.
        Objects.requireNonNull(portal);
        // toMap throws IllegalStateException if two schedules share an id; in the JSON the integer
        // keys become strings, e.g. {"3":"Morning"}.
        Map<Integer, String> schedulesById = schedulesDao.getAll(portal.getId()).stream()
                .collect(Collectors.toMap(Schedule::getId, Schedule::getName));

        JSONObject schedules = new JSONObject(schedulesById);
        JSONArray enabledLanguages = portalTools.getEnabledLanguages(portal).stream()
                .map(PortalLanguage::getTag)
                .collect(JsonUtils.arrayCollector());
        // Labels come from message keys "main.languages." + tag; toMap throws NullPointerException
        // if a lookup returns null.
        Map<String, String> allLanguagesMap = PortalLanguage.ALL_BY_TAG.keySet().stream()
                .collect(Collectors.toMap(Function.identity(),
                                         tag -> MessageService.getMessage("main.languages." + tag)));
        JSONObject allLanguages = new JSONObject(allLanguagesMap);

        JSONObject constraints = new JSONObject(pollFactory.getConfiguration().asProperties());

        // Each value is passed as serialized JSON text rather than as a Java object.
        return new ModelAndView("vpPollsManage")
                .addObject("schedules", schedules.toString())
                .addObject("enabledLanguages", enabledLanguages.toString())
                .addObject("allLanguages", allLanguages.toString())
                .addObject("constraints", constraints.toString());

    }
}
