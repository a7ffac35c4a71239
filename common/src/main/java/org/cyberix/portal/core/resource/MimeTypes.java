/*
 * Holds shared MimeType constants for common content types and resolves a file name to one of them
 * by its extension, which is lowercased and looked up in a table filled once when the class loads;
 * an extension missing from the table yields OCTET_STREAM.
 */
package org.cyberix.portal.core.resource;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Известные типы содержимого.
 */
public final class MimeTypes {

    public static final MimeType HTML = MimeType.parse("text/html");
    public static final MimeType CSS = MimeType.parse("text/css");
    public static final MimeType PLAINTEXT = MimeType.parse("text/plain");
    public static final MimeType JAVASCRIPT = MimeType.parse("application/javascript");
    public static final MimeType JSON = MimeType.parse("application/json");
    public static final MimeType IMAGE_PNG = MimeType.parse("image/png");
    public static final MimeType IMAGE_JPEG = MimeType.parse("image/jpeg");
    public static final MimeType IMAGE_GIF = MimeType.parse("image/gif");
    public static final MimeType IMAGE_ICON = MimeType.parse("image/x-icon");
    public static final MimeType IMAGE_SVG = MimeType.parse("image/svg+xml");
    public static final MimeType VIDEO_MP4 = MimeType.parse("video/mp4");
    public static final MimeType OCTET_STREAM = MimeType.parse("application/octet-stream");

    /**
     * These wildcard types are never values of BY_EXTENSION, so getContentType never returns them.
     */
    public static final MimeType TEXT_WILDCARD = MimeType.parse("text/*");
    public static final MimeType IMAGE_WILDCARD = MimeType.parse("image/*");
    public static final MimeType VIDEO_WILDCARD = MimeType.parse("video/*");

    /**
     * Keys must be lowercase, since getContentType lowercases the extension before the lookup; the
     * map is written only by the static block below and only read after that.
     */
    private static final Map<String, MimeType> BY_EXTENSION = new HashMap<>();

    static {
        // Static initialization runs in textual order, so every constant put here has already been
        // set by the declarations above.
        BY_EXTENSION.put("html", HTML);
        BY_EXTENSION.put("htm", HTML);
        BY_EXTENSION.put("css", CSS);
        BY_EXTENSION.put("txt", PLAINTEXT);
        BY_EXTENSION.put("js", JAVASCRIPT);
        BY_EXTENSION.put("json", JSON);
        BY_EXTENSION.put("png", IMAGE_PNG);
        BY_EXTENSION.put("jpg", IMAGE_JPEG);
        BY_EXTENSION.put("jpeg", IMAGE_JPEG);
        BY_EXTENSION.put("gif", IMAGE_GIF);
        BY_EXTENSION.put("ico", IMAGE_ICON);
        BY_EXTENSION.put("svg", IMAGE_SVG);
        BY_EXTENSION.put("mp4", VIDEO_MP4);
    }

    private MimeTypes() {
        throw new UnsupportedOperationException();
    }

    /**
     * Type of a file by the extension of its name, case ignored; application/octet-stream for an
     * unknown extension.
     */
    @NotNull
    public static MimeType getContentType(@NotNull String fileName) {
        // Example: "Photo.JPG" gives extension "JPG", lowercased to "jpg", so IMAGE_JPEG;
        // "backup.tar.gz" gives only "gz", which is not a key, so OCTET_STREAM.
        return BY_EXTENSION.getOrDefault(FilenameUtils.getExtension(fileName).toLowerCase(Locale.ROOT), OCTET_STREAM);
    }
}
