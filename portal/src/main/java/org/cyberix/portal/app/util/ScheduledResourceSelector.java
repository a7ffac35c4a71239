/*
 * Chooses which content links a portal shows right now for each link name, by matching their week
 * schedules against the user's local time. selectResources loads every link for the portal and
 * current language, the resources they point to and the schedules they reference, then groups the
 * links by name. Each group is narrowed with selectLinksByTime, preprocess may collapse a
 * promo-banner group to one banner, and the result becomes JSON objects. getRedirectUrl applies
 * the same time selection to one named portal resource and returns its text. Both methods take the
 * user's time from the timezone of the session's AP domain.
 */
package org.cyberix.portal.app.util;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.storage.LocationTimezoneStorage;
import org.cyberix.portal.commons.CyberixPortalCommonsConstants;
import org.cyberix.portal.core.ContentLink;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.PortalResource;
import org.cyberix.portal.core.Resource;
import org.cyberix.portal.core.ResourceLink;
import org.cyberix.portal.core.Schedule;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.core.resource.MimeTypes;
import org.cyberix.portal.core.resource.TextContent;
import org.cyberix.portal.core.schedule.WeekSchedule;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PortalResourcesDao;
import org.cyberix.portal.database.dao.ResourceLinksDao;
import org.cyberix.portal.database.dao.ResourcesDao;
import org.cyberix.portal.database.dao.SchedulesDao;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.tools.LocaleUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class ScheduledResourceSelector {
    private final static Logger logger = LogManager.getFormatterLogger(ScheduledResourceSelector.class);

    private final PortalResourcesDao portalResourcesDao;
    private final ResourceLinksDao resourceLinksDao;
    private final ResourcesDao resourcesDao;
    private final SchedulesDao schedulesDao;
    private final LocationTimezoneStorage timezoneStorage;
    private final PromoBannerBinder promoBannerBinder;

    public ScheduledResourceSelector(PortalDatabase database,
                                     LocationTimezoneStorage timezoneStorage,
                                     PromoBannerBinder promoBannerBinder) {
        this.portalResourcesDao = database.getPortalResources();
        this.resourceLinksDao = database.getResourceLinks();
        this.resourcesDao = database.getResources();
        this.schedulesDao = database.getSchedules();
        this.timezoneStorage = timezoneStorage;
        this.promoBannerBinder = promoBannerBinder;
    }

    public Map<LinkName, List<JSONObject>> selectResources(
            Portal portal,
            RouterSession routerSession) {
        PortalLanguage language = LocaleUtils.getCurrent();
        LocalDateTime userDateTime = getUserDateTime(routerSession);

        // Schedules are loaded once for all links, so the selection for every group reuses the
        // same map.
        List<ResourceLink> resourceLinks = resourceLinksDao.getAll(portal.getId(), language);
        Map<Integer, Resource> resources = resourcesDao.getMapByLinks(resourceLinks);
        Map<Integer, Schedule> schedules = loadReferencedSchedules(resourceLinks);

        // The key is the link name only, so each name becomes one entry in the result and its
        // links compete with each other for the current time.
        Map<LinkName, List<ResourceLink>> resourcesByName = resourceLinks.stream()
                .collect(Collectors.groupingBy(link -> link.getKey().getName()));

        // Process resources for each place
        Map<LinkName, List<JSONObject>> selectedResources = new HashMap<>();
        resourcesByName.forEach((name, links) -> {
            List<ResourceLink> selected = selectLinksByTime(links, schedules, userDateTime);
            // preprocess may rewrite the contents of selected, so the JSON mapping below must run
            // after it.
            Map<String, Object> extraFields = preprocess(name, selected, portal, routerSession);

            List<JSONObject> selectedJsons = selected.stream()
                    .map(resourceLink -> {
                        // Each JSON starts as a copy of the extra fields, such as carouselId for
                        // promo banners, and then gets id, mimeType and params. A name whose
                        // selection is empty still maps to an empty list.
                        JSONObject resourceLinkJson = new JSONObject(extraFields);
                        resourceLinkJson.put("id", resourceLink.getResourceId());
                        resourceLinkJson.put("mimeType",
                                resources.get(resourceLink.getResourceId()).getType());
                        resourceLinkJson.put("params", new JSONObject(resourceLink.getParams()));
                        return resourceLinkJson;
                    }).collect(Collectors.toList());

            selectedResources.put(name, selectedJsons);
        });
        return selectedResources;
    }

    /**
     * Returns null when nothing is selected for the current time or the first selected content
     * isn't plain text. A null from the inner map empties the Optional, so orElse yields null.
     */
    @Nullable
    public String getRedirectUrl(Portal portal, RouterSession routerSession, LinkName urlLink) {
        PortalLanguage language = LocaleUtils.getCurrent();
        List<PortalResource> list = portalResourcesDao.get(new LinkKey(portal.getId(), urlLink, language));
        LocalDateTime userDateTime = getUserDateTime(routerSession);

        return selectLinksByTime(list, loadReferencedSchedules(list), userDateTime).stream()
                .map(PortalResource::getContent)
                .findFirst()
                .map(content -> {
                    if (content.getType().equals(MimeTypes.PLAINTEXT)) {
                        return ((TextContent) content).getText();
                    } else {
                        logger.warn("Unexpected redirect URL resource type: %s",
                                content.getType());
                        return null;
                    }
                }).orElse(null);
    }

    /**
     * Converts the current instant to wall-clock time in the zone found for the session's AP
     * domain. Week schedules are checked against this local time, not against server time.
     */
    private LocalDateTime getUserDateTime(RouterSession routerSession) {
        ZoneId zoneId = timezoneStorage.getWithFallback(routerSession.getApDomain());
        return Instant.now().atZone(zoneId).toLocalDateTime();
    }

    /**
     * Collects the distinct non-null schedule ids and fetches each one from the DAO once. Without
     * distinct, toMap would meet a duplicate key and throw IllegalStateException.
     */
    private Map<Integer, Schedule> loadReferencedSchedules(List<? extends ContentLink> resources) {
        return resources.stream()
                .map(ContentLink::getScheduleId)
                .filter(Objects::nonNull)
                .distinct()
                .map(schedulesDao::get)
                .collect(Collectors.toMap(Schedule::getId, Function.identity()));
    }

    /**
     * Returns the links of the first schedule whose week schedule contains time, ordered by link
     * id. groupingBy builds a HashMap, so when several schedules match, which one wins is not
     * fixed. Example: links 5 and 3 are on schedule A and link 7 has no schedule; at a time inside
     * A the result is [3, 5], otherwise [7]. If no schedule matches and there are no unscheduled
     * links, the result is empty.
     */
    private <L extends ContentLink> List<L> selectLinksByTime(List<L> links,
                                                              Map<Integer, Schedule> allSchedules,
                                                              LocalDateTime time
    ) {
        Map<Schedule, List<L>> linksBySchedule = links.stream()
                .filter(link -> link.getScheduleId() != null)
                .sorted(Comparator.comparing(ContentLink::getId))
                .collect(Collectors.groupingBy(link -> allSchedules.get(link.getScheduleId())));

        for (Map.Entry<Schedule, List<L>> entry : linksBySchedule.entrySet()) {
            WeekSchedule weekSchedule = entry.getKey().getWeekSchedule();
            if (weekSchedule.contains(time)) {
                return entry.getValue();
            }
        }

        // Fallback to links without a schedule
        return links.stream()
                .filter(link -> link.getScheduleId() == null)
                .collect(Collectors.toList());
    }

    /**
     * Returns fields to add to every JSON of this name, and may rewrite selected in place. For a
     * promo-banner name with at least one link, the binder picks one unwatched banner for the
     * user's MAC; the list is reduced to that banner and its carousel id goes into the fields.
     * Other names get an empty map and an unchanged list.
     */
    @NotNull
    private Map<String, Object> preprocess(
            LinkName linkName, List<ResourceLink> selected,
            Portal portal, RouterSession routerSession) {
        Map<String, Object> extraFields = new HashMap<>();

        if (CyberixPortalCommonsConstants.PROMO_BANNERS.contains(linkName) && !selected.isEmpty()) {
            // Keep only a single unwatched banner
            Pair<ResourceLink, Integer> promoBanner = promoBannerBinder.selectUnwatched(
                    selected, routerSession.getUserMac(), linkName, portal.getId());

            extraFields.put("carouselId", promoBanner.getRight());
            selected.clear();
            selected.add(promoBanner.getLeft());
        }
        return extraFields;
    }
}
