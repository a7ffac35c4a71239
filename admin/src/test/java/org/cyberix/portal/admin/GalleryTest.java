package org.cyberix.portal.admin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.PortalResource;
import org.cyberix.portal.core.Resource;
import org.cyberix.portal.core.ResourceLink;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.EpcProperties;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.LinkName;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The gallery screen and its actions, the binding of resources to the slots of a portal, custom
 * pages and the downloads, as the screen's script posts them, and what reaches the running portal.
 */
class GalleryTest extends AdminProgramTest {

    /** A portal of the test's own (root scope, a copy of "default"), whose slots and pages it changes. */
    private static final String PORTAL = "test-gallery";
    private static final String GALLERY = "main.htm?vp=" + PORTAL + "&menu=gallery";

    @Autowired
    private PortalService portalService;

    private Session admin;
    private int portalId;

    @BeforeEach
    void signIn() throws Exception {
        useNbiServiceAccount();
        RunningPortal.start(database);
        awaitPortalCalls();
        portalId = portal(PORTAL, "").getId();
        admin = new Session("admin", GALLERY);
    }

    @AfterEach
    void signOut() throws Exception {
        admin.signOut();
    }

    @Test
    void galleryScreenListsResourcesWithTheirUsagesAndTheUploadLimits() throws Exception {
        assertEquals(200, admin.page.statusCode());
        assertTrue(admin.page.body().contains("<form id=\"upload\">"), admin.page.body());

        Values settings = database.getProperties().getProperties(Module.CONSTRUCTOR);
        JSONObject limits = admin.async("get_properties", "option", "file_upload_constraints");
        assertEquals(settings.get(EpcProperties.RESOURCE_MAX_SIZE), limits.getInt("maxFileSize"));
        assertEquals(settings.get(EpcProperties.IMAGE_MAX_RESOLUTION), limits.getInt("maxResolution"));
        assertEquals(settings.get(EpcProperties.VIDEO_MAX_DURATION), limits.getInt("maxVideoDuration"));
        assertEquals(settings.get(EpcProperties.VIDEO_MAX_SIZE), limits.getInt("maxVideoSize"));
        assertEquals("System error: Invalid option: other",
                admin.async("get_properties", "option", "other").getString("error"));

        JSONObject list = admin.async("load_resources_meta", "type-pattern", "image/png,image/gif",
                "search", "cyberix_logo", "limit", "10", "usages", "true");
        assertEquals(1, list.getInt("total"));
        JSONObject logo = list.getJSONArray("resources").getJSONObject(0);
        assertEquals("cyberix_logo.png", logo.getString("filename"));
        assertEquals(240, logo.getJSONObject("metaData").getInt("width"));
        assertEquals("[\"top-image\"]", logo.getJSONObject("usages").getJSONArray("default").toString());
        assertTrue(logo.getBoolean("canEdit"));
        JSONObject one = admin.async("load_resources_meta", "resource-id", String.valueOf(logo.getInt("id")));
        assertEquals("cyberix_logo.png", one.getJSONArray("resources").getJSONObject(0).getString("filename"));
    }

    @Test
    void uploadedImageAndVideoGetTheirPreviewsAndReachThePortal(@TempDir Path dir) throws Exception {
        JSONObject image = admin.upload("upload/file", "image/png", png(800, 600), "filename", "red%20sky.png",
                "scope", "", "metadata", "{\"width\":800,\"height\":600}", "description", "Evening")
                .getJSONObject("item");
        Resource stored = database.getResources().get(image.getInt("id"));
        assertEquals("red sky.png", stored.getFileName());
        assertEquals("Evening", stored.getDescription());
        assertEquals(AccessScope.ROOT, stored.getScope());
        assertPortalCleared("ResourcesDao");
        BufferedImage preview = ImageIO.read(new ByteArrayInputStream(awaitPreview(stored.getId())));
        assertEquals(640, preview.getWidth());
        assertEquals(480, preview.getHeight());

        JSONObject video = admin.upload("upload/file", "video/mp4", video(dir), "filename", "clip.mp4",
                "scope", "", "metadata", "{\"width\":320,\"height\":240,\"length\":2}").getJSONObject("item");
        assertEquals("video/mp4", video.getString("mimeType"));
        assertPortalCleared("ResourcesDao");
        assertNotNull(ImageIO.read(new ByteArrayInputStream(awaitPreview(video.getInt("id")))),
                "ffmpeg takes a frame of the video as its preview");
    }

