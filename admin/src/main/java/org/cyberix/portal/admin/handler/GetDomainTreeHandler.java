/*
 * Serves the domain tree to the admin UI one level at a time. It fetches child domains from the
 * RADIUS NBI and caches each level's JSON by dotted path, in a cache that all users share. handle
 * reverses the requested node. It then either answers the root "#" with one entry per top-most
 * scope of the current user, or, after an access check, answers a single path. getDomainForRequest
 * reuses a cached level, or a cached parent's child id, before it falls back to a full-path NBI
 * lookup. Root requests also compare the NBI domain counter with the last value seen and clear the
 * whole cache when it has changed.
 */
package org.cyberix.portal.admin.handler;

import com.github.benmanes.caffeine.cache.Cache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.admin.service.nbi.EpcNbiUtils;
import org.cyberix.portal.admin.service.nbi.NbiSsoPool;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.MessageException;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.radius.nbi.object.response.xsd.NbiDomainFlat;
import org.cyberix.radius.nbi.object.response.xsd.NbiDomainFlatArray;
import org.cyberix.radius.nbi.object.response.xsd.NbiDomainFlatResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.context.request.ServletRequestAttributes;

@AsyncHandler(action = "get_domain_starts_with")
public class GetDomainTreeHandler extends AbstractConstructorHandler {
	private static final Logger logger = LogManager.getFormatterLogger(GetDomainTreeHandler.class);

	private final NbiSsoPool nbiSsoPool;
	private final Cache<String, JSONObject> domainCache;

	/**
	 * Last domain counter read from the NBI; it stays null until the first root request and is
	 * then updated only by checkCacheExpiry.
	 */
	private AtomicInteger domainListVersion = null;

	public GetDomainTreeHandler(PortalDatabase database, NbiSsoPool nbiSsoPool, CacheManager cacheManager) {
		super(database);
		this.nbiSsoPool = nbiSsoPool;
		domainCache = cacheManager.getCache("domainTreeCache");
	}

	/**
	 * Borrows a pooled NBI client and returns it in the finally block even when the call or the
	 * response check throws; callers pass exactly one of id and path, with the other null.
	 */
	@Nullable private NbiDomainFlatArray getDomains(Integer id, @Nullable String path) throws Exception {
		RadiusNbiClient nbiClient = nbiSsoPool.getClientWithSsoRealUsername();
		try {
			NbiDomainFlatResponse response = nbiClient.getPort().getDomainsFlat(id, path);
			EpcNbiUtils.checkNbiResponse(response);
			return response.getResponse();
		} finally {
			nbiSsoPool.returnClientToPool(nbiClient);
		}
	}

	private Integer getCurrentDomainVersion() throws Exception {
		RadiusNbiClient nbiClient = nbiSsoPool.getClientWithSsoRealUsername();
		try {
			NbiResponse response = nbiClient.getPort().getCurrentDomainCounter();
			EpcNbiUtils.checkNbiResponse(response);
			// The counter arrives as the response detail string; a non-numeric detail makes
			// parseInt throw NumberFormatException, which checkCacheExpiry logs and rethrows.
			return Integer.parseInt(response.getDetail());
		} finally {
			nbiSsoPool.returnClientToPool(nbiClient);
		}
	}

	/*
		Returns true if it's needed to expire the current cache
	 */
	private boolean checkCacheExpiry() throws Exception {
		// Access denials propagate without logging, while every other failure is logged and then
		// rethrown.
		try {
			Integer version = getCurrentDomainVersion();
			// The first call only records the counter and reports no expiry. Later, a stored 5 and
			// a fetched 5 return false, while a fetched 6 replaces it and returns true once.
			if (domainListVersion == null) {
				domainListVersion = new AtomicInteger(version);
				return false;
			} else {
				if (version.equals(domainListVersion.get())) {
					return false;
				} else {
					domainListVersion.set(version);
					return true;
				}
			}
		} catch (AccessDeniedException ade) {
			throw ade;
		} catch (Exception e) {
			logger.error("Unable to get latest domain version", e);
			throw e;
		}
	}

	@NotNull
	private List<String> getRealRequestPath(@NotNull String path) throws Exception {
		List<String> newDomains = new ArrayList<>();
		// Only the root marker "#" yields paths; for any other node the list stays empty and
		// handle does not use it.
		if ("#".equals(path)) {
			UserBean userBean = UserBeanSecurityContext.getCurrentUser();
			List<AccessScope> scopes = new ArrayList<>(userBean.getScopes());
			// Removes every scope that another scope includes, so only top-most scopes remain.
			// Removing index j shifts later items left, so j is decremented, and when j lies
			// before i, i is decremented too so that it keeps pointing at the same first scope.
			for (int i = 0; i < scopes.size(); i++) {
				AccessScope first = scopes.get(i);
				for (int j = 0; j < scopes.size(); j++) {
					AccessScope second = scopes.get(j);
					if (first.equals(second)) {
						continue;
					}
					if (first.includes(second)) {
						if (j < i) {
							i--;
						}
						scopes.remove(j--);
					}
				}
			}
			// Scope domain strings are reversed into the key order the cache uses, so "c.b.a"
			// becomes "a.b.c".
			scopes.stream()
				.map(AccessScope::toDomainString)
				.map(GetDomainTreeHandler::reverseDomain)
				.forEach(newDomains::add);

			// The counter is checked only on root requests, so a change is noticed when the tree
			// is loaded from the root, not while nodes are expanded.
			if (checkCacheExpiry()) {
				domainCache.invalidateAll();
			}
		}
		return newDomains;
	}

