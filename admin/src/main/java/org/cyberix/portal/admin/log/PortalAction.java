/*
 * Portal-level actions that can be sent to the logging service, each pairing an Event with a
 * Subject. getAction gives the constant's name as the action identifier, and getSubjectName gives
 * the subject text that UserActionsLogger writes as object_type. toString joins the event verb and
 * the subject name into readable text, which UserActionsLogger uses as the default message.
 */
package org.cyberix.portal.admin.log;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.cyberix.logging.client.object.Action;

/**
 * Available actions for portals, logged by sending to the logging service
 */
public enum PortalAction implements Action {
    // Portal
    PORTAL_CREATE(Event.CREATE, Subject.PORTAL),
    /**
     * Shares Event.CREATE and Subject.PORTAL with PORTAL_CREATE, so toString reads "Create portal"
     * for both. Only getAction tells them apart.
     */
    PORTAL_COPY(Event.CREATE, Subject.PORTAL),
    PORTAL_EDIT(Event.EDIT, Subject.PORTAL),
    PORTAL_DELETE(Event.DELETE, Subject.PORTAL),
    PORTAL_SETTINGS_EDIT(Event.EDIT, Subject.PORTAL_SETTINGS),
    LANG_SETTINGS_EDIT(Event.EDIT, Subject.LANG_SETTINGS),
    ADV_SETTINGS_EDIT(Event.EDIT, Subject.ADV_SETTINGS),
    /**
     * PortalConstructorAction has a constant of the same name, so getAction returns
     * "PAYMENT_SETTINGS_EDIT" for both. Here the subject is the portal's own payment settings.
     */
    PAYMENT_SETTINGS_EDIT(Event.EDIT, Subject.PORTAL_PAYMENT_SETTINGS),
    APPEARANCE_EDIT(Event.EDIT, Subject.APPEARANCE),
    // Portal Schedule
    SCHEDULE_CREATE(Event.CREATE, Subject.SCHEDULE),
    SCHEDULE_EDIT(Event.EDIT, Subject.SCHEDULE),
    SCHEDULE_DELETE(Event.DELETE, Subject.SCHEDULE),
    // Tariffs
    TARIFFS_EDIT(Event.EDIT, Subject.TARIFF),
    // BRAS Tariffs
    BRAS_TARIFFS_EDIT(Event.EDIT, Subject.BRAS_TARIFFS),
    // Poll
    POLL_CREATE(Event.CREATE, Subject.POLL),
    POLL_EDIT(Event.EDIT, Subject.POLL),
    POLL_DELETE(Event.DELETE, Subject.POLL);


    private final Event event;
    private final Subject subject;

    PortalAction(Event event, Subject subject) {
        this.event = event;
        this.subject = subject;
    }

    @Override
    public String getAction() {
        return name();
    }

    /**
     * The result does not depend on which constant it is called on. It lists the names of all
     * constants in declaration order.
     */
    public List<String> getActions() {
        return Arrays.stream(PortalAction.values()).map(PortalAction::getAction).collect(Collectors.toList());
    }

    public String getSubjectName() {
        return subject.getSubjectName();
    }

    @Override
    public String toString() {
        // For example, PAYMENT_SETTINGS_EDIT gives "Edit portal payment settings".
        return event.getAction() + " " + subject.getSubjectName();
    }
}
