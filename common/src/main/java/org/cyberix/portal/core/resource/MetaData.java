package org.cyberix.portal.core.resource;

import org.cyberix.portal.core.util.JsonUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * Метаданные ресурса: width and height of an image or video, length of a video (seconds) or of a
 * text (characters). Absent values are null and left out of the JSON form.
 */
public final class MetaData {

    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String LENGTH = "length";

    @Nullable
    private final Integer width;
    @Nullable
    private final Integer height;
    @Nullable
    private final Integer length;

    private MetaData(@Nullable Integer width, @Nullable Integer height, @Nullable Integer length) {
        this.width = width;
        this.height = height;
        this.length = length;
    }

    public static MetaData forImage(int width, int height) {
        return new MetaData(width, height, null);
    }

    public static MetaData forVideo(int width, int height, int lengthSeconds) {
        return new MetaData(width, height, lengthSeconds);
    }

    public static MetaData forText(int length) {
        return new MetaData(null, null, length);
    }

    /** Reads the JSON form; unknown keys are ignored. */
    @NotNull
    public static MetaData fromJson(@NotNull JSONObject json) {
        return new MetaData(JsonUtils.optInteger(WIDTH, json), JsonUtils.optInteger(HEIGHT, json),
                JsonUtils.optInteger(LENGTH, json));
    }

    @Nullable
    public Integer getWidth() {
        return width;
    }

    @Nullable
    public Integer getHeight() {
        return height;
    }

    @Nullable
    public Integer getLength() {
        return length;
    }

    @NotNull
    public JSONObject toJson() {
        return new JSONObject().putOpt(WIDTH, width).putOpt(HEIGHT, height).putOpt(LENGTH, length);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
