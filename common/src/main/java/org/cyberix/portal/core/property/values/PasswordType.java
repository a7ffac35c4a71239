package org.cyberix.portal.core.property.values;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Hex;
import org.cyberix.portal.core.util.EnumUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Способ хранения пароля пользователя: the RADIUS check attribute the password is stored in and
 * the hash written into it.
 */
public enum PasswordType {
    ClearText("Cleartext-Password", null),
    MD5("MD5-Password", "MD5"),
    SHA1("SHA1-Password", "SHA-1");

    /** Constant names, as the settings form sends them. */
    public static final List<String> ALL_TYPES = Stream.of(values()).map(Enum::name).collect(Collectors.toList());

    /** Types keyed by RADIUS attribute name. */
    public static final Map<String, PasswordType> BY_ATTR_NAME = EnumUtils.collectToMap(values(), PasswordType::getRadiusAttribute);

    private final String radiusAttribute;
    @Nullable
    private final String algorithm;

    PasswordType(String radiusAttribute, @Nullable String algorithm) {
        this.radiusAttribute = radiusAttribute;
        this.algorithm = algorithm;
    }

    public String getRadiusAttribute() {
        return radiusAttribute;
    }

    /**
     * The value stored for a password: the password itself for ClearText, otherwise the lower-case
     * hex digest of its UTF-8 bytes.
     */
    public String getHashPassword(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        if (algorithm == null) {
            return password;
        }
        final byte[] digest = MessageDigest.getInstance(algorithm).digest(password.getBytes("UTF-8"));
        return Hex.encodeHexString(digest).toLowerCase(Locale.ROOT);
    }

    /** Type by constant name. An unknown name raises IllegalArgumentException. */
    public static PasswordType byName(String name) {
        return valueOf(name);
    }

    /** Type by RADIUS attribute name. An unknown name raises IllegalArgumentException. */
    public static PasswordType byAttributeName(String attributeName) {
        final PasswordType type = BY_ATTR_NAME.get(attributeName);
        if (type == null) {
            throw new IllegalArgumentException("Unknown password attribute: " + attributeName);
        }
        return type;
    }
}
