/*
 * Pairs a content type with the bytes of a text resource, encoding and decoding the text as UTF-8;
 * two instances are equal when their types are equal and their byte arrays hold the same bytes.
 */
package org.cyberix.portal.core.resource;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Текстовое содержимое ресурса портала (pages, styles, redirect URLs) with its type. The text is
 * UTF-8.
 */
public final class TextContent {

    private final MimeType type;
    /**
     * The array passed in is kept and returned as is, so writing to it later also changes what
     * getText, equals and hashCode give.
     */
    private final byte[] bytes;

    public TextContent(@NotNull MimeType type, @NotNull byte[] bytes) {
        this.type = type;
        this.bytes = bytes;
    }

    public TextContent(@NotNull MimeType type, @NotNull String text) {
        this(type, text.getBytes(StandardCharsets.UTF_8));
    }

    public MimeType getType() {
        return type;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getText() {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof TextContent
                && type.equals(((TextContent) o).type) && Arrays.equals(bytes, ((TextContent) o).bytes);
    }

    @Override
    public int hashCode() {
        return 31 * type.hashCode() + Arrays.hashCode(bytes);
    }
}