    @Test
    void replacingAFileMovesItsLinksAndRemovingKeepsTheUsedOnes() throws Exception {
        int first = uploadPng("first.png");
        int unused = uploadPng("unused.png");
        admin.form("set/resource/" + PORTAL + "/ru/background", "id", String.valueOf(first));
        awaitPortalCalls();

        JSONObject replaced = admin.upload("update/file", "image/png", png(20, 20), "id", String.valueOf(first),
                "filename", "second.png", "scope", "", "metadata", "{\"width\":20,\"height\":20}")
                .getJSONObject("item");
        int second = replaced.getInt("id");
        assertEquals(first, replaced.getInt("old-id"));
        assertFalse(database.getResources().has(first));
        assertEquals(List.of(second), linkedIds(new LinkKey(portalId, LinkName.BACKGROUND, PortalLanguage.RUSSIAN)));
        assertPortalCleared("ResourcesDao", "ResourceLinksDao");

        admin.upload("update/file", null, null, "id", String.valueOf(second), "filename", "renamed.png",
                "scope", "", "metadata", "{}", "description", "kept");
        assertEquals("renamed.png", database.getResources().get(second).getFileName());

        byte[] ownPreview = png(30, 20);
        assertEquals("{\"success\":true}", admin.upload("upload/preview", "image/png", ownPreview,
                "id", String.valueOf(second)).toString());
        assertEquals(ownPreview.length, database.getResources().getPreview(second).length);

        JSONObject result = new JSONObject(admin.post("remove/", "application/json",
                "{\"items\":[" + second + "," + unused + "]}").body()).getJSONObject("result");
        assertEquals("[" + unused + "]", result.getJSONArray("removed").toString());
        assertEquals("{\"" + PORTAL + "\":[\"renamed.png\"]}", result.getJSONObject("used").toString());
        assertTrue(database.getResources().has(second));
        assertFalse(database.getResources().has(unused));
    }

    @Test
    void resourcesAreBoundToTheSlotsOfThePortalAndItsPromoCarousels() throws Exception {
        int banner = uploadPng("banner.png");
        int promo = uploadPng("promo.png");
        awaitPortalCalls();

        assertEquals("{\"success\":true}", admin.form("set/resource/" + PORTAL + "/ru/background", "id",
                String.valueOf(banner)).body());
        assertPortalCleared("ResourceLinksDao");
        JSONObject links = admin.async("get_resource_links", "portal", PORTAL, "linkName", "background",
                "lang", "ru");
        JSONObject link = links.getJSONArray("array").getJSONObject(0);
        assertEquals(banner, link.getInt("id"));
        assertTrue(link.getBoolean("canEdit"));

        admin.form("set/resource/" + PORTAL + "/all/promo-start-image", "data", "[" + banner + "," + promo + "]",
                "params", "[{\"" + banner + "\":{}},{\"" + promo + "\":{\"seconds\":5}}]");
        for (PortalLanguage language : PortalLanguage.values()) {
            LinkKey key = new LinkKey(portalId, LinkName.PROMO_START_IMAGE, language);
            assertEquals(List.of(banner, promo), linkedIds(key));
            assertTrue(database.getPromoBannerBindings().isCarouselExists(key, null));
        }
        assertEquals("{\"seconds\":5}", database.getResourceLinks()
                .get(new LinkKey(portalId, LinkName.PROMO_START_IMAGE, PortalLanguage.ENGLISH)).get(1).getParams());
        assertEquals(400, admin.form("set/resource/" + PORTAL + "/ru/background").statusCode(), "neither id nor data");
        assertEquals(List.of(banner), linkedIds(new LinkKey(portalId, LinkName.BACKGROUND, PortalLanguage.RUSSIAN)));

        admin.form("unset/resource/" + PORTAL + "/all/promo-start-image");
        assertEquals(List.of(), linkedIds(new LinkKey(portalId, LinkName.PROMO_START_IMAGE, PortalLanguage.KAZAKH)));
    }

