/*
 * Actions in the constructor itself, apart from any single portal: user sign-in and sign-out,
 * integration and service settings, alert destinations, gallery images and a startup event. Like
 * PortalAction, each constant pairs an Event with a Subject. getAction gives the constant name
 * that is sent to the logging service. getSubjectName feeds the object_type field of
 * UserActionsLogger's text log, and toString builds the default message from the event verb and
 * the subject name. UserActionsLogger reads the subject through an instanceof check on this type.
 */
package org.cyberix.portal.admin.log;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.cyberix.logging.client.object.Action;

/**
 * Available actions for Portal Constructor, logged by sending to the logging service
 */
public enum PortalConstructorAction implements Action {
    // User
    AUTHORIZATION(Event.AUTHORIZATION, Subject.USER),
    /**
     * With Subject.USER, toString gives "Logout user", and AUTHORIZATION gives "Authorization
     * user".
     */
    LOGOUT(Event.LOGOUT, Subject.USER),
    // Portal Constructor settings
    EPADMIN_SETTINGS_EDIT(Event.EDIT, Subject.PORTAL_CONSTRUCTOR_SETTINGS),
    ALERT_SETTINGS_EDIT(Event.EDIT, Subject.ALERT_SETTINGS),
    NBI_SETTINGS_EDIT(Event.EDIT, Subject.NBI_SETTINGS),
    NGW_SETTINGS_EDIT(Event.EDIT, Subject.NGW_SETTINGS),
    BRAS_SETTINGS_EDIT(Event.EDIT, Subject.BRAS_SETTINGS),
    PCRF_SETTINGS_EDIT(Event.EDIT, Subject.PCRF_SETTINGS),
    MERCURY_SETTINGS_EDIT(Event.EDIT, Subject.MERCURY_SETTINGS),
    TED_SETTINGS_EDIT(Event.EDIT, Subject.TED_SETTINGS),
    WIFI_CC_SETTINGS_EDIT(Event.EDIT, Subject.WIFI_CC_SETTINGS),
    ESIA_SETTINGS_EDIT(Event.EDIT, Subject.ESIA_SETTINGS),
    ALFA_ID_SETTINGS_EDIT(Event.EDIT, Subject.ALFA_ID_SETTINGS),
    SBER_ID_SETTINGS_EDIT(Event.EDIT, Subject.SBER_ID_SETTINGS),
    SATS_SETTINGS_EDIT(Event.EDIT, Subject.SATS_SETTINGS),
    VOLGA_SETTINGS_EDIT(Event.EDIT, Subject.VOLGA_SETTINGS),
    /**
     * The name is the same as PortalAction.PAYMENT_SETTINGS_EDIT, so both give the same getAction
     * string. This one refers to the payment service settings, not a portal's.
     */
    PAYMENT_SETTINGS_EDIT(Event.EDIT, Subject.PAYMENT_SETTINGS),
    SPAR_SETTINGS_EDIT(Event.EDIT, Subject.SPAR_SETTINGS),
    SMART_SETTINGS_EDIT(Event.EDIT, Subject.SMART_SETTINGS),
    MOBILE_ID_SETTINGS_EDIT(Event.EDIT, Subject.MOBILE_ID_SETTINGS),
    POLL_SETTINGS_EDIT(Event.EDIT, Subject.POLL_SETTINGS),
    // Alert destination(s)
    ALERT_DESTINATION_CREATE(Event.CREATE, Subject.ALERT_DESTINATION),
    ALERT_DESTINATION_EDIT(Event.EDIT, Subject.ALERT_DESTINATION),
    ALERT_DESTINATION_DELETE(Event.DELETE, Subject.ALERT_DESTINATION),
    // Gallery (image)
    GALLERY_IMAGE_CREATE(Event.CREATE, Subject.GALLERY_IMAGE),
    GALLERY_IMAGE_EDIT(Event.EDIT, Subject.GALLERY_IMAGE),
    GALLERY_IMAGE_DELETE(Event.DELETE, Subject.GALLERY_IMAGE),
    // System
    PORTAL_CONSTRUCTOR_START(Event.SYSTEM, Subject.SYSTEM);

    /**
     * event is read only by toString. subject is read by both getSubjectName and toString.
     */
    private final Event event;
    private final Subject subject;

    PortalConstructorAction(Event event, Subject subject) {
        this.event = event;
        this.subject = subject;
    }

    @Override
    public String getAction() {
        return name();
    }

    /**
     * Does not depend on the receiver. It returns the names of all constants in declaration order.
     */
    public List<String> getActions() {
        return Arrays.stream(PortalConstructorAction.values()).map(PortalConstructorAction::getAction)
                .collect(Collectors.toList());
    }

    public String getSubjectName() {
        return subject.getSubjectName();
    }

    @Override
    public String toString() {
        // For example, NBI_SETTINGS_EDIT gives "Edit NBI access settings".
        return event.getAction() + " " + subject.getSubjectName();
    }
}
