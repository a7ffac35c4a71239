package org.cyberix.portal.core.resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Содержимое создаваемого ресурса с его типом, метаданными и превью. The content is read once,
 * from {@link #getContentChannel()} or, wholly, from {@link #getContentBytes()}.
 */
public final class ContentSource {

    private final long size;
    private final MimeType mimeType;
    private final ReadableByteChannel contentChannel;
    @Nullable
    private final MetaData metaData;
    @Nullable
    private final byte[] preview;

    public ContentSource(long size, @NotNull MimeType mimeType, @NotNull ReadableByteChannel contentChannel,
                         @Nullable MetaData metaData, @Nullable byte[] preview) {
        this.size = size;
        this.mimeType = mimeType;
        this.contentChannel = contentChannel;
        this.metaData = metaData;
        this.preview = preview;
    }

    public ContentSource(@NotNull byte[] content, @NotNull MimeType mimeType,
                         @Nullable MetaData metaData, @Nullable byte[] preview) {
        this(content.length, mimeType, Channels.newChannel(new ByteArrayInputStream(content)), metaData, preview);
    }

    public long getSize() {
        return size;
    }

    public MimeType getMimeType() {
        return mimeType;
    }

    /** The channel of the content; every call returns the same channel. */
    public ReadableByteChannel getContentChannel() {
        return contentChannel;
    }

    /** The rest of the content, read from the channel. */
    public byte[] getContentBytes() {
        try {
            return IOUtils.toByteArray(Channels.newInputStream(contentChannel));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Nullable
    public MetaData getMetaData() {
        return metaData;
    }

    @Nullable
    public byte[] getPreview() {
        return preview;
    }
}
