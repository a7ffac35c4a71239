package org.cyberix.portal.object;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.core.property.values.PasswordType;
import org.cyberix.portal.exception.LocalizedException;
import org.cyberix.portal.tools.MercuryTools;
import org.jetbrains.annotations.NotNull;

/**
 * Wraps one hotspot user record under its key. The tariff is set separately and may be absent.
 * Check attributes are looked up on the user first and then on the tariff's group check
 * attributes.
 */
public class HotspotUser {

    private static final Logger logger = LogManager.getFormatterLogger(HotspotUser.class);
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final HotspotKey hotspotKey;
    private MercuryUser     userItem;
    private MercuryTariff   tariffItem;
    private String          originalPassword;

    /**
     * Has a null key and a null user. getName and getHierarchyCheckAttr return null for it.
     * Getters that dereference the key or the user (SSID, portal, MAC, verification way,
     * reply/common/check lookups) throw NullPointerException.
     */
    public static final HotspotUser STUB = new HotspotUser(null, null);

    public HotspotUser(HotspotKey hotspotKey, MercuryUser userItem) {
        this.hotspotKey = hotspotKey;
        this.userItem = userItem;
    }

    public MercuryUser getUserItem() {
        return userItem;
    }

    public void setUserItem(MercuryUser userItem) {
        this.userItem = userItem;
    }

    public MercuryTariff getTariffItem() {
        return tariffItem;
    }

    public void setTariffItem(MercuryTariff tariffItem) {
        this.tariffItem = tariffItem;
    }

    public HotspotKey getHotspotKey() {
        return hotspotKey;
    }

    /**
     * Takes the first attribute name, in the map's iteration order, that resolves through the
     * user-then-tariff lookup. The lookup runs twice for the winning name. Returns null when no
     * name matches.
     */
    public MercuryAttribute getPasswordAttribute() {
        return PasswordType.BY_ATTR_NAME
                .keySet()
                .stream()
                .filter(attrName -> getHierarchyCheckAttr(attrName) != null)
                .findFirst()
                .map(this::getHierarchyCheckAttr)
                .orElse(null);
    }

    @Nullable
    public String getUserScenarioIndex() {
        MercuryAttribute attr = getReplyAttr("Cyberix-User-State");

        if (attr != null) {
            return attr.getValue();
        }

        return null;
    }

    /**
     * Throws NullPointerException until setTariffItem has been called. The type comparison ignores
     * case.
     */
    public boolean hasHotspotTariff() {
        Objects.requireNonNull(tariffItem, "No tariff in hotspot user");

        return tariffItem.getType().equalsIgnoreCase("hotspot");
    }

    public boolean hasBrasTariff() {
        Objects.requireNonNull(tariffItem, "No tariff in hotspot user");

        return tariffItem.getType().equalsIgnoreCase("bras");
    }

    @Nullable
    public String getName() {
        if (userItem == null) {
            return null;
        }

        return userItem.getUserName();
    }

    /**
     * Joins the first name and then the family name with one space. If only one is present, only
     * that one is returned. If both are absent, the result is an empty string, not null.
     */
    @Nullable
    public String getHumanName() {
        MercuryAttribute nameAttr     = getCommonAttr("Operator-Name");
        MercuryAttribute lastNameAttr = getCommonAttr("Operator-Family");

        List<String> nameList = new ArrayList<>(2);

        if (nameAttr != null) {
            nameList.add(nameAttr.getValue());
        }

        if (lastNameAttr != null) {
            nameList.add(lastNameAttr.getValue());
        }

        return String.join(" ", nameList);
    }

    @Nullable
    public String getPhone() {
        MercuryAttribute phoneAttr = getCommonAttr("Operator-Phone");

        if (phoneAttr != null) {
            return phoneAttr.getValue();
        }

        return null;
    }

    @Nullable
    public Instant getExpires() {
        MercuryAttribute expiresAttr = getHierarchyCheckAttr("Cyberix-User-Expires");

        if (expiresAttr != null) {
            long expiresSeconds = NumberUtils.toLong(expiresAttr.getValue());

            if (expiresSeconds > 0) {
                return Instant.ofEpochSecond(expiresSeconds);
            }
        }

        return null;
    }

    @Nullable
    public String getCategory() {
        MercuryAttribute attr = getCommonAttr("Cyberix-User-Category");

        return attr != null ? attr.getValue() : null;
    }

    public String getSsidName() {
        return hotspotKey.getSsid().getName();
    }

    public String getSsidDomain() {
        return hotspotKey.getSsid().getDomain();
    }

    @NotNull
    public String getPortalName() {
        return hotspotKey.getPortal();
    }

    @NotNull
    public String getMacAddress() {
        return hotspotKey.getMac();
    }

    @Nullable
    public String getVerificationWay() {
        return userItem.getVerificationWay();
    }