	@NotNull
	private JSONObject getDomainForRequest(@NotNull String path) throws CyberixException {
		JSONObject parent = null;

		// Lookup order: an exact cached level is returned; otherwise the parent's cached level
		// supplies only the child's $id; otherwise the whole path is sent to the NBI.
		JSONObject domain = domainCache.getIfPresent(path);
		if (domain == null) {
			String parentPath = dropLastDomain(path);
			domain = domainCache.getIfPresent(parentPath);
			if (domain != null) {
				parent = domain;
			}
		} else {
			return domain;
		}

		logger.trace("Domain path %s was not found in cache, making an NBI request", path);
		NbiDomainFlatArray response;
		try {
			if (parent == null) {
				// The entire domain is taken out if it's not found
				response = getDomains(null, path);
			} else {
				// Only the last domain is taken out
				parent = parent.getJSONObject(getLastDomain(path));
				// If the parent level has no entry for the last label, getJSONObject throws a
				// JSONException, which the catch below wraps in a CyberixException.
				response = getDomains(parent.getInt("$id"), null);
			}
		} catch (Exception e) {
			throw new CyberixException(e, "Unable to get domain list from NBI");
		}
		if (response == null) {
			throw new CyberixException(4004, "Got empty NBI response");
		}
		List<NbiDomainFlat> list = filterDomains(response.getItems());
		JSONObject children = domainListToJson(list);
		domainCache.put(path, children);

		return children;
	}

	@Override
	public Void handle(ServletRequestAttributes requestAttributes) throws Exception {
		JSONObject result = new JSONObject();

		// A missing node parameter ends the request with a NullPointerException carrying the
		// message below.
		String node = requestAttributes.getRequest().getParameter("node");
		String path = reverseDomain(Objects.requireNonNull(node, "Missing \"node\" parameter in request"));

		List<String> paths = getRealRequestPath(path);
		if ("#".equals(path)) {
			JSONObject data = new JSONObject();
			result.put("data", data);

			for (String realPath : paths) {
				data.put(realPath, getDomainForRequest(realPath));
			}
		} else {
			// The cache is shared by all users, so the node is checked against the caller's scopes
			if (!UserBeanSecurityContext.getCurrentUser().hasAccess(AccessScope.fromDomainString(node))) {
				throw new MessageException("You have no access to this domain");
			}
			JSONObject data = getDomainForRequest(path);
			result.put("data", data);
		}

		result.put("success", true);
		try {
			result.write(requestAttributes.getResponse().getWriter());
		} catch (IOException e) {
			logger.error(e);
			throw new CyberixException("Problem sending the domain response!", e);
		}
		return null;
	}

	private static List<NbiDomainFlat> filterDomains(List<NbiDomainFlat> rawDomains) {
		List<NbiDomainFlat> domains = new ArrayList<>();
		for (NbiDomainFlat domain : rawDomains) {
			// entries of type "ap" are left out of the tree
			if (!"ap".equals(domain.getType())) {
				domains.add(domain);
			}
		}
		return domains;
	}

	@NotNull private static String reverseDomain(@NotNull String source) {
		String[] parts = source.split("\\.");
		List<String> list = Arrays.asList(parts);
		Collections.reverse(list);
		return String.join(".", list);
	}

	private static JSONObject domainListToJson(List<NbiDomainFlat> domains) {
		JSONObject result = new JSONObject();
		domains.forEach(domainFlat -> {
			JSONObject current = new JSONObject();
			current.put("$children", domainFlat.isChildren());
			current.put("$id", domainFlat.getId());

			// Names are lowercased to form keys, so labels that differ only in case overwrite each
			// other and the later item wins.
			result.put(domainFlat.getName().toLowerCase(), current);
		});
		return result;
	}


	@NotNull private static String dropLastDomain(@NotNull String domain) {
		String[] parts = StringUtils.split(domain, ".");
		if (parts.length < 2) {
			return domain;
		}

		// Blanking the last label leaves a trailing dot that substring removes: "a.b.c" gives
		// "a.b." and then "a.b". A single label such as "a" is returned unchanged, so its parent
		// lookup uses the same key.
		parts[parts.length - 1] = "";
		String result = String.join(".", parts);
		return result.substring(0, result.length() - 1);
	}

	@NotNull private static String getLastDomain(@NotNull String domain) {
		String[] parts = StringUtils.split(domain, ".");
		if (parts.length < 2) {
			return domain;
		}

		return parts[parts.length - 1];
	}
}
