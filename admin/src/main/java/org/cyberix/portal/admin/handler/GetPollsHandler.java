/*
 * Serves the "get_polls" action, which returns poll data as JSON for the current portal. handle
 * checks read authority on polls, then chooses a branch from the "mode" parameter: "linked" gives
 * the portal's poll links, "all" gives a filtered, paged list of polls, and "content" gives one
 * poll with its questions. The branches are called through self, the bean injected by setSelf,
 * rather than through this, so Spring's @Transactional on getAvailablePolls can take effect.
 * setSelf must therefore run before handle. PollJson gives every branch the same JSON shape for a
 * poll, and createPollsResponse wraps list results with a total.
 */
package org.cyberix.portal.admin.handler;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.tools.AuthorityTools;
import org.cyberix.portal.admin.tools.PortalTools;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.PollLink;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.poll.Poll;
import org.cyberix.portal.core.poll.PollFilter;
import org.cyberix.portal.core.queries.FetchPage;
import org.cyberix.portal.core.queries.FetchResult;
import org.cyberix.portal.core.util.JsonUtils;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PollsDao;
import org.cyberix.portal.database.json.PollJsonUtils;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.SystemErrorException;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.ServletRequestAttributes;

@AsyncHandler(action = "get_polls")
public class GetPollsHandler extends AbstractConstructorHandler {
	private static final Logger logger = LogManager.getFormatterLogger();

	/**
	 * Stays null until setSelf has run, and handle dereferences it on every known mode.
	 */
	private GetPollsHandler self;
	private final PollsDao polls;
	private final PortalTools portalTools;

	public GetPollsHandler(PortalDatabase database, PortalTools portalTools) {
		super(database);
		polls = database.getPolls();
		this.portalTools = portalTools;
	}

	@Override
	public Void handle(ServletRequestAttributes data) throws CyberixException {
		HttpServletRequest request = data.getRequest();
		Portal portal = getPortal(request);
		AuthorityTools.checkReadAuthority(Authorities.PORTAL_POLLS);

		final JSONObject result;
		String mode = request.getParameter("mode");
		// Switching on a null String throws NullPointerException, so a request without "mode"
		// fails before it reaches the default branch.
		switch (mode) {
			case "linked":
				result = self.getLinkedPolls(portal);
				break;

			case "all":
				result = self.getAvailablePolls(portal, request);
				break;

			case "content":
				result = self.getPollContent(request);
				break;

			default:
				logger.error("Unknown poll retrieval mode: " + mode);
				throw new SystemErrorException(null, new Object[]{MessageService.getMessage("error.system")});
		}

		try {
			result.write(data.getResponse().getWriter());
		} catch (IOException e) {
			logger.error("Failed to write response", e);
			throw new SystemErrorException(e, MessageService.getMessage("error.system"));
		}
		return null;
	}

	@NotNull
	public JSONObject getLinkedPolls(Portal portal) {
		logger.debug("Handle poll retrieval operation \"linked\"");
		List<PollLink> linkedPolls = polls.getLinks(portal);
		logger.debug("Poll links retrieved: " + linkedPolls);

		JSONArray pollsJson = linkedPolls.stream()
			.map(PollJson::new)
			.collect(JsonUtils.arrayCollector());

		// Links are not paged, so the total is simply the number of links returned.
		return createPollsResponse(pollsJson, linkedPolls.size());
	}