    @Test
    void customPagesCssAndJsAreStoredForThePortal() throws Exception {
        int image = uploadPng("help.png");
        awaitPortalCalls();
        String help = "<p>Help <img src=\"download/" + image + "\"></p>";

        assertEquals("{\"success\":true}", admin.form("upload/text/" + PORTAL + "/ru/help", "file", "help.html",
                "textData", help, "domain", "").body());
        assertEquals(help, pages(LinkName.PAGE_HELP, PortalLanguage.RUSSIAN).get(0));
        assertEquals(List.of(image), linkedIds(new LinkKey(portalId, LinkName.CUSTOM, PortalLanguage.RUSSIAN)));
        assertPortalCleared("PortalResourcesDao", "ResourceLinksDao");

        admin.form("upload/text/" + PORTAL + "/all/custom-js", "file", "custom.js", "textData", "init();", "domain", "");
        admin.form("upload/text/" + PORTAL + "/all/custom-js", "file", "custom-script-default.js", "textData", "x",
                "domain", "");
        assertEquals(List.of("init();"), pages(LinkName.CUSTOM_JS, PortalLanguage.KAZAKH));

        admin.form("upload/text/" + PORTAL + "/en/custom-page", "file", "third.html", "textData", "<p>3</p>",
                "domain", "", "index", "2");
        assertEquals(List.of("", "", "<p>3</p>", "", ""), pages(LinkName.PAGE_CUSTOM, PortalLanguage.ENGLISH));
    }

    @Test
    void downloadsServeResourcesAndHtmlOnlyToThePreview() throws Exception {
        byte[] picture = png(50, 40);
        int id = admin.upload("upload/file", "image/png", picture, "filename", "d.png", "scope", "",
                "metadata", "{\"width\":50,\"height\":40}").getJSONObject("item").getInt("id");

        HttpResponse<String> download = admin.get("download/" + id);
        assertEquals(200, download.statusCode());
        assertEquals("image/png", download.headers().firstValue("Content-Type").orElseThrow());
        assertEquals(String.valueOf(picture.length), download.headers().firstValue("Content-Length").orElseThrow());
        String modified = download.headers().firstValue("Last-Modified").orElseThrow();
        assertEquals(304, admin.get("download/shared/" + id, "If-Modified-Since", modified).statusCode());
        assertEquals("image/png", admin.get("download/shared/" + PORTAL + "/ru/top-image").headers()
                .firstValue("Content-Type").orElseThrow());

        String help = "download/private/" + PORTAL + "/ru/help";
        assertEquals(404, admin.get(help).statusCode());
        assertEquals(404, admin.get(help, "Referer", "http://localhost/epadmin/main.htm").statusCode());
        HttpResponse<String> page = admin.get(help, "Referer", "http://localhost/ep-demo/help");
        assertEquals(200, page.statusCode());
        assertEquals(pages(LinkName.PAGE_HELP, PortalLanguage.RUSSIAN).get(0), page.body());
        assertEquals(404, admin.get(help + "?unsafe=true").statusCode());
        assertTrue(admin.get("download/private/" + PORTAL + "/ru/generated-style").headers()
                .firstValue("Content-Type").orElseThrow().startsWith("text/css"));
    }