    /**
     * Checks the user for the presence of two conditions at once:
     * 1. The presence of the attribute {@literal Cyberix-User-Deactivated} in the list of controls
     * 2. The presence of the attribute {@literal Cyberix-Hotspot-Inactive} in the list of common
     * @return true if attribute {@literal Cyberix-User-Deactivated} and {@literal Cyberix-Hotspot-Inactive}
     *         is present, otherwise - false
     */
    public boolean isInactive() {
        // The deactivation flag is read only from the user's own check attributes, never from the
        // tariff.
        MercuryAttribute deactivated = getCheckAttr("Cyberix-User-Deactivated");
        MercuryAttribute inactive = getCommonAttr("Cyberix-Hotspot-Inactive");

        return deactivated != null && inactive != null;

    }

    /**
     * Checks the user for the presence of two conditions at once:
     * 1. The presence of the attribute {@literal Cyberix-User-Deactivated} in the list of controls
     * 2. The presence of the attribute {@literal Cyberix-Hotspot-Not-Payed} in the list of common
     * @return <b>true</b> if attribute {@literal Cyberix-User-Deactivated} and {@literal Cyberix-Hotspot-Not-Payed}
     *         is present, otherwise - <b>false</b>
     */
    public boolean hasNotPaid() {
        MercuryAttribute deactivated = getCheckAttr("Cyberix-User-Deactivated");
        MercuryAttribute notPayed    = getCommonAttr("Cyberix-Hotspot-Not-Payed");

        return deactivated != null && notPayed != null;

    }

    @Nullable
    public MercuryAttribute getReplyAttr(String attrName) {
        return MercuryTools.findAttribute(attrName, userItem.getReplyAttrs());
    }

    @Nullable
    public MercuryAttribute getCommonAttr(String attrName) {
        return MercuryTools.findAttribute(attrName, userItem.getCommonAttrs());
    }

    @Nullable
    private MercuryAttribute getCheckAttr(String attrName) {
        return MercuryTools.findAttribute(attrName, userItem.getCheckAttrs());
    }

    @Nullable
    public MercuryAttribute getHierarchyCheckAttr(String attrName) {
        if (attrName == null || userItem == null) {
            return null;
        }

        var result = MercuryTools.findAttribute(attrName, userItem.getCheckAttrs());

        if (result == null) {
            if (tariffItem != null) {
                result = MercuryTools.findAttribute(attrName, tariffItem.getGroupCheckAttrs());
            }
        }

        return result;
    }

    /**
     * Removes only from the user's list. A tariff attribute of the same name stays visible to
     * getHierarchyCheckAttr.
     */
    public void removeCheckAttr(String attrName) {
        if (userItem != null) {
            MercuryTools.removeAttribute(attrName, userItem.getCheckAttrs());
        }
    }

    /**
     * Makes a check whether the user or its tariff has the attribute {@literal Cyberix-User-Deactivated}
     * in the list of controls. Throw an exception if it is, unless the user is inactive or has not paid.
     * @throws LocalizedException if user is deactivated
     */
    public void checkDeactivated() throws LocalizedException {
        MercuryAttribute deactivatedAttr = getHierarchyCheckAttr("Cyberix-User-Deactivated");

        // The flag may come from the tariff, but both exemptions need it on the user itself. A
        // flag set only on the tariff therefore always throws.
        if (deactivatedAttr != null && !isInactive() && !hasNotPaid()) {
            var message = String.format("User %s has Cyberix-User-Deactivated attribute", getName());

            logger.info(message);

            throw new LocalizedException(message, "auth.commander.account.service.locked");
        }
    }

    /**
     * Performs a check whether the user has an attribute {@literal Cyberix-User-Deactivation-Expires} in the list of controls.
     * If the value of this attribute is greater than zero, it compares it with the current time.
     * If the current time is less than the value of this attribute, then a {@link LocalizedException} is thrown.
     * @throws LocalizedException if the user is temporarily deactivated.
     */
    public void checkTemporaryDeactivated() throws LocalizedException {
        MercuryAttribute expiresAttr = getHierarchyCheckAttr("Cyberix-User-Deactivation-Expires");

        if (expiresAttr != null) {
            long deactivationExpiresTimestamp = NumberUtils.toLong(expiresAttr.getValue());

            // Zero, negative or unparsable values skip the check. The user stays blocked only
            // while now is strictly before the expiry second.
            if (deactivationExpiresTimestamp > 0) {
                Instant expires = Instant.ofEpochSecond(deactivationExpiresTimestamp);
                Instant now     = Instant.now();

                logger.info("Now: %s; Deactivation-Expires value: %s", now, expires);

                if (now.isBefore(expires)) {
                    // The expiry is rendered in the server's default zone, to the minute, with
                    // seconds dropped.
                    String converted = ZonedDateTime
                            .ofInstant(expires, ZoneId.systemDefault())
                            .format(DATE_TIME_FORMATTER);

                    String message = String.format("User has Cyberix-User-Deactivation-Expires: %s", converted);

                    logger.info(message);

                    throw new LocalizedException(message, "auth.commander.account.service.locked");
                }
            }
        }
    }

    public String getOriginalPassword() {
        return originalPassword;
    }

    public void setOriginalPassword(String originalPassword) {
        this.originalPassword = originalPassword;
    }
}
