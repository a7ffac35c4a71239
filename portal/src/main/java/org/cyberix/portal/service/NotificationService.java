/*
 * Sends passwords, alerts and e-mails and waits for incoming calls or SMS through a Notification
 * Gateway (NGW) client, tracking each verification attempt in two caches. setup builds the client
 * from stored NGW properties and installs session handlers: opening a session marks the service
 * ready, fetches gateway info and resends every pending incoming-event wait. Outgoing sends put an
 * AuthData into outgoingSmsCache first, and their asynchronous callbacks later record success or
 * failure on it. Incoming waits live in incomingEventsCache until the gateway answers, which
 * triggers user authentication, or until removal cancels the pending request. getNgwClient
 * connects on demand whenever no session is marked open.
 */
package org.cyberix.portal.service;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.RemovalListener;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.EPCons;
import org.cyberix.portal.app.Router;
import org.cyberix.portal.app.alert.AlertMessageService;
import org.cyberix.portal.app.alert.AlertSnmpService;
import org.cyberix.portal.auth.UserAuthenticator;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.commons.Reconfigurable;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.NgwProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.metrics.AuthMetrics;
import org.cyberix.portal.object.AuthData;
import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.VerificationWay;
import org.cyberix.portal.sender.EmailSender;
import org.cyberix.portal.sender.SmsSender;
import org.cyberix.portal.tools.LocaleUtils;
import org.cyberix.softwlc.notification.ClientInfo;
import org.cyberix.softwlc.notification.ConfigurationInfo;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.call.CallUserRequest;
import org.cyberix.softwlc.notification.call.CallUserResponse;
import org.cyberix.softwlc.notification.client.NgwClient;
import org.cyberix.softwlc.notification.client.RequestContext;
import org.cyberix.softwlc.notification.event.EventType;
import org.cyberix.softwlc.notification.event.GetIncomingEventRequest;
import org.cyberix.softwlc.notification.event.IncomingEventResponse;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.general.GetInfoRequest;
import org.cyberix.softwlc.notification.mail.SendEmailResponse;
import org.cyberix.softwlc.notification.sms.SendSmsRequest;
import org.cyberix.softwlc.notification.sms.SendSmsResponse;
import org.cyberix.softwlc.notification.sms.SetSmsStatusConfirmedRequest;
import org.cyberix.softwlc.notification.stats.Domain;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class NotificationService implements Reconfigurable {
    /**
     * A formatter logger, so messages use printf-style %s placeholders filled from the trailing
     * arguments.
     */
    private static final Logger logger = LogManager.getFormatterLogger();

    private final PropertiesDao propertiesDao;
    private final UserAuthenticator userAuthenticator;
    private final AlertSnmpService snmpService;
    private final AlertMessageService messageService;
    /**
     * Maps a phone number or e-mail address to the password issued for it and its delivery status.
     * Both the send callbacks and callers polling for status read it.
     */
    private final Cache<String, AuthData> outgoingSmsCache;
    /**
     * Maps a phone number to an incoming-event wait that has not been answered yet. The
     * open-session handler resends each entry, and ExpiredEventCanceller cancels its request when
     * the entry is removed.
     */
    private final Cache<String, IncomingEventData> incomingEventsCache;
    /**
     * Spring injects this map keyed by bean name, so a sender bean must exist under each value
     * mode can take.
     */
    private final Map<String, SmsSender> smsSenders;
    private final EmailSender emailSender;

    /**
     * Filled by sendGetInfoRequest when a session opens and cleared by the close handler, so null
     * means no gateway info has been received for the current session.
     */
    private ConfigurationInfo configurationInfo;
    private String mode;
    /**
     * Set only by the open-session handler and cleared on close or error; getNgwClient reads it to
     * decide whether to connect. It is volatile because the handlers may run on other threads than
     * the callers.
     */
    private volatile boolean isInited;
    /**
     * Replaced by setup on each reconfigure and nulled by close, so it is volatile for readers on
     * other threads.
     */
    private volatile NgwClient ngwClient;
    private final AuthMetrics authMetrics;

    public NotificationService(PortalDatabase db, UserAuthenticator authenticator, CacheManager cacheManager,
                               AlertSnmpService snmpService, @Lazy AlertMessageService messageService,
                               Map<String, SmsSender> smsSenders, EmailSender emailSender,
                               AuthMetrics authenticationMetrics) {
        this.propertiesDao = db.getProperties();
        this.userAuthenticator = authenticator;
        this.snmpService = snmpService;
        this.messageService = messageService;
        // Each cache gets its own removal listener: outgoing entries are only logged on removal,
        // while incoming entries have their pending gateway request cancelled.
        this.outgoingSmsCache = cacheManager.getCache("outgoingSmsCache", new SmsRemovalListener());
        this.incomingEventsCache = cacheManager.getCache("incomingEventsCache", new ExpiredEventCanceller());
        this.smsSenders = smsSenders;
        this.emailSender = emailSender;
        this.authMetrics = authenticationMetrics;
    }

    @PostConstruct
    public void setup() throws NgwException {
        logger.debug("Initializing NGW client");
        Values properties = this.propertiesDao.getProperties(org.cyberix.portal.core.property.Module.NGW);
        String host = properties.getOrDefault(NgwProperties.HOST);
        int port = properties.getOrDefault(NgwProperties.PORT);
        // The mode is the key into smsSenders: a true TEMPLATED_SMS_SENDING property selects the
        // "templated" sender, and anything else selects "default".
        this.mode = properties.getOrDefault(NgwProperties.TEMPLATED_SMS_SENDING) ? "templated" : "default";

        // The client is only configured here, not connected; the first getNgwClient or
        // getConfigurationInfo call connects it.
        NgwClient client = new NgwClient(host, port, "Captive Portal");
        // Waits are resent because a request made on a dropped session gets no reply; the cached
        // IncomingEventData keeps the request and context needed to send it again.
        client.setOpenSessionHandler(() -> {
            this.isInited = true;
            this.sendGetInfoRequest();
            this.incomingEventsCache.asMap().forEach((phone, event) -> {
                try {
                    this.sendIncomingEventRequest(phone, event);
                } catch (NgwException e) {
                    logger.error("Can't send incoming event request for phone " + phone, e);
                }
            });
        });
        client.setCloseSessionHandler(() -> {
            this.configurationInfo = null;
            this.isInited = false;
        });
        // The error handler disconnects whatever client the field holds at that moment, and
        // clearing isInited makes the next getNgwClient call reconnect.
        client.setErrorHandler(() -> {
            this.isInited = false;
            try {
                this.ngwClient.disconnect();
            } catch (NgwException e) {
                logger.error("Something went wrong. Notification Gateway Error", e);
            }
        });
        client.setSyncRequestTimeout(15);
        this.ngwClient = client;
    }

    @Override
    public void reconfigure() {
        try {
            disconnect();
            setup();
        } catch (NgwException e) {
            throw new RuntimeException(e);
        }
    }

    @PreDestroy
    public void close(){
        disconnect();
        // After this, getConfigurationInfo skips its reconnect attempt because the client is null.
        this.ngwClient = null;
    }

    private void disconnect(){
        if (this.ngwClient != null){
            try {
                this.ngwClient.close();
            } catch (NgwException e) {
                logger.error(e);
            }
        }
    }

    /**
     * Errors are only logged, so the method returns the previous configurationInfo, which may be
     * null, when the request fails.
     */
    private ConfigurationInfo sendGetInfoRequest(){
        try {
            NgwClient ngwClient = getNgwClient();
            this.configurationInfo = ngwClient.sendSyncRequest(new GetInfoRequest()).getConfigurationInfo();
        } catch (NgwException e){
            logger.error("Can't get gate info from NGW", e);
        }
        return this.configurationInfo;
    }

    /**
     * Uses the field directly rather than getNgwClient, so it makes no connect attempt when no
     * session is open. The result is only logged.
     */
    public void sendAlertSms(String phone, String message) throws NgwException {
        SendSmsRequest sendSmsRequest = new SendSmsRequest(phone, message)
                .setType("alert");
        this.ngwClient.sendRequest(sendSmsRequest, context -> {
            if (context.isOk()) {
                    logger.debug("Received answer, id assigned by ngw: %s", context.getResponse().getDatabaseId());
            } else {
                NgwException error = context.getError();
                logger.error("code: %s, message: %s",
                        error.getCode().getCode(),
                        error.getMessage());
            }
        });
    }

    public void sendSmsWithPassword(@NotNull String phone, @NotNull String password, @NotNull String ssid, @NotNull String domain,
                                    @NotNull Portal portal, @Nullable String apDomain, @NotNull ZonedDateTime userExpires,
                                    @Nullable String authUrl) throws NgwException {

        // The entry is stored before sending so the password is available for checking even before
        // the gateway answers; the callback then adds the SMS id and status to it.
        outgoingSmsCache.put(phone, new AuthData(password, VerificationWay.OUTBOUND_SMS));

        var language = LocaleUtils.getCurrent();
        // The sender is chosen by the current mode; the user's current locale is passed on so the
        // message can be localized.
        AbstractRequest<SendSmsResponse> sendSmsRequest =
                smsSenders.get(this.mode).createSmsRequest(phone, password, ssid, domain, portal, apDomain, userExpires, authUrl, language);
        NgwClient ngwClient = getNgwClient();
        ngwClient.sendRequest(sendSmsRequest, context -> {
            // The callback reads the cache again because the entry may have been replaced or
            // removed while waiting. When it is gone, a fresh AuthData without a password is
            // stored, carrying only the status.
            var authData = Optional.ofNullable(outgoingSmsCache.getIfPresent(phone))
                    .orElse(new AuthData());
            if (context.isOk()) {
                int smsId = context.getResponse().getDatabaseId();
                // The gateway-assigned id is kept so confirmSmsStatus can later mark this SMS as
                // confirmed.
                authData.setOutgoingSmsId(smsId);

                outgoingSmsCache.put(phone, authData.setStatus(true));
            } else {
                outgoingSmsCache.put(phone, authData.setStatus(false));

                int code = context.getError().getCode().getCode();
                String error = context.getError().getMessage();
                logger.error("Error while sending message to number: %s, code: %s, message: %s",
                        phone, code, error);
                // A failed delivery also raises an SNMP notification and sends an alert message,
                // unlike the e-mail paths, which only raise the SNMP notification.
                this.snmpService.sendNotificationSms(EPCons.LOG_SEVERITY_FATAL, "CyberixNotificationGateway", code, error);
                this.messageService.sendMessages("Cyberix Portal. Notification Gateway Error", error);
            }
        });
    }

    public void sendEmailWithPassword(Portal portal, String ssid, String address, String password) throws NgwException {
        // E-mail passwords share the SMS cache, keyed by address instead of phone, and are marked
        // with OUTBOUND_EMAIL.
        outgoingSmsCache.put(address, new AuthData(password, VerificationWay.OUTBOUND_EMAIL));

        var language = LocaleUtils.getCurrent();
        AbstractRequest<SendEmailResponse> sendEmailRequest =
                emailSender.createEmailRequest(portal, address, password, ssid, language);
        NgwClient ngwClient = getNgwClient();
        ngwClient.sendRequest(sendEmailRequest, context -> {
            var authData = Optional.ofNullable(outgoingSmsCache.getIfPresent(address))
                    .orElse(new AuthData());
            if (context.isOk()) {
                logger.debug("Received answer, version: %s", context.getResponse().toJson());
                outgoingSmsCache.put(address, authData.setStatus(true));
            } else {
                outgoingSmsCache.put(address, authData.setStatus(false));
                int code = context.getError().getCode().getCode();
                String error = context.getError().getMessage();
                logger.error("code: %s, message: %s",
                        context.getError().getCode(),
                        error);
                this.snmpService.sendNotificationSms(EPCons.LOG_SEVERITY_FATAL, "CyberixNotificationGateway", code, error);
            }
        });
    }

    /**
     * Plain e-mail with no cache entry; a failure is logged and reported over SNMP but not
     * returned to the caller, since the send is asynchronous.
     */
    public void sendEmail(String address, String subject, String message) throws NgwException {
        AbstractRequest<SendEmailResponse> sendEmailRequest = emailSender.createEmailRequest(address, subject, message);
        NgwClient ngwClient = getNgwClient();
        ngwClient.sendRequest(sendEmailRequest, context -> {
            if (context.isOk()) {
                logger.debug("Received answer, version: %s", context.getResponse().toJson());
            } else {
                int code = context.getError().getCode().getCode();
                String error = context.getError().getMessage();
                logger.error("code: %s, message: %s",
                        context.getError().getCode(),
                        error);
                this.snmpService.sendNotificationSms(EPCons.LOG_SEVERITY_FATAL, "CyberixNotificationGateway", code, error);
            }
        });
    }

    /**
     * Asks the gateway to place a call and returns the expected code, or null when any gateway
     * step fails. The timeout argument is not used in the body.
     */
    @Nullable
    public String callUser(String phone, Duration timeout) {
        try {
            NgwClient ngwClient = getNgwClient();
            CallUserRequest callRequest = new CallUserRequest(phone);
            CallUserResponse callResponse = ngwClient.sendSyncRequest(callRequest);
            String callingNumber = callResponse.getCallingNumber();
            // The code is the last four characters of the number that places the call; for example
            // a calling number of +15550001234 gives 1234. StringUtils.right returns the whole
            // string when it is shorter than four characters.
            String password = StringUtils.right(callingNumber, 4);
            AuthData authData = new AuthData(password, VerificationWay.OUTBOUND_CALL);
            this.outgoingSmsCache.put(phone, authData);
            EnumSet<EventType> eventTypes = EnumSet.of(EventType.CALL_COMPLETION);
            GetIncomingEventRequest eventRequest = new GetIncomingEventRequest(phone, eventTypes);
            // This wait is not stored in incomingEventsCache, so the reconnect handler does not
            // resend it and ExpiredEventCanceller does not cancel it; only the status on the
            // cached AuthData tracks it.
            IncomingEventData eventData = new IncomingEventData(eventRequest, authData, null, null, null);
            // Removing an earlier wait for the same phone lets its removal listener cancel that
            // request before a new one starts.
            this.invalidateOldEvent(phone);
            eventData.requestContext = ngwClient.sendRequest(eventRequest, context -> {
                // Status is written into the cached AuthData of this call. If the entry has gone or
                // belongs to a newer attempt, the result is ignored.
                AuthData cachedAuthData = outgoingSmsCache.getIfPresent(phone);
                // Reference equality matters here: a later call for the same phone stores a new
                // AuthData, and the old callback must not overwrite its status.
                if (cachedAuthData == authData) {
                    if (context.isOk()) {
                        cachedAuthData.setStatus(true);
                        logger.debug("Outgoing call on number %s confirmed", phone);
                    } else {
                        cachedAuthData.setStatus(false);
                        cachedAuthData.setInfo("get.password.call.failed");
                        StatusCode code = context.getError().getCode();
                        logger.error("Failed to execute GetIncomingEventRequest: %s", code);
                    }
                }
            });
            // The code is returned right away, before the call completes; the status on the cached
            // AuthData changes only when the completion event arrives.
            return password;
        } catch (NgwException e) {
            logger.error("Failed to call user " + phone, e);
            return null;
        }
    }

    /**
     * Starts an asynchronous wait for an inbound call or SMS from the phone. When it arrives, the
     * user is authenticated on the given hotspot, router and access point. Any other verification
     * way is rejected with IllegalArgumentException before anything is sent.
     */
    public void getIncomingEvent(String phone, AuthData authData, HotspotKey key, Router router, String apMac,
                                 String apDomain) throws NgwException {
        VerificationWay verificationWay = authData.getVerificationWay();
        EventType eventType;
        switch (verificationWay) {
            case INBOUND_CALL:
                eventType = EventType.CALL;
                break;
            case INBOUND_SMS:
                eventType = EventType.SMS;
                break;
            default:
                throw new IllegalArgumentException("Supports only calls and sms!");
        }
        // The geographic domain is optional and left null when no access-point domain is given,
        // while the SSID domain is always parsed.
        Domain geoDomain = apDomain == null ? null : Domain.fromDomainString(apDomain);

        GetIncomingEventRequest request = new GetIncomingEventRequest(phone, EnumSet.of(eventType))
                .setClientInfo(
                        new ClientInfo()
                                .setSsid(key.getSsid().getName())
                                .setDomain(Domain.fromDomainString(key.getSsid().getDomain()))
                                .setPortal(key.getPortal())
                                .setGeoDomain(geoDomain)
                );
        // An existing wait for this phone is removed first; its removal listener then cancels that
        // request, so only the newest wait can authenticate.
        this.invalidateOldEvent(phone);
        IncomingEventData eventData = new IncomingEventData(request, authData, key, router, apMac);
        // The entry is cached before sending so a dropped session can resend it, and so removal of
        // the entry cancels this request.
        this.incomingEventsCache.put(phone, eventData);
        sendIncomingEventRequest(phone, eventData);
    }

    private void sendIncomingEventRequest(String phone, IncomingEventData eventData) throws NgwException {
        NgwClient ngwClient = getNgwClient();
        // findFirst().get() does not fail here because every request built by this class has
        // exactly one event type.
        logger.debug("Send incoming event request. Phone: " + phone + " , eventType: " + eventData.request.getEventTypes().stream().findFirst().get());
        // The context is stored on the event data so ExpiredEventCanceller can cancel this request
        // if the entry is removed while it is still pending.
        eventData.requestContext = ngwClient.sendRequest(eventData.request, context -> {
            AuthData authData = eventData.authData;
            // The entry is removed before handling the result, so a completed event is not resent
            // on a later reconnect.
            this.incomingEventsCache.invalidate(phone);
            if (context.isOk()) {
                IncomingEventResponse response = context.getResponse();
                // The event text is normalized only for the log line; authentication uses the
                // password already held in authData.
                String message = response.getText().trim().toLowerCase(Locale.ROOT);
                authData.setStatus(true);
                logger.debug("Received answer, id assigned by ngw: %s, message: %s", response.getEventId(), message);
                try {
                    // A CyberixException from authentication turns the status back to false after
                    // it was set to true above, so pollers can see either value in the meantime.
                    userAuthenticator.authenticate(phone, authData.getPassword(), eventData.hotspotKey, eventData.router, eventData.apMac);
                    authMetrics.incrementSuccessAuthentications(authData.getVerificationWay());
                    logger.info("Authenticated %s by incoming event", phone);
                } catch (CyberixException e) {
                    logger.error("Failed to authenticate " + phone + " by incoming event", e);
                    authData.setStatus(false);
                }
            } else {
                authData.setStatus(false);
                int code = context.getError().getCode().getCode();
                String message = context.getError().getMessage();
                logger.error("code: %s, message: %s",
                        code,
                        message);
            }
        });
    }

    /**
     * Does nothing when no cache entry exists for the login. The request is sent with no callback,
     * so its result is not observed.
     */
    public void confirmSmsStatus(String login) throws NgwException {
        AuthData authData = this.outgoingSmsCache.getIfPresent(login);
        if (authData != null) {
            int smsId = authData.getOutgoingSmsId();
            NgwClient ngwClient = getNgwClient();
            ngwClient.sendRequest(new SetSmsStatusConfirmedRequest(smsId), null);
        }
    }

    @Nullable
    public ConfigurationInfo getConfigurationInfo() {
        // When no info is cached yet, a connect attempt is made. The method still returns whatever
        // the field holds afterwards, which may be null if the session did not open or the info
        // request failed.
        if (this.configurationInfo == null && this.ngwClient != null){
            try {
                this.ngwClient.connectToServer();
            }
            catch (NgwException e) {
              logger.error("Can`t connect to Ngw server with code: %s %s and reason: %s",
                          ErrorCode.NGW_NOT_AVAILABLE.getCode(),
                          ErrorCode.NGW_NOT_AVAILABLE,
                          e);
            }
        }
        return this.configurationInfo;
    }

    /**
     * Connects only when no session is marked open. Any failure, including one thrown as an
     * unchecked exception, is reported over SNMP, logged and rethrown as NgwException.
     */
    public NgwClient getNgwClient() throws NgwException {
        if (!this.isInited) {
            try {
                this.ngwClient.connectToServer();
            } catch (Exception ex) {
                snmpService.notifyNgwInitError(ex);
                logger.error("Failed to connect to NGW with code: %s %s and reason: %s",
                        ErrorCode.NGW_NOT_AVAILABLE.getCode(),
                        ErrorCode.NGW_NOT_AVAILABLE,
                        ex.toString());
                throw new NgwException(ex);
            }
        }
        return this.ngwClient;
    }

    private void invalidateOldEvent(String phone) {
        // Calling invalidate makes the cache run its removal listener, which is what cancels the
        // old request.
        IncomingEventData cachedEvent = incomingEventsCache.getIfPresent(phone);
        if (cachedEvent != null) {
            incomingEventsCache.invalidate(phone);
        }
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    private static class ExpiredEventCanceller implements RemovalListener<String, IncomingEventData> {
        @Override
        public void onRemoval(@Nullable String key, @Nullable IncomingEventData value, @NotNull RemovalCause cause) {
            if (value != null) {
                RequestContext<GetIncomingEventRequest> context = value.requestContext;
                if (context != null && context.getState() == RequestContext.State.PROCESSING) {
                    logger.warn("Cancelling request with id " + context.getId() + " by timeout");
                    context.cancel(StatusCode.REQUEST_TIMEOUT);
                }
            }
        }
    }

    /**
     * Holds everything needed to resend a wait and to authenticate the user when the event
     * arrives. hotspotKey, router and apMac are null for waits created by callUser.
     */
    private static class IncomingEventData {
        private final GetIncomingEventRequest request;
        private final AuthData authData;
        private final HotspotKey hotspotKey;
        private final Router router;
        private final String apMac;
        /**
         * Set after sending and replaced on each resend, so it always points at the latest
         * attempt.
         */
        private RequestContext<GetIncomingEventRequest> requestContext;

        IncomingEventData(GetIncomingEventRequest request, AuthData authData, HotspotKey hotspotKey, Router router, String apMac) {
            this.request = request;
            this.authData = authData;
            this.hotspotKey = hotspotKey;
            this.router = router;
            this.apMac = apMac;
        }
    }

    private static class SmsRemovalListener implements RemovalListener<String, AuthData> {
        @Override
        public void onRemoval(@Nullable String key, @Nullable AuthData value, @NotNull RemovalCause cause) {
            // The supplier form builds the message only when debug logging is enabled.
            logger.debug(() -> "Removed SMS (" + cause + ") for " + key + ": " + value);
        }
    }
}