    @Test
    void uploadsOverTheLimitsOrOfAnUnsupportedTypeAreRejected() throws Exception {
        Values before = database.getProperties().getProperties(Module.CONSTRUCTOR);
        saveSettings(settings -> {
            settings.set(EpcProperties.RESOURCE_MAX_SIZE, 1);
            settings.set(EpcProperties.IMAGE_MAX_RESOLUTION, 720);
            settings.set(EpcProperties.VIDEO_MAX_DURATION, 10);
        });
        try {
            int count = resourceCount();
            assertRejected("The file is larger than 1 MB", "image/png", new byte[1_000_001],
                    "{\"width\":10,\"height\":10}");
            assertRejected("The resolution is larger than 1280x720", "image/png", png(10, 10),
                    "{\"width\":1500,\"height\":900}");
            assertRejected("The video is longer than 10 s", "video/mp4", new byte[10],
                    "{\"width\":320,\"height\":240,\"length\":11}");
            assertEquals(500, admin.uploadResponse("upload/file", "video/webm", new byte[10], "filename", "v.webm",
                    "scope", "", "metadata", "{\"width\":320,\"height\":240,\"length\":1}").statusCode());
            assertEquals(count, resourceCount());
        } finally {
            saveSettings(settings -> {
                settings.set(EpcProperties.RESOURCE_MAX_SIZE, before.get(EpcProperties.RESOURCE_MAX_SIZE));
                settings.set(EpcProperties.IMAGE_MAX_RESOLUTION, before.get(EpcProperties.IMAGE_MAX_RESOLUTION));
                settings.set(EpcProperties.VIDEO_MAX_DURATION, before.get(EpcProperties.VIDEO_MAX_DURATION));
            });
        }
    }

    @Test
    void operatorWithoutTheRightsChangesNothing() throws Exception {
        int count = resourceCount();
        List<Integer> background = linkedIds(new LinkKey(portalId, LinkName.BACKGROUND, PortalLanguage.RUSSIAN));
        Session operator = new Session("operator", "main.htm?menu=gallery");
        try {
            assertFalse(operator.page.body().contains("<form id=\"upload\">"), "gallery: read right only");
            assertEquals(403, operator.uploadResponse("upload/file", "image/png", png(10, 10), "filename", "o.png",
                    "scope", "region.root", "metadata", "{\"width\":10,\"height\":10}").statusCode());
            assertEquals(403, operator.post("remove/", "application/json", "{\"items\":[1]}").statusCode());
            assertEquals(500, operator.form("set/resource/" + PORTAL + "/ru/background", "id", "1").statusCode());
            assertEquals(403, operator.form("upload/text/" + PORTAL + "/ru/help", "file", "help.html",
                    "textData", "<p>x</p>", "domain", "").statusCode());
            assertEquals("You have no rights to read these settings", operator.async("get_resource_links", "portal", PORTAL,
                    "linkName", "background", "lang", "ru").getString("warning"));
        } finally {
            operator.signOut();
        }
        assertEquals(count, resourceCount());
        assertTrue(database.getResources().has(1));
        assertEquals(background, linkedIds(new LinkKey(portalId, LinkName.BACKGROUND, PortalLanguage.RUSSIAN)));
        assertFalse(pages(LinkName.PAGE_HELP, PortalLanguage.RUSSIAN).contains("<p>x</p>"));
    }

    private void saveSettings(Consumer<Values.Mutable> change) throws InterruptedException {
        store(Module.CONSTRUCTOR, null, change);
        awaitPortalCalls();
    }

    /**
     * Waits for the calls to the portal under way: one of the test's own goes after them (and
     * stores the settings it read again when it ends).
     */
    private void awaitPortalCalls() throws InterruptedException {
        portalService.invalidateCache();
        String call;
        do {
            call = RunningPortal.nextCall();
            assertNotNull(call, "the portal got no call");
        } while (!call.equals(RunningPortal.cacheCleared(null)));
    }

    private void assertPortalCleared(String... caches) throws InterruptedException {
        for (String cache : caches) {
            assertEquals(RunningPortal.cacheCleared(cache), RunningPortal.nextCall());
        }
    }

