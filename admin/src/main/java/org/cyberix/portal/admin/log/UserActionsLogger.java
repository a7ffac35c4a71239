/*
 * Spring component that records user actions in two places for each call. It sends an event to the
 * logging service through LogServiceClient, and it writes a text line through a Log4j logger. The
 * public log and logWithChangedValues overloads work out a message string and then call one of
 * three core methods. The first takes the user from UserBeanSecurityContext. The second is given a
 * UserBean. The third, for anonymous users, is given a bare name and IP. Each core method sends
 * the event first and then writes the text line. The server IP is static, so all instances share
 * it, and it appears in every text line.
 */
package org.cyberix.portal.admin.log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.logging.client.LogServiceClient;
import org.cyberix.logging.client.object.Action;
import org.cyberix.logging.client.object.Sender;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class UserActionsLogger {

    /**
     * saveUserActionsLog passes logger.getLevel() as the level, so each record is written at
     * whatever level this logger itself reports.
     */
    private static final Logger logger = LogManager.getFormatterLogger("UserActionsLogger");
    private final LogServiceClient loggingClient;
    /**
     * Set through setServerIpAddress and shared by all instances. Until it is set, host_ip prints
     * as "null" in the text log.
     */
    private static String serverIpAddress;

    public UserActionsLogger(LogServiceClient loggingClient) {
        this.loggingClient = loggingClient;
    }

    public static String getServerIpAddress() {
        return serverIpAddress;
    }

    public static void setServerIpAddress(String ipAddress) {
        serverIpAddress = ipAddress;
    }

    /**
     * A null eventMessage leaves the message null, so the text log shows msg: "null".
     */
    public void log(@NotNull Action action, @NotNull Portal portal, @Nullable EventMessage eventMessage) {
        String message = null;
        if (eventMessage != null) {
            message = eventMessage.toString();
        }
        log(action, portal, message);
    }

    public void log(@NotNull Action action, @NotNull Portal portal) {
        // The String cast is needed: a bare null would match both this overload and the
        // EventMessage one.
        log(action, portal, (String) null);
    }

    public void log(@NotNull Action action, @Nullable String additionalMessage) {
        // The null portal resolves to the (Action, Portal, String) overload. portal_name is then
        // empty and no portal name or domain is sent.
        log(action, null, additionalMessage);
    }

    public void logWithDefaultMessage(@NotNull Action action, @NotNull Portal portal) {
        // The default message is the action's toString, for example "Create portal" for
        // PortalAction.PORTAL_CREATE.
        log(action, portal, action.toString());
    }

    public void logWithDefaultMessage(@NotNull Action action) {
        log(action, action.toString());
    }

    /**
     * Both maps must be non-null, because both are read. Only keys whose value changed are
     * reported, and no portal is attached.
     */
    public void logWithChangedValues(@NotNull Action action, Map<?, ?> oldValues, Map<?, ?> newValues) {
        Map<?, ?> changedValues = getDifferentValues(oldValues, newValues);
        String additionalMessage = getChangedValuesAsStr(oldValues, changedValues);
        log(action, additionalMessage);
    }

    public void logWithChangedValues(@NotNull Action action, Portal portal, Map<?, ?> oldValues, Map<?, ?> newValues) {
        Map<?, ?> changedValues = getDifferentValues(oldValues, newValues);
        String additionalMessage = getChangedValuesAsStr(oldValues, changedValues);
        log(action, portal, additionalMessage);
    }

    public void logWithChangedValues(@NotNull Action action, String paramName, String oldValue, String newValue) {
        // For example, "timeout", "10" and "20" give the message 'timeout' old_value='10'
        // new_value='20'.
        String additionalMessage = "'" + paramName + "' old_value='" + oldValue + "' new_value='" + newValue + "'";
        log(action, additionalMessage);
    }

    /**
     * Uses the given userBean instead of the security context. The portal name is always empty.
     */
    public void log(@NotNull Action action, @Nullable String additionalMessage, UserBean userBean) {
        String subject = getSubjectName(action);
        sendEventLog(action, null, userBean, additionalMessage);
        saveUserActionsLog(action, userBean, subject, "", additionalMessage);
    }

    /**
     * May be useful in case when user is anonym (not authorized) and hasn't the UserBean
     */
    public void logWithoutUserBean(@NotNull Action action, String userName, String userIp, String additionalMessage) {
        // With no UserBean, the Sender gets null domains and the text line shows an empty role.
        String subject = getSubjectName(action);
        sendEventLog(action, userName, userIp, additionalMessage);
        saveUserActionsLog(action, userName, userIp, subject, "", additionalMessage);
    }


    /**
     * logging information of user's activity
     * @param action type of action (e.g. PortalAction.PORTAL_CREATE)
     * @param portal portal entity, or null if there isn't currently created/edited one
     * @param additionalMessage additional message about action (e.g. new role of edited system user)
     */
    public void log(@NotNull Action action, @Nullable Portal portal, @Nullable String additionalMessage) {
        // userBean is dereferenced in sendEventLog without a check, so if this returns null the
        // call throws a NullPointerException.
        UserBean userBean = UserBeanSecurityContext.getCurrentUser();

        String subject = getSubjectName(action);
        String portalName = (portal != null) ? portal.getName() : "";

        // The event is sent before the text line is written. If sending throws, the text line is
        // not written.
        sendEventLog(action, portal, userBean, additionalMessage);
        saveUserActionsLog(action, userBean, subject, portalName, additionalMessage);
    }

    //---- Private methods ----- //

    private void sendEventLog(@NotNull Action action, @Nullable Portal portal, UserBean userBean, @Nullable String message) {
        // Each of the user's access scopes becomes one domain string on the Sender.
        List<String> userDomains = userBean.getScopes().stream()
                .map(AccessScope::toDomainString)
                .collect(Collectors.toList());
        Sender sender = new Sender(userBean.getIpAddress(), userBean.getUsername(), userDomains);

        // With a portal, its name and its scope's domain string go with the event. Without one,
        // both are sent as null.
        if (portal != null) {
            loggingClient.logPortalConstructorAction(sender, portal.getName(), portal.getScope().toDomainString(),
                    action, message);
        } else {
            loggingClient.logPortalConstructorAction(sender, null, null, action, message);
        }
    }

    private void sendEventLog(@NotNull Action action, String userName, String ip, @Nullable String message) {
        Sender sender = new Sender(ip, userName, null);
        loggingClient.logPortalConstructorAction(sender, null, null, action, message);
    }

    /**
     * Any Action that is neither PortalAction nor PortalConstructorAction gets an empty subject.
     */
    private static String getSubjectName(@NotNull Action action) {
        String subject = "";
        if (action instanceof PortalAction) {
            subject = ((PortalAction) action).getSubjectName();

        } else if (action instanceof PortalConstructorAction) {
            subject = ((PortalConstructorAction) action).getSubjectName();
        }
        return subject;
    }

    private static void saveUserActionsLog(@NotNull Action action, UserBean userBean, String subject,
                                           String portalName, @Nullable String additionalMessage) {
        // The supplier builds the string only when the record is actually logged. The field order
        // is login, role, user_ip, host_ip, then object_type, action, portal_name and msg.
        logger.log(logger.getLevel(), () -> "[login: \"" + userBean.getUsername() + "\", role: \"" + userBean.getRole() + "\", user_ip: \"" +
                userBean.getIpAddress() + "\", host_ip: \"" + serverIpAddress + "\"][object_type: \"" + subject +
                "\", action: \"" + action.getAction() + "\", portal_name: \"" + portalName +
                "\", msg: \"" + additionalMessage + "\"]");
    }

    private static void saveUserActionsLog(@NotNull Action action, String userName, String userIp, String subject,
                                           String portalName, @Nullable String additionalMessage) {
        // Role is always empty here, and user_ip comes before role, unlike the order in the
        // UserBean overload.
        logger.log(logger.getLevel(), () -> "[login: \"" + userName + "\", user_ip: \"" + userIp  + "\", role: \"" + "" + "\", host_ip: \"" +
                serverIpAddress + "\"][object_type: \"" + subject +
                "\", action: \"" + action.getAction() + "\", portal_name: \"" + portalName +
                "\", msg: \"" + additionalMessage + "\"]");
    }

    /**
     * Keys present only in oldValues are not reported, so removed settings never show. The result
     * is a HashMap, so the order of the entries is not kept.
     */
    private Map<?, ?> getDifferentValues(Map<?, ?> oldValues, Map<?, ?> newValues) {
        // This keeps entries whose new value differs from the old one, including keys missing from
        // oldValues. For example, old {a=1,b=2} and new {a=1,b=3,c=4} give {b=3,c=4}. A null value
        // (a cleared setting) is kept like any other.
        return newValues.entrySet().stream().filter(entry -> !Objects.equals(entry.getValue(), oldValues.get(entry.getKey())))
                .collect(HashMap::new, (map, entry) -> map.put(entry.getKey(), entry.getValue()), HashMap::putAll);
    }

    /**
     * changedOldValues holds the changed entries with their new values. A missing or null old
     * value prints as empty, while a null new value prints as "null". For example, old {b=2} with
     * changes {b=3,c=4} gives 'b' old_value='2' new_value='3'; 'c' old_value='' new_value='4', in
     * HashMap order.
     */
    private String getChangedValuesAsStr(Map<?, ?> oldValues, Map<?, ?> changedOldValues) {
        return changedOldValues.entrySet().stream()
                .map(entry -> {
                    Object oldValue = oldValues.get(entry.getKey()) == null ? "" : oldValues.get(entry.getKey());
                    return "'" + entry.getKey() + "' old_value='" + oldValue + "' new_value='" + entry.getValue() + "'";
                })
                .collect(Collectors.joining("; "));
    }
}
