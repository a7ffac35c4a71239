/*
 * Accepts edited portal page text from the admin UI and stores it as portal resources. save looks
 * up the portal, checks the user's write and scope rights, then calls saveInternal once for the
 * chosen language or once per PortalLanguage for "all". saveInternal skips the default CSS/JS
 * files, lets processHtml rebuild the image resource links of HTML pages, picks a MIME type from
 * the file extension and writes the content, slotting it into a five-page list for numbered custom
 * pages. The portal resource and resource link caches are invalidated only after all languages are
 * written.
 */
package org.cyberix.portal.admin.controller;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.admin.tools.AjaxTools;
import org.cyberix.portal.commons.rpc.PortalCache;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.PortalResource;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.core.resource.MimeType;
import org.cyberix.portal.core.resource.MimeTypes;
import org.cyberix.portal.core.resource.TextContent;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PortalResourcesDao;
import org.cyberix.portal.database.dao.PortalsDao;
import org.cyberix.portal.database.dao.ResourceLinksDao;
import org.cyberix.portal.database.dao.ResourcesDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.MessageException;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Сохранение пользовательских страниц портала
 */
@Controller
public class CustomPageManageController {

    /**
     * Maps a file extension without the dot to the MIME type stored with the content; filled once
     * in the static block. The "txt" entry is the fallback used by guessMimeType, so it must stay.
     */
    private static final Map<String, MimeType> MIME_TYPE_MAP = new HashMap<>();
    private final PortalResourcesDao portalResourcesDao;
    private final ResourceLinksDao resourceLinksDao;
    private final ResourcesDao resourcesDao;
    private final PortalsDao portalsDao;
    private final PortalService portalService;

    static {
        CustomPageManageController.MIME_TYPE_MAP.put("json", MimeTypes.JSON);
        CustomPageManageController.MIME_TYPE_MAP.put("js", MimeTypes.JAVASCRIPT);
        CustomPageManageController.MIME_TYPE_MAP.put("html", MimeTypes.HTML);
        CustomPageManageController.MIME_TYPE_MAP.put("css", MimeTypes.CSS);
        CustomPageManageController.MIME_TYPE_MAP.put("txt", MimeTypes.PLAINTEXT);
    }

    /**
     * Finds img tags with a quoted src; the backreference \1 requires the closing quote to match
     * the opening one, and group 2 is the link text without quotes.
     */
    private static final Pattern IMG_REGEXP = Pattern.compile("<img[^>]+src=(['\"])([^<>'\"]*+)\\1" +
            ".*?>");
    /**
     * Used with matches(), so the whole src must be "download/<digits>" with an optional query:
     * "download/42?w=10" yields 42, while "/download/42" or an absolute URL does not match.
     */
    private static final Pattern RESOURCE_LINK_REGEXP = Pattern.compile("download/(\\d+)(\\?.*)?");


    @Autowired
    public CustomPageManageController(PortalDatabase database, PortalService portalService) {
        this.portalResourcesDao = database.getPortalResources();
        this.resourceLinksDao = database.getResourceLinks();
        this.resourcesDao = database.getResources();
        this.portalsDao = database.getPortals();
        this.portalService = portalService;
    }

    /**
     * Сохранение страниц портала по пути /upload/text/portalName/lang/pageName
     *
     * @param portalName - наименование портала
     * @param locale     - идентификатор локали, на которую сохраняем ("all" - для всех языков)
     * @param alias      - тип сохраняемой страницы (содержимое поля name ENUM {@link LinkName})
     * @param fileName   - имя файла (используется для определения MimeType)
     * @param data       - данные для сохранения
     * @param domain     - Домен
     * @param indexStr   - номер пользовательской страницы
     * @param response   - ответ
     */
    @RequestMapping(value = "/upload/text/{portal:.+}/{locale:.+}/{alias:.+}", method
            = RequestMethod.POST, consumes = {"multipart/form-data", "application/x-www-form" +
            "-urlencoded"})
    public void save(@PathVariable("portal") String portalName,
                     @PathVariable("locale") String locale, @PathVariable("alias") String alias,
                     @RequestParam("file") String fileName, @RequestParam("textData") String data,
                     @RequestParam("domain") String domain,
                     @RequestParam(value = "index", required = false) String indexStr,
                     HttpServletResponse response) throws IOException, CyberixException {
        // The lookup comes first, so an unknown portal name is reported as a message error before
        // any rights are checked.
        final Portal portal = portalsDao.findByName(portalName);
        if (portal == null) {
            throw new MessageException("portal.edit.no_such_name");
        }

        final UserBean user = UserBeanSecurityContext.getCurrentUser();
        // Writing requires the PORTAL_APPEARANCE write authority, and a portal in the ROOT scope
        // additionally requires SUPERUSER.
        if (!user.getAuthorities().contains(Authorities.PORTAL_APPEARANCE.write()) ||
                (portal.getScope().equals(AccessScope.ROOT) && !user.hasAuthority(Authorities
                        .SUPERUSER))) {
            throw new AccessDeniedException("Current user has no rights to edit pages");
        }
        final AccessScope scope = AccessScope.fromDomainString(domain);
        final LinkName linkName = LinkName.byValue(alias);
        // A blank index means no page number; a non-numeric one becomes 0 through
        // NumberUtils.toInt, so "abc" targets the first custom page.
        final Integer pageIndex = StringUtils.isBlank(indexStr) ? null : NumberUtils.toInt
                (indexStr, 0);
        // The user must reach both the portal's own scope and the scope named by the domain
        // parameter.
        if (!user.hasAccess(portal.getScope()) || !user.hasAccess(scope)) {
            throw new AccessDeniedException("Current user has no access to domain " + domain);
        }

        // The literal "all" maps to null, which sends the save through every language below.
        final PortalLanguage language = locale.equals("all") ? null : PortalLanguage.byTag(locale);
        if (language == null) {
            // если язык не указан, выполняем обход
            for (PortalLanguage lang : PortalLanguage.values()) {
                final LinkKey linkKey = new LinkKey(portal.getId(), linkName, lang);
                saveInternal(portal, linkKey, fileName, data, pageIndex);
            }
        } else {
            final LinkKey linkKey = new LinkKey(portal.getId(), linkName, language);
            saveInternal(portal, linkKey, fileName, data, pageIndex);
        }
        // Both caches are cleared because saveInternal changes portal resources and processHtml
        // changes resource links.
        portalService.invalidateCache(PortalCache.PORTAL_RESOURCES);
        portalService.invalidateCache(PortalCache.RESOURCE_LINKS);
        AjaxTools.sendSuccess(response);
    }

