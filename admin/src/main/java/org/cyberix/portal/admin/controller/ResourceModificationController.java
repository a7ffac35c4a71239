/*
 * Serves the admin endpoints for the resource gallery: it uploads, replaces and deletes files,
 * attaches an uploaded preview, and binds or unbinds resources to a portal's named links per
 * language and optional schedule. Each handler first resolves the target scope and passes it
 * through checkAccess or hasAccess with either the gallery write authority or the portal
 * appearance write authority. It then works through the DAOs taken from PortalDatabase and
 * invalidates the matching PortalCache region. Uploads go through getContentMetaData for dimension
 * and duration limits and then createContentSource for the byte limit, and handleException turns
 * either failure into a 400 JSON body. Results are written to the response through AjaxTools, not
 * returned.
 */
package org.cyberix.portal.admin.controller;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.SizeLimitExceededException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.admin.log.EventMessage;
import org.cyberix.portal.admin.log.PortalConstructorAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.admin.tools.AjaxTools;
import org.cyberix.portal.admin.tools.CommonTools;
import org.cyberix.portal.commons.CyberixPortalCommonsConstants;
import org.cyberix.portal.commons.rpc.PortalCache;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.Resource;
import org.cyberix.portal.core.ResourceLink;
import org.cyberix.portal.core.property.modules.EpcProperties;
import org.cyberix.portal.core.property.values.LanguageSet;
import org.cyberix.portal.core.resource.ContentSource;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.core.resource.MetaData;
import org.cyberix.portal.core.resource.MimeType;
import org.cyberix.portal.core.resource.MimeTypes;
import org.cyberix.portal.core.util.JsonUtils;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PortalsDao;
import org.cyberix.portal.database.dao.PromoBannerBindingsDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.database.dao.ResourceLinksDao;
import org.cyberix.portal.database.dao.ResourcesDao;
import org.cyberix.portal.exception.MessageException;
import org.cyberix.portal.management.content.MediaProcessor;
import org.cyberix.portal.web.commons.exceptions.BadRequestException;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Controller;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class ResourceModificationController {

    /**
     * Guards upload, replace, preview and remove. In hasAccess, ROOT scope with this authority
     * needs the superuser authority instead.
     */
    private static final GrantedAuthority WRITE_AUTHORITY = Authorities.GALLERY.write();
    /**
     * Guards bind and unbind. As with WRITE_AUTHORITY, ROOT scope needs the superuser authority.
     */
    private static final GrantedAuthority BIND_AUTHORITY = Authorities.PORTAL_APPEARANCE.write();

    private final ResourceLinksDao resourceLinksDao;

    private final PromoBannerBindingsDao promoBannerBindingsDao;

    private final ResourcesDao resourcesDao;

    private final PropertiesDao propertiesDao;

    private final PortalsDao portalsDao;

    private final PortalService portalService;

    /**
     * Used only to start preview generation after an upload. The type checks and synchronous
     * previews go through MediaProcessor's static methods.
     */
    private final MediaProcessor previewGenerator;

    private final UserActionsLogger userActionsLogger;

    /**
     * Every DAO comes from the one PortalDatabase passed in, so the constructor needs no DAO of
     * its own.
     */
    public ResourceModificationController(
        final PortalDatabase database,
        final PortalService portalService,
        final MediaProcessor previewGenerator,
        final UserActionsLogger userActionsLogger
    ) {
        this.resourceLinksDao = database.getResourceLinks();
        this.resourcesDao = database.getResources();
        this.propertiesDao = database.getProperties();
        this.portalsDao = database.getPortals();
        this.promoBannerBindingsDao = database.getPromoBannerBindings();
        this.portalService = portalService;
        this.previewGenerator = previewGenerator;
        this.userActionsLogger = userActionsLogger;
    }

    /**
     * Each path variable uses the `.+` pattern so that a value containing a dot is kept whole and
     * not cut off by Spring as a file extension.
     */
    @RequestMapping(value = "/set/resource/{portal:.+}/{locale:.+}/{linkname:.+}", method = RequestMethod.POST)
    public void bind(
        @PathVariable("portal") final String portalName,
        @PathVariable("locale") final String locale,
        @PathVariable("linkname") final String linkName,
        @RequestParam(value = "id", required = false) final Integer singleId,
        @RequestParam(value = "schedule_id", required = false) final Integer scheduleId,
        @RequestParam(value = "data", required = false) final String data,
        @RequestParam(value = "params", required = false) String params,
        final HttpServletResponse response
    ) throws Exception {
        // Exactly one of the two must be present: `id` binds a single resource, and `data` is a
        // JSON array of resource ids.
        if (singleId == null && data == null) {
            throw new BadRequestException("Missing 'id' or 'data' parameter");
        }

        if (singleId != null && data != null) {
            throw new BadRequestException("Both 'id' and 'data' are specified");
        }

        final Portal portal = portalsDao.findByName(portalName);
        if (portal == null) {
            throw new MessageException(MessageService.getMessage("portal.edit.no_such_name"));
        }
        // Access is checked against the portal's scope before any request JSON is parsed.
        checkAccess(portal.getScope(), BIND_AUTHORITY);

        final List<Pair<Integer, String>> resourcesByParams = new ArrayList<>();
        if (singleId != null) {
            // In single-id mode, params is a JSON object string and defaults to an empty object.
            params = ObjectUtils.defaultIfNull(params, "{}");
            resourcesByParams.add(Pair.of(singleId, params));
        } else {
            // In multi mode, params is an array of objects, each keyed by a resource id as a
            // string. For example, data=[5,7] with params=[{"7":{..}},{"5":{..}}] yields the pairs
            // (5, its object) and (7, its object) in data order. An id with no matching key adds
            // no pair, so with the default "[]" nothing is added.
            params = ObjectUtils.defaultIfNull(params, "[]");
            final JSONArray paramsJson = new JSONArray(params);
            final JSONArray array = new JSONArray(data);
            array.forEach(obj -> {
                // The cast requires each element of data to parse as a JSON integer; any other
                // element throws ClassCastException.
                final Integer id = (Integer) obj;
                final String paramsKey = String.valueOf(id);
                final Iterator<Object> iterator = paramsJson.iterator();
                while (iterator.hasNext()) {
                    final JSONObject elem = (JSONObject) iterator.next();
                    if (elem.has(paramsKey)) {
                        final String paramsById = elem.getJSONObject(paramsKey).toString();
                        resourcesByParams.add(Pair.of(id, paramsById));
                        // Removing the matched entry means each params object is used once. A
                        // repeated id in data takes the next entry that carries that key, or adds
                        // nothing.
                        iterator.remove();
                        break;
                    }
                }
            });
        }

        final LinkName link = LinkName.byValue(linkName);
        // Produces one key per language, so "all" writes the same binding list for every language.
        final List<LinkKey> linkKeys = buildLinkKeys(portal, locale, link);

        // Links are written for all keys before carousel upkeep. The cache is then cleared so
        // readers see the new bindings.
        bindResources(linkKeys, scheduleId, resourcesByParams);
        // Carousel upkeep applies only to link names listed in PROMO_BANNERS.
        if (CyberixPortalCommonsConstants.PROMO_BANNERS.contains(link)) {
            bindPromoCarousels(scheduleId, resourcesByParams, linkKeys);
        }
        portalService.invalidateCache(PortalCache.RESOURCE_LINKS);
        AjaxTools.sendSuccess(response);
    }

    /**
     * Mirrors the binding state. An empty resource list removes the carousel for each key and
     * schedule. Otherwise a carousel is created only where isCarouselExists reports none, so
     * repeated binds don't add more.
     */
    private void bindPromoCarousels(
        @Nullable final Integer scheduleId,
        final List<Pair<Integer, String>> resourcesByParams,
        final List<LinkKey> linkKeys
    ) {
        if (resourcesByParams.isEmpty()) {
            linkKeys.forEach(linkKey -> promoBannerBindingsDao.removeCarousel(linkKey, scheduleId));
            return;
        }
        linkKeys.forEach(linkKey -> {
            final boolean isCarouselExists = promoBannerBindingsDao.isCarouselExists(linkKey, scheduleId);
            if (!isCarouselExists) {
                promoBannerBindingsDao.createCarousel(linkKey, scheduleId);
            }
        });
    }

    private void bindResources(
        final List<LinkKey> linkKeys,
        @Nullable final Integer scheduleId,
        final List<Pair<Integer, String>> resourceByParams
    ) {
        // The full pair list is written to each key in turn; scheduleId may be null.
        linkKeys.forEach(linkKey -> resourceLinksDao.set(linkKey, resourceByParams, scheduleId));
    }

    /**
     * The literal "all" maps to LanguageSet.UNIVERSE; any other value is resolved as one language
     * tag. Portal id and link name are the same for every key.
     */
    private List<LinkKey> buildLinkKeys(final Portal portal, final String locale, final LinkName linkName) {
        final LanguageSet langs = locale.equals("all") ?
            LanguageSet.UNIVERSE : LanguageSet.of(PortalLanguage.byTag(locale));
        return langs.stream()
            .map(lang -> new LinkKey(portal.getId(), linkName, lang))
            .collect(Collectors.toList());
    }

    @RequestMapping(value = "/unset/resource/{portal:.+}/{locale:.+}/{linkname:.+}", method = RequestMethod.POST)
    public void unbind(
        @PathVariable("portal") final String portalName,
        @PathVariable("locale") final String locale,
        @PathVariable("linkname") final String alias,
        @RequestParam(value = "schedule_id", required = false) final Integer scheduleId,
        final HttpServletResponse response)
    throws Exception {
        final Portal portal = portalsDao.findByName(portalName);
        if (portal == null) {
            throw new MessageException(MessageService.getMessage("portal.edit.no_such_name"));
        }
        checkAccess(portal.getScope(), BIND_AUTHORITY);

        final LinkName name = LinkName.byValue(alias);
        // "all" removes the key for every PortalLanguage constant; otherwise only the tagged
        // language is cleared, for the given or null schedule.
        if (locale.equals("all")) {
            for (final PortalLanguage language : PortalLanguage.values()) {
                final LinkKey key = new LinkKey(portal.getId(), name, language);
                resourceLinksDao.remove(key, scheduleId);
            }
        } else {
            final LinkKey key = new LinkKey(portal.getId(), name, PortalLanguage.byTag(locale));
            resourceLinksDao.remove(key, scheduleId);
        }

        portalService.invalidateCache(PortalCache.RESOURCE_LINKS);
        AjaxTools.sendSuccess(response);
    }

    @RequestMapping(value = "/upload/file", method = RequestMethod.POST)
    public void upload(
        final HttpServletResponse response,
        @RequestParam("file") final MultipartFile file,
        @RequestParam("filename") String filename,
        @RequestParam("scope") final String scopeStr,
        @RequestParam("metadata") final String metaDataStr,
        @RequestParam(value = "description", required = false) String description
    ) throws Exception {
        // Name and description arrive URL-encoded and are decoded as UTF-8. A missing description
        // becomes an empty string.
        filename = URLDecoder.decode(filename, StandardCharsets.UTF_8.toString());
        description = URLDecoder.decode(description == null ? "" : description, StandardCharsets.UTF_8.toString());

        final AccessScope scope = AccessScope.fromDomainString(scopeStr);
        // Write access to the requested scope is checked before the file's content is inspected.
        checkAccess(scope, WRITE_AUTHORITY);

        final MimeType mimeType = MimeType.parse(file.getContentType());
        // Rejects media types MediaProcessor recognises but can't handle. Types it doesn't count
        // as media pass this check.
        if (MediaProcessor.isMediaType(mimeType) && !MediaProcessor.isSupportedMediaType(mimeType)) {
            throw new IllegalArgumentException("Unsupported media type");
        }

        // Metadata limits are checked before the byte-size limit in createContentSource. Both
        // throw SizeLimitExceededException, which handleException answers.
        final MetaData metaData = getContentMetaData(file.getSize(), mimeType, metaDataStr);
        final ContentSource content = createContentSource(file, mimeType, metaData);
        final Resource resource = resourcesDao.create(filename, description, scope, content);
        // Cleared right after creation so resource listings include the new file.
        portalService.invalidateCache(PortalCache.RESOURCES);

        if (MediaProcessor.isPreviewAllowed(mimeType)) {
            // Preview generation runs asynchronously; the response doesn't wait for it.
            previewGenerator.createPreviewAsync(resource);
        }

        // The reply holds the stored item, with its creation time in epoch seconds and the scope
        // as a domain string, plus success=true.
        final JSONObject result = new JSONObject();
        final JSONObject jsonItem = new JSONObject();
        jsonItem.put("id", resource.getId());
        jsonItem.put("date", resource.getCreatedAt().getEpochSecond());
        jsonItem.put("filename", resource.getFileName());
        jsonItem.put("mimeType", mimeType);
        jsonItem.put("scope", resource.getScope().toDomainString());
        jsonItem.put("description", resource.getDescription());
        result.put("item", jsonItem);
        result.put("success", true);

        logEvent(PortalConstructorAction.GALLERY_IMAGE_CREATE, "file-name:" + resource.getFileName());
        AjaxTools.writeResponse(result, response);
    }

    /**
     * Works in two modes. Without a file, only scope, name and description are edited and the id
     * is kept. With a file, a new resource is created, links to the old id are rebound to it, and
     * the old one is deleted, so the id changes; the reply carries both "id" and "old-id".
     */
    @RequestMapping(value = "/update/file", method = RequestMethod.POST)
    public void replace(
        final HttpServletResponse response,
        @RequestParam(value = "file", required = false) final MultipartFile file,
        @RequestParam("filename") String filename,
        @RequestParam("scope") final String scopeStr,
        @RequestParam("metadata") final String metaDataStr,
        @RequestParam(value = "description", required = false) String description,
        @RequestParam("id") final Integer resourceId
    ) throws Exception {
        filename = URLDecoder.decode(filename, StandardCharsets.UTF_8.toString());
        description = URLDecoder.decode(description == null ? "" : description, StandardCharsets.UTF_8.toString());
        final AccessScope scope = AccessScope.fromDomainString(scopeStr);
        // The scope being requested is checked here, and the resource's current scope is checked
        // below, so a move needs write access on both sides.
        checkAccess(scope, WRITE_AUTHORITY);

        Resource resource = resourcesDao.get(resourceId);
        checkAccess(resource.getScope(), WRITE_AUTHORITY);
        // Captured before `resource` is reassigned, for the log message.
        final String oldName = resource.getFileName();
        if (file == null) {
            // Type, size, metadata and creation time are copied from the stored resource; only
            // scope, name and description change.
            resource = new Resource(
                resource.getId(),
                scope,
                filename,
                description,
                resource.getType(),
                resource.getSize(),
                resource.getMetaData(),
                resource.getCreatedAt()
            );
            resourcesDao.edit(resource);
        } else {
            // The replacement file passes the same metadata and size limits as an upload.
            final MimeType type = MimeType.parse(file.getContentType());
            final MetaData metaData = getContentMetaData(file.getSize(), type, metaDataStr);
            final ContentSource content = createContentSource(file, type, metaData);
            resource = resourcesDao.create(filename, description, scope, content);
            // Links are found by the old id and rebound, with their schedule ids, before the old
            // resource is deleted.
            final List<ResourceLink> resourceLinks = resourceLinksDao.getAll(resourceId.intValue());
            for (final ResourceLink link : resourceLinks) {
                final LinkKey key = link.getKey();
                resourceLinksDao.set(key, Collections.singletonList(Pair.of(link.getScheduleId(), resource.getId())));
            }
            resourcesDao.delete(resourceId.intValue());
        }

        // Records the old and new file names and the raw scope string.
        final String message = new EventMessage("updated-image")
            .addParam("name", oldName)
            .addParam("newName", filename)
            .addParam("domain", scopeStr)
            .toString();
        logEvent(PortalConstructorAction.GALLERY_IMAGE_EDIT, message);
        // Both caches are cleared because links may have moved to a new id.
        portalService.invalidateCache(PortalCache.RESOURCES);
        portalService.invalidateCache(PortalCache.RESOURCE_LINKS);

        final JSONObject result = new JSONObject();
        final JSONObject jsonItem = new JSONObject();
        jsonItem.put("replace", true);
        jsonItem.put("id", resource.getId());
        jsonItem.put("old-id", resourceId);
        jsonItem.put("created", resource.getCreatedAt().getEpochSecond());
        jsonItem.put("filename", resource.getFileName());
        jsonItem.put("mimeType", resource.getType());
        jsonItem.put("scope", resource.getScope().toDomainString());
        jsonItem.put("description", resource.getDescription());
        result.put("item", jsonItem);
        result.put("success", true);
        AjaxTools.writeResponse(result, response);
    }

    @RequestMapping(value = "/upload/preview", method = RequestMethod.POST)
    public void uploadPreview(
        final HttpServletResponse response,
        @RequestParam("file") final MultipartFile file,
        @RequestParam("id") final Integer resourceId
    ) throws Exception {
        // Only the stored resource's scope is checked. The uploaded file's own content type
        // decides how the preview is built.
        final Resource resource = resourcesDao.get(resourceId);
        checkAccess(resource.getScope(), WRITE_AUTHORITY);

        final MimeType type = MimeType.parse(file.getContentType());
        // No metadata is passed, but the byte-size limit in createContentSource still applies.
        final ContentSource content = createContentSource(file, type, null);
        final byte[] preview = MediaProcessor.createPreview(type, content, null);
        // A null preview means this type can't produce one. An exception is thrown and nothing is
        // stored.
        if (preview != null) {
            resourcesDao.setPreview(resource.getId(), preview);
            AjaxTools.sendSuccess(response);
        } else {
            throw new IllegalArgumentException("Preview not allowed for type: " + type);
        }
    }

    /**
     * Expects a body like {"items":[1,2]}. An empty body gets an empty JSON object without
     * "success". A body with no "items" gets success with an empty result.
     */
    @RequestMapping(value = "/remove/", method = RequestMethod.POST)
    public void remove(
        final HttpServletRequest request,
        final HttpServletResponse response
    ) throws IOException {
        final JSONObject jsonResponse = new JSONObject();
        final String body = CommonTools.readRequestData(request);
        if (!body.isEmpty()) {
            final JSONObject object = new JSONObject(body);
            final JSONObject result = new JSONObject();
            if (object.has("items")) {
                final List<Integer> resourceIds = JsonUtils.toList(object.getJSONArray("items"), Integer.class);
                // Ids that getMap doesn't return end up in none of the lists below.
                final Map<Integer, Resource> resourceMap = resourcesDao.getMap(resourceIds);
                final JSONArray deniedResources = new JSONArray();
                final List<Integer> toRemove = new ArrayList<>();
                for (final Map.Entry<Integer, Resource> entry : resourceMap.entrySet()) {
                    final Resource item = entry.getValue();
                    // Each found resource is sorted into either the ones to delete or the denied
                    // ones, by the gallery write check on its scope.
                    if (hasAccess(item.getScope(), WRITE_AUTHORITY)) {
                        toRemove.add(item.getId());
                    } else {
                        deniedResources.put(item.getId());
                    }
                }
                // Any permitted resource that still has links is reported under "used" and dropped
                // from deletion. For example, resource 5 linked on portals A and B gives
                // used={A:[its name], B:[its name]}, and 5 is kept.
                final List<ResourceLink> usedResourceLinks = resourceLinksDao.getAll(toRemove);
                final Map<String, Set<String>> usedResources = new HashMap<>();
                for (final ResourceLink link : usedResourceLinks) {
                    final Resource resource = resourceMap.get(link.getResourceId());
                    final LinkKey linkKey = link.getKey();
                    final Portal portal = portalsDao.get(linkKey.getPortalId());
                    final String portalName = portal.getName();
                    Set<String> nameSet = usedResources.get(portalName);
                    if (nameSet == null) {
                        nameSet = new HashSet<>();
                    }
                    nameSet.add(resource.getFileName());
                    usedResources.put(portalName, nameSet);
                    //remove used image
                    toRemove.remove(Integer.valueOf(resource.getId()));
                }
                result.put("used", usedResources);
                result.put("denied", deniedResources);
                // Delete, log and cache clearing happen only if something is left to remove. The
                // log lists the file names joined by commas.
                if (!toRemove.isEmpty()) {
                    resourcesDao.delete(toRemove);
                    final String message = "file-names: " + toRemove.stream()
                            .map(resourceId -> resourceMap.get(resourceId).getFileName())
                            .collect(Collectors.joining(", "));
                    logEvent(PortalConstructorAction.GALLERY_IMAGE_DELETE, message);
                    portalService.invalidateCache(PortalCache.RESOURCES);
                }
                // "removed" lists exactly the ids passed to delete, which may be none.
                final JSONArray removed = new JSONArray(toRemove);
                result.put("removed", removed);
            }
            jsonResponse.put("result", result);
            jsonResponse.put("success", true);
        }
        AjaxTools.writeResponse(jsonResponse, response);
    }

    /**
     * Turns a failed hasAccess check into a MessageException that names the scope's domain string.
     */
    private void checkAccess(final AccessScope scope, final GrantedAuthority authority) throws MessageException {
        if (!hasAccess(scope, authority)) {
            throw new MessageException("You have no rights to modify resources in scope " + scope.toDomainString());
        }
    }

    /**
     * Uses the current user from the security context. ROOT scope with either of the two
     * authorities needs SUPERUSER. Any other scope needs both access to that scope and the given
     * authority.
     */
    private boolean hasAccess(final AccessScope scope, final GrantedAuthority authority) {
        final UserBean user = UserBeanSecurityContext.getCurrentUser();

        final boolean isSuperuser = user.hasAuthority(Authorities.SUPERUSER);
        if (authority.equals(WRITE_AUTHORITY) && scope.equals(AccessScope.ROOT)) {
            return isSuperuser;
        }
        if (authority.equals(BIND_AUTHORITY) && scope.equals(AccessScope.ROOT)) {
            return isSuperuser;
        }

        return user.hasAccess(scope) && user.hasAuthority(authority);
    }

    private ContentSource createContentSource(
        final MultipartFile file,
        final MimeType mimeType,
        final MetaData metaData
    ) throws SizeLimitExceededException, IOException {
        // Limits are read from the CONSTRUCTOR property group. Video uses VIDEO_MAX_SIZE, and
        // everything else uses RESOURCE_MAX_SIZE.
        final PropertyGroup configGroup = propertiesDao.getGroup(org.cyberix.portal.core.property.Module.CONSTRUCTOR, null);
        final int maxSize;
        if (MediaProcessor.isVideo(mimeType)) {
            maxSize = propertiesDao.getSingleValueOrDefault(configGroup, EpcProperties.VIDEO_MAX_SIZE);
        } else {
            maxSize = propertiesDao.getSingleValueOrDefault(configGroup, EpcProperties.RESOURCE_MAX_SIZE);
        }

        // The setting is in decimal megabytes, and the long literal keeps the product from
        // overflowing int. For example, a setting of 20 allows 20,000,000 bytes, so a
        // 20,000,001-byte file is rejected.
        if (file.getSize() > maxSize * 1_000_000L) {
            throw new SizeLimitExceededException(MessageService.getMessage("file.size_exceeded", maxSize));
        }
        // Wraps the upload's input stream as a channel without reading it; the DAO consumes it
        // when storing.
        return new ContentSource(file.getSize(), mimeType, Channels.newChannel(file.getInputStream()), metaData, null);
    }

    /**
     * Text types get metadata with only their size, and the client JSON is ignored;
     * Math.toIntExact throws for sizes above Integer.MAX_VALUE. Media types use the client JSON,
     * checked against the configured limits. All other types get null.
     */
    private MetaData getContentMetaData(
        final long resourceSize,
        final MimeType type,
        final String metaDataStr
    ) throws SizeLimitExceededException {
        if (MimeTypes.TEXT_WILDCARD.includes(type)) {
            return MetaData.forText(Math.toIntExact(resourceSize));
        }
        final PropertyGroup group = propertiesDao.getGroup(org.cyberix.portal.core.property.Module.CONSTRUCTOR, null);

        final MetaData metaData = MetaData.fromJson(new JSONObject(metaDataStr));
        if (MediaProcessor.isMediaType(type)) {
            final int maxRes = propertiesDao.getSingleValueOrDefault(group, EpcProperties.IMAGE_MAX_RESOLUTION);
            final MetaData maxResolutionMeta = MediaProcessor.getResolution(maxRes);
            // Compares width plus height, not each side. With a 1920x1080 limit (sum 3000),
            // 2000x1200 (3200) fails, but 2500x400 (2900) passes.
            final int maxDimensionsSum = maxResolutionMeta.getWidth() + maxResolutionMeta.getHeight();
            final int dimensionsSum = metaData.getWidth() + metaData.getHeight();
            if (dimensionsSum > maxDimensionsSum) {
                throw new SizeLimitExceededException(MessageService.getMessage("resource.resolution.exceeded",
                        "" + maxResolutionMeta.getWidth(), "" + maxResolutionMeta.getHeight()));
            }

            // Video length is also checked against VIDEO_MAX_DURATION, in whatever unit the
            // metadata's length uses.
            if (MediaProcessor.isVideo(type)) {
                final int maxDuration = propertiesDao.getSingleValueOrDefault(group, EpcProperties.VIDEO_MAX_DURATION);
                if (metaData.getLength() > maxDuration) {
                    throw new SizeLimitExceededException(MessageService.getMessage("video.duration.exceeded", String.valueOf(maxDuration)));
                }
            }
            return metaData;
        }
        return null;
    }

    private void logEvent(final PortalConstructorAction action, @Nullable final String message) {
        userActionsLogger.log(action, message);
    }

    /**
     * Applies to this controller's handlers. It returns 400 with {"success":false,"error":...},
     * where the error is the message the exception was built with, such as the localized size or
     * resolution text.
     */
    @ExceptionHandler(SizeLimitExceededException.class)
    public ResponseEntity<String> handleException(final SizeLimitExceededException e) {
        final JSONObject json = new JSONObject();
        json.put("success", false);
        json.put("error", e.getExplanation());
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        return new ResponseEntity<>(json.toString(), headers, HttpStatus.BAD_REQUEST);
    }
}