    private void assertRejected(String error, String type, byte[] file, String metadata) throws Exception {
        HttpResponse<String> response = admin.uploadResponse("upload/file", type, file, "filename", "big",
                "scope", "", "metadata", metadata);
        assertEquals(400, response.statusCode());
        assertEquals(new JSONObject().put("success", false).put("error", error).toString(),
                new JSONObject(response.body()).toString());
    }

    private int uploadPng(String name) throws Exception {
        return admin.upload("upload/file", "image/png", png(10, 10), "filename", name, "scope", "",
                "metadata", "{\"width\":10,\"height\":10}").getJSONObject("item").getInt("id");
    }

    private byte[] awaitPreview(int id) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            byte[] preview = database.getResources().getPreview(id);
            if (preview != null) {
                return preview;
            }
            Thread.sleep(200);
        }
        return fail("no preview of resource " + id);
    }

    private List<Integer> linkedIds(LinkKey key) {
        return database.getResourceLinks().get(key).stream().map(ResourceLink::getResourceId)
                .collect(Collectors.toList());
    }

    private List<String> pages(LinkName name, PortalLanguage language) {
        return database.getPortalResources().get(new LinkKey(portalId, name, language)).stream()
                .map(PortalResource::getContent).map(content -> content.getText()).collect(Collectors.toList());
    }

    private int resourceCount() throws Exception {
        return admin.async("load_resources_meta", "type-pattern", "*/*").getInt("total");
    }

    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** A two-second clip made by ffmpeg. */
    private static byte[] video(Path dir) throws Exception {
        Path file = dir.resolve("clip.mp4");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi",
                "-i", "testsrc=size=320x240:rate=10", "-t", "2", "-pix_fmt", "yuv420p", file.toString())
                .inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        return Files.readAllBytes(file);
    }

    /** An operator signed in on the gallery screen, posting as the screen's script does. */
    private class Session {
        private final Browser browser = browser();
        private final HttpResponse<String> page;
        private final String token;

        Session(String login, String screen) throws Exception {
            browser.follow(browser.signIn(login, login));
            page = browser.get(screen);
            token = csrfToken(page.body());
        }

        HttpResponse<String> get(String path, String... headers) throws Exception {
            HttpRequest.Builder request = HttpRequest.newBuilder().GET();
            for (int i = 0; i < headers.length; i += 2) {
                request.header(headers[i], headers[i + 1]);
            }
            return browser.send(path, request);
        }

        HttpResponse<String> post(String path, String contentType, String body) throws Exception {
            return send(path, HttpRequest.newBuilder().POST(HttpRequest.BodyPublishers.ofString(body))
                    .header("Content-Type", contentType));
        }

        HttpResponse<String> form(String path, String... fields) throws Exception {
            return send(path, browser.form(fields));
        }

        JSONObject async(String action, String... fields) throws Exception {
            String[] all = new String[fields.length + 2];
            all[0] = "action";
            all[1] = action;
            System.arraycopy(fields, 0, all, 2, fields.length);
            return new JSONObject(form("async", all).body());
        }

        /** A multipart form with the file (if any) of the given type in the field "file". */
        HttpResponse<String> uploadResponse(String path, String type, byte[] file, String... fields)
                throws Exception {
            return send(path, browser.multipart("file", "file", type, file, fields));
        }

        JSONObject upload(String path, String type, byte[] file, String... fields) throws Exception {
            HttpResponse<String> response = uploadResponse(path, type, file, fields);
            assertEquals(200, response.statusCode(), response.body());
            return new JSONObject(response.body());
        }

        void signOut() throws Exception {
            browser.post("logout", page.body());
        }

        /** Sends the request as the screen's script does: its CSRF header, the screen as its Referer. */
        private HttpResponse<String> send(String path, HttpRequest.Builder request) throws Exception {
            return browser.send(path, request.header("X-CSRF-TOKEN", token).header("Referer", page.uri().toString()));
        }
    }
}