    private void saveInternal(Portal portal, LinkKey linkKey, String fileName, String text, @Nullable
                              Integer pageIndex) {
        // Submitting the stock default CSS or JS file returns before anything is written, so the
        // stored custom content for that link type stays as it is.
        switch (linkKey.getName()) {
            case CUSTOM_CSS:
                // не сохраняем значения для кастом css/js по умолчанию
                if ("custom-styles-default.css".equals(fileName)) {
                    return;
                }
                break;
            case CUSTOM_JS:
                if ("custom-script-default.js".equals(fileName)) {
                    return;
                }
                break;
            default:
                break;
        }
        // Only names ending exactly in ".html" get their image links recorded; this happens before
        // the page content itself is written.
        if (fileName.endsWith(".html")) {
            processHtml(text, portal, linkKey);
        }
        final MimeType mimeType = guessMimeType(fileName);
        // The text is stored as UTF-8 bytes.
        final TextContent content = new TextContent(mimeType, text.getBytes(StandardCharsets.UTF_8));
        List<Pair<Integer, TextContent>> pairs = new ArrayList<>();
        // Custom pages are kept as a fixed list of five entries; other link types, or a custom
        // page without an index, store a single entry.
        if (linkKey.getName() == LinkName.PAGE_CUSTOM && pageIndex != null) {
            List<PortalResource> portalResources = portalResourcesDao.get(linkKey);
            TextContent emptyContent = new TextContent(MimeTypes.HTML, "");
            Pair<Integer, TextContent> pair = new ImmutablePair<>(null, content);
            // всего 5 пользовательских страниц; заменяется только страница с номером pageIndex
            for (int i = 0; i < 5; i++) {
                PortalResource resource = null;
                if (portalResources.size() > i) {
                    resource = portalResources.get(i);
                }
                Pair<Integer, TextContent> pagePair;
                if (i == pageIndex) {
                    pagePair = pair;
                } else {
                    pagePair = new ImmutablePair<>(null,
                            resource == null ? emptyContent : resource.getContent());
                }
                pairs.add(pagePair);
            }
        } else {
            pairs.add(new ImmutablePair<>(null, content));
        }
        // set receives the full list, so for custom pages every slot is rewritten from what was
        // read above.
        portalResourcesDao.set(linkKey, pairs);
    }

    /**
     * Rebuilds the CUSTOM resource links for the page's language from the images it references:
     * the old link set is removed first, then every download link whose id exists in the resources
     * DAO is collected and stored. Ids not found are dropped, and a page without matching images
     * ends with an empty link list.
     */
    private void processHtml(String text, Portal portal, LinkKey linkKey) {
        final List<Pair<Integer, Integer>> resourceBySchedule = new ArrayList<>();
        final Matcher imgMatcher = IMG_REGEXP.matcher(text);
        final LinkKey key = new LinkKey(portal.getId(), LinkName.CUSTOM,
                linkKey.getLanguage());
        portalResourcesDao.remove(key);
        while (imgMatcher.find()) {
            final String link = imgMatcher.group(2);
            final Matcher linkMatcher = RESOURCE_LINK_REGEXP.matcher(link);
            if (linkMatcher.matches()) {
                final int id = Integer.parseInt(linkMatcher.group(1));
                if (resourcesDao.has(id)) {
                    resourceBySchedule.add(new ImmutablePair<>(null, id));
                }
            }
        }
        resourceLinksDao.set(key, resourceBySchedule);
    }

    /**
     * The lookup is case-sensitive: "page.html" maps to HTML, while "PAGE.HTML", "notes" or "a.md"
     * fall back to the plain text type of the "txt" entry.
     */
    private MimeType guessMimeType(final String filename) {
        final String extension = FilenameUtils.getExtension(filename);
        final MimeType mimeType = CustomPageManageController.MIME_TYPE_MAP.get(extension);
        return mimeType != null ? mimeType : CustomPageManageController.MIME_TYPE_MAP.get("txt");
    }
}