	@Transactional
	@NotNull
	public JSONObject getAvailablePolls(Portal portal, HttpServletRequest request) {
		logger.debug("Handle poll retrieval operation \"all\"");

		String name = request.getParameter("search");
		// NumberUtils.toInt also falls back to the default on text that is not a number, so "abc"
		// gives offset 0 and limit 20.
		int offset = NumberUtils.toInt(request.getParameter("offset"), 0);
		int limit  = NumberUtils.toInt(request.getParameter("limit"), 20);
		String sort  = request.getParameter("sort");
		String order = request.getParameter("order");

		// BooleanUtils.toBoolean accepts values such as "true", "on" or "yes". When it is set,
		// null is passed to the filter instead of the portal's enabled languages.
		boolean allLanguages = BooleanUtils.toBoolean(request.getParameter("allLanguages"));
		List<PortalLanguage> languages = allLanguages ? null : portalTools.getEnabledLanguages(portal);

		UserBean user = UserBeanSecurityContext.getCurrentUser();
		// Superusers pass null scopes to the filter, and every other user passes their own scopes.
		List<AccessScope> scopes = user.hasAuthority(Authorities.SUPERUSER) ? null : user.getScopes();

		// A missing or whitespace-only sort parameter gives a null sort field.
		PollFilter.SortField sortField = Optional.ofNullable(StringUtils.trimToNull(sort))
			.map(PollFilter.SortField::forName)
			.orElse(null);

		// The order is ascending only for "asc", in any case, and any other value or a missing one
		// gives false.
		PollFilter filter = new PollFilter()
			.matchingName(name)
			.withScopes(scopes)
			.withLanguages(languages)
			.sorting(sortField)
			.order("asc".equalsIgnoreCase(order))
			.pagination(FetchPage.withOffset(offset, limit));
		FetchResult<Poll> fetchPolls = polls.findAll(filter);

		// Ids are collected only for the polls on this page, so linked portals are looked up for
		// those polls alone.
		List<Integer> pollIds = Lists.transform(fetchPolls.getAllItems(), Poll::getId);
		Map<Integer, List<String>> linkedPortals = polls.getLinkedPortals(pollIds);

		// A poll with no entry in linkedPortals gets an empty "portals" list instead of a missing
		// key.
		JSONArray pollsJson = fetchPolls.getAllItems().stream()
			.map(poll -> new PollJson(poll, false)
				.put("portals", linkedPortals.getOrDefault(poll.getId(), Collections.emptyList())))
			.collect(JsonUtils.arrayCollector());

		// The total comes from getTotalCount rather than from the number of items on this page, so
		// the client can page through all matches.
		return createPollsResponse(pollsJson, fetchPolls.getTotalCount());
	}

	@NotNull
	public JSONObject getPollContent(HttpServletRequest request) {
		logger.debug("Handle poll retrieval operation \"content\"");

		// A missing or non-numeric id throws NumberFormatException before any lookup or rights
		// check.
		int id = Integer.parseInt(request.getParameter("id"));
		logger.debug("Retrieving poll content by id: " + id);
		Poll poll = polls.get(id);

		UserBean user = UserBeanSecurityContext.getCurrentUser();
		// A poll outside the user's scopes is reported as success false with no poll data, not as
		// an exception. Superusers skip the scope check.
		if (!user.hasAuthority(Authorities.SUPERUSER) && !user.hasAccess(poll.getScope())) {
			logger.warn("Poll " + id + " is outside the scopes of the current user");
			return new JSONObject().put("success", false);
		}

		return new PollJson(poll, true);
	}

	@NotNull
	private JSONObject createPollsResponse(JSONArray polls, int total) {
		return new JSONObject()
			.put("polls", polls)
			.put("total", total)
			.put("success", true);
	}

	/**
	 * A JSONObject filled in its constructor. One constructor works from a poll and optionally
	 * adds its content, and the other works from a link and adds linkId and schedule.
	 */
	private static class PollJson extends JSONObject {
		PollJson(Poll poll, boolean includeContent) {
			put("id", poll.getId());
			put("name", poll.getName());
			put("domain", poll.getScope().toDomainString());
			put("language", poll.getLanguage().getTag());
			// Times are sent as whole seconds since the epoch.
			put("updated", poll.getUpdated().getEpochSecond());
			if (includeContent) {
				put("questions", new JSONArray(PollJsonUtils.questionsToJson(poll.getQuestions())));
				// A null greeting is sent as an empty string.
				put("greeting", StringUtils.defaultString(poll.getGreeting()));
			}
		}
		PollJson(PollLink link) {
			put("id", link.getPollId());
			put("linkId", link.getId());
			put("name", link.getPollData().getName());
			put("domain", link.getPollData().getScope().toDomainString());
			put("language", link.getPollData().getLanguage().getTag());
			put("updated", link.getUpdated().getEpochSecond());
			put("schedule", link.getScheduleId());
		}
	}

	@Autowired
	public void setSelf(final GetPollsHandler self) {
		this.self = self;
	}
}
