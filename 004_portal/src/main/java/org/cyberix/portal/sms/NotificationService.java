/*
 * Connects the portal to a notification gateway client and uses it to send alert SMS, password SMS
 * and email, to place verification calls, and to wait for incoming SMS or calls from guests. setup
 * builds the client from the NGW module properties without connecting. getNgwClient connects on
 * demand whenever the session flag is false, and the session handlers keep that flag current. Two
 * phone-keyed caches carry state into the asynchronous callbacks. outgoingSmsCache holds the
 * AuthData with password, verification way, status and gateway SMS id. incomingEventsCache holds
 * the pending event wait, and removing an entry cancels its request while it is still processing.
 */
package org.cyberix.portal.sms;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.RemovalListener;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.Router;
import org.cyberix.portal.app.alert.AlertMessageService;
import org.cyberix.portal.app.alert.AlertSnmpService;
import org.cyberix.portal.auth.UserAuthenticator;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.commons.Reconfigurable;
import org.cyberix.portal.core.MessageName;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.property.modules.NgwProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.MessagesDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.object.AuthData;
import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.MessageTemplate;
import org.cyberix.portal.object.VerificationWay;
import org.cyberix.portal.tools.LocaleUtils;
import org.cyberix.portal.web.commons.MessageService;
import org.cyberix.softwlc.notification.ClientInfo;
import org.cyberix.softwlc.notification.ConfigurationInfo;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.call.CallUserRequest;
import org.cyberix.softwlc.notification.call.CallUserResponse;
import org.cyberix.softwlc.notification.client.NgwClient;
import org.cyberix.softwlc.notification.client.RequestContext;
import org.cyberix.softwlc.notification.event.EventType;
import org.cyberix.softwlc.notification.event.GetIncomingEventRequest;
import org.cyberix.softwlc.notification.event.IncomingEventResponse;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.general.GetInfoRequest;
import org.cyberix.softwlc.notification.general.InfoResponse;
import org.cyberix.softwlc.notification.mail.SendEmailRequest;
import org.cyberix.softwlc.notification.sms.SendSmsRequest;
import org.cyberix.softwlc.notification.sms.SetSmsStatusConfirmedRequest;
import org.cyberix.softwlc.notification.stats.Domain;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class NotificationService implements Reconfigurable {
    /**
     * A formatter logger, so the %s placeholders in the messages below are filled from the
     * trailing arguments.
     */
    private final static Logger logger = LogManager.getFormatterLogger();

    private final PropertiesDao propertiesDao;
    private final MessagesDao messagesDao;
    private final UserAuthenticator userAuthenticator;
    private final AlertSnmpService snmpService;
    private final AlertMessageService messageService;
    /**
     * Written by sendSmsWithPassword and callUser and updated from their asynchronous callbacks.
     * Read by confirmSmsStatus for the gateway SMS id. Evictions are only logged.
     */
    private final Cache<String, AuthData> outgoingSmsCache;
    /**
     * Holds at most one pending incoming-event wait per phone. Any removal of an entry goes
     * through ExpiredEventCanceller, which cancels the gateway request if it is still processing.
     */
    private final Cache<String, IncomingEventData> incomingEventsCache;

    /**
     * Filled from the gateway's GetInfo response and cleared by the close-session handler; null
     * until the first successful fetch.
     */
    private ConfigurationInfo configurationInfo;

    /**
     * True from session open until session close or error; while false, getNgwClient tries to
     * connect before returning the client.
     */
    private volatile boolean isInited;
    private volatile NgwClient ngwClient;

    public NotificationService(
            PortalDatabase db,
            UserAuthenticator userAuthenticator,
            CacheManager cacheManager,
            AlertSnmpService snmpService,
            @Lazy AlertMessageService messageService
    ) {
        this.propertiesDao = db.getProperties();
        this.messagesDao = db.getMessages();
        this.userAuthenticator = userAuthenticator;
        this.snmpService = snmpService;
        this.messageService = messageService;

        // The removal listeners are bound at cache creation, so every eviction, invalidation or
        // replacement of an entry reaches them.
        outgoingSmsCache = cacheManager.getCache("outgoingSmsCache", new SmsRemovalListener());
        incomingEventsCache = cacheManager.getCache("incomingEventsCache", new ExpiredEventCanceller());
    }

    /**
     * Builds the client and its handlers but does not connect; the first getNgwClient or
     * getConfigurationInfo call opens the connection. It is also rerun by reconfigure.
     */
    @PostConstruct
    private void setup() throws NgwException {
        logger.debug("Initializing NGW client");

        Values properties = propertiesDao.getProperties(Module.NGW);
        String host = properties.getOrDefault(NgwProperties.HOST);
        int port = properties.getOrDefault(NgwProperties.PORT);

        NgwClient client = new NgwClient(host, port, "Captive Portal");
        // The flag is set before sendGetInfoRequest, so that call's getNgwClient does not try to
        // connect again. Every pending wait is then resent: entries with a null hotspotKey come
        // from callUser, the rest from getIncomingEvent.
        client.setOpenSessionHandler(() -> {
            isInited = true;
            sendGetInfoRequest();
            incomingEventsCache.asMap().forEach((phone, event) -> {
                try {
                    // A failure for one phone is logged and the loop goes on with the remaining
                    // entries.
                    if (event.hotspotKey == null) {
                        sendCallCompletionRequest(phone, event);
                    } else {
                        sendIncomingEventRequest(phone, event);
                    }
                } catch (NgwException e) {
                    logger.error("Can't send incoming event request for phone " + phone, e);
                }
            });

        });
        client.setCloseSessionHandler(() -> {
            // Clearing the info makes getConfigurationInfo try to connect again on its next call.
            configurationInfo = null;
            isInited = false;
        });
        // Marks the session down and disconnects the client held in the field; the next
        // getNgwClient call reconnects.
        client.setErrorHandler(() -> {
            isInited = false;
            try {
                ngwClient.disconnect();
            } catch (NgwException e) {
                logger.error("Something went wrong. Notification Gateway Error", e);
            }
        });
        // Bounds sendSyncRequest, which sendGetInfoRequest and callUser use.
        client.setSyncRequestTimeout(15);

        // Published only after all handlers are attached, so a connection made through the field
        // always has them.
        ngwClient = client;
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
    public void close() {
        // After this the field is null, so any later send that goes through getNgwClient fails.
        disconnect();
        ngwClient = null;
    }

    /**
     * Closes the client but keeps the reference; setup replaces it and close nulls it.
     */
    private void disconnect() {
        if (ngwClient != null) {
            try {
                ngwClient.close();
            } catch (NgwException e) {
                logger.error(e);
            }
        }
    }

    /**
     * On failure the previous value is returned unchanged, which may be stale or null.
     */
    private ConfigurationInfo sendGetInfoRequest() {
        try {
            NgwClient ngwClient = getNgwClient();

            InfoResponse infoResponse = ngwClient.sendSyncRequest(new GetInfoRequest());
            this.configurationInfo = infoResponse.getConfigurationInfo();
        } catch (NgwException e) {
            logger.error("Can't get gate info from NGW", e);
        }
        return configurationInfo;
    }

    /**
     * Отправка смс для оповещения
     * @param phone - номер телефона получателя
     * @param message - текст оповещения
     */
    public void sendAlertSms(String phone, String message) throws NgwException {
        // Uses the field directly instead of getNgwClient, so no connect attempt is made first.
        // The answer is handled asynchronously and only logged.
        SendSmsRequest sendSmsRequest = new SendSmsRequest(phone, message)
                .setType("alert");

        ngwClient.sendRequest(sendSmsRequest, requestContext -> {
            if (requestContext.isOk()) {
                logger.debug("Received answer, id assigned by ngw: %s", requestContext.getResponse().getDatabaseId());
            } else {
                NgwException error = requestContext.getError();
                logger.error("code: %s, message: %s", error.getCode().getCode(), error.getMessage());
            }
        });
    }

    /**
     * Отправка смс с паролем для аутентификации
     * @param phone - номер телефона гостя
     * @param password - сгенерированный пароль
     * @param ssid - имя сети
     * @param authUrl - ссылка, подставляемая в текст сообщения
     * @param userExpires - время, до которого пользователь будет авторизован
     */
    public void sendSmsWithPassword(
            @NotNull String phone, @NotNull String password, @NotNull String ssid,
            @NotNull String domain, @NotNull Portal portal, @Nullable String apDomain,
            @NotNull ZonedDateTime userExpires, @Nullable String authUrl
    ) throws NgwException {
        // The entry exists before the gateway answers, so the callback finds the password and only
        // adds the status and SMS id.
        outgoingSmsCache.put(phone, new AuthData(password, VerificationWay.OUTBOUND_SMS));

        PortalLanguage lang = LocaleUtils.getCurrent();
        String message = createMessage(phone, password, ssid, portal, userExpires, authUrl, lang);
        // Without an AP domain the client info carries no geo domain.
        Domain geoDomain = apDomain == null ? null : Domain.fromDomainString(apDomain);
        SendSmsRequest sendSmsRequest = new SendSmsRequest(phone, message)
                .setClientInfo(new ClientInfo()
                        .setDomain(Domain.fromDomainString(domain))
                        .setSsid(ssid)
                        .setPortal(portal.getName())
                        .setGeoDomain(geoDomain))
                .setPassword(password)
                .setValidityPeriod(300)
                .setPreferParametrizedSending(true)
                .setType("portal_code");

        NgwClient ngwClient = getNgwClient();
        ngwClient.sendRequest(sendSmsRequest, requestContext -> {
            // If the entry has expired or been removed by the time the answer arrives, a fresh
            // empty AuthData is cached so the status is still recorded. Whatever entry is cached
            // for the phone at that moment is updated, and it may belong to a later send.
            AuthData authData = Optional.ofNullable(outgoingSmsCache.getIfPresent(phone)).orElse(new AuthData());

            if (requestContext.isOk()) {
                int smsId = requestContext.getResponse().getDatabaseId();
                authData.setOutgoingSmsId(smsId);
                // setStatus returns the same AuthData, so the updated object is put back under the
                // phone key.
                outgoingSmsCache.put(phone, authData.setStatus(true));
                logger.info("Received OK answer for message: '%s', id assigned by ngw: %s", message, smsId);
            } else {
                // A failed send is reported three ways: the error log, an SNMP notification and
                // the alert message service.
                outgoingSmsCache.put(phone, authData.setStatus(false)); // Меняем статус авторизации на false

                int code = requestContext.getError().getCode().getCode();
                String error = requestContext.getError().getMessage();

                logger.error("Error while sending message to number: %s, code: %s, message: %s", phone, code, error);
                snmpService.sendNotificationSms(3, "CyberixNotificationGateway", code, error);
                messageService.sendMessages("Cyberix Portal. Notification Gateway Error", error);
            }
        });
    }

    /**
     * Отправка электронной почты
     * @param address - адрес
     * @param subject - тема
     * @param message - сообщение
     */
    public void sendEmail(String address, String subject, String message) throws NgwException {
        // Failures are logged and reported over SNMP only; success just logs the response as JSON.
        SendEmailRequest sendEmailRequest = new SendEmailRequest(address, subject, message);

        NgwClient ngwClient = getNgwClient();

        ngwClient.sendRequest(sendEmailRequest, requestContext -> {
            if (requestContext.isOk()) {
                logger.debug("Received answer, version: %s", requestContext.getResponse().toJson());
            } else {
                int code = requestContext.getError().getCode().getCode();
                String error = requestContext.getError().getMessage();

                logger.error("code: %s, message: %s", requestContext.getError().getCode(), error);
                snmpService.sendNotificationSms(3, "CyberixNotificationGateway", code, error);
            }
        });
    }

    @Nullable
    public String callUser(String phone, Duration timeout) {
        try {
            NgwClient ngwClient = getNgwClient();
            CallUserRequest callRequest = new CallUserRequest(phone);
            CallUserResponse callResponse = ngwClient.sendSyncRequest(callRequest);

            String callingNumber = callResponse.getCallingNumber();
            String password = StringUtils.right(callingNumber, 4);
            AuthData authData = new AuthData(password, VerificationWay.OUTBOUND_CALL);
            // Replaces any password SMS entry for the phone, so a callback from an earlier send
            // for this phone would then update this call's AuthData.
            outgoingSmsCache.put(phone, authData);

            EnumSet<EventType> eventTypes = EnumSet.of(EventType.CALL_COMPLETION);
            GetIncomingEventRequest eventRequest = new GetIncomingEventRequest(phone, eventTypes);

            // A null hotspotKey marks this as a call-completion wait, which is how the
            // open-session handler tells it apart on resend.
            IncomingEventData eventData = new IncomingEventData(eventRequest, authData, null, null, null);
            // Invalidating first cancels a wait still processing for this phone before the new one
            // is stored.
            invalidateOldEvent(phone);
            incomingEventsCache.put(phone, eventData);
            sendCallCompletionRequest(phone, eventData);

            return password;
        } catch (NgwException e) {
            logger.error("Failed to call user " + phone, e);
            return null;
        }
    }

    /**
     * The wait for call completion only updates the AuthData cached for the phone while it is
     * still the one of this call. If that entry has expired, been removed or replaced, the result
     * is dropped.
     */
    private void sendCallCompletionRequest(String phone, IncomingEventData eventData) throws NgwException {
        NgwClient ngwClient = getNgwClient();
        // The context is stored so that ExpiredEventCanceller can cancel this request when the
        // entry leaves the cache.
        eventData.requestContext = ngwClient.sendRequest(eventData.request, context -> {
            // The two-argument remove drops the entry only if it is still this wait, so a newer
            // wait stored for the phone stays.
            incomingEventsCache.asMap().remove(phone, eventData);
            AuthData cachedAuthData = outgoingSmsCache.getIfPresent(phone);
            // Comparing by identity, not equals, ensures only the AuthData created by this call is
            // changed.
            if (cachedAuthData != null && cachedAuthData == eventData.authData) {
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
    }

    /**
     * Запрос события - получения смс или звонка от Ngw
     * @param phone - номер телефона, с которого ожидаем сообщение/звонок
     * @param authData - данные авторизации, в том числе пароль и способ верификации (звонок или смс)
     * @param hotspotKey - ключ хотспота: ssid и портал
     * @param router - роутер клиента
     * @param apMac - MAC-адрес точки доступа
     * @param apDomain - AP Domain
     */
    public void getIncomingEvent(
            String phone, AuthData authData, HotspotKey hotspotKey, Router router, String apMac, String apDomain)
            throws NgwException {
        // Only inbound calls and SMS are accepted. Any other way throws before anything is cached
        // or sent.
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
        Domain geoDomain = apDomain == null ? null : Domain.fromDomainString(apDomain);
        GetIncomingEventRequest request = new GetIncomingEventRequest(phone, EnumSet.of(eventType))
                .setClientInfo(new ClientInfo()
                        .setSsid(hotspotKey.getSsid().getName())
                        .setDomain(Domain.fromDomainString(hotspotKey.getSsid().getDomain()))
                        .setPortal(hotspotKey.getPortal())
                        .setGeoDomain(geoDomain));

        // Cancels a previous wait for this phone before the new one takes its place.
        invalidateOldEvent(phone);
        IncomingEventData eventData = new IncomingEventData(request, authData, hotspotKey, router, apMac);
        incomingEventsCache.put(phone, eventData);
        sendIncomingEventRequest(phone, eventData);
    }

    /**
     * Also used by the open-session handler to resend a pending wait after reconnecting; each send
     * replaces the stored request context.
     */
    private void sendIncomingEventRequest(String phone, IncomingEventData eventData) throws NgwException {
        NgwClient ngwClient = getNgwClient();
        eventData.requestContext = ngwClient.sendRequest(eventData.request, requestContext -> {
            AuthData authData = eventData.authData;
            // Removes whatever entry is cached for the phone, even if a newer wait has replaced
            // this one.
            incomingEventsCache.invalidate(phone);

            if (requestContext.isOk()) {
                IncomingEventResponse response = requestContext.getResponse();
                // This trimmed, lower-cased text is used only in the debug log below.
                String message = response.getText().trim().toLowerCase(Locale.ROOT);
                // Status is set true before authentication and reset to false if authenticate
                // throws.
                authData.setStatus(true);
                logger.debug("Received answer, id assigned by ngw: %s, message: %s", response.getEventId(), message);
                try {
                    // Logs the guest in with the password and the hotspot, router and AP MAC saved
                    // when the wait was created.
                    userAuthenticator.authenticate(
                            phone, authData.getPassword(), eventData.hotspotKey, eventData.router, eventData.apMac
                    );

                    logger.info("Authenticated %s by incoming event", phone);
                } catch (CyberixException e) {
                    logger.error("Failed to authenticate " + phone + " by incoming event", e);
                    authData.setStatus(false);
                }
            } else {
                authData.setStatus(false);

                int code = requestContext.getError().getCode().getCode();
                String message = requestContext.getError().getMessage();

                logger.error("code: %s, message: %s", code, message);
            }
        });
    }

    /**
     * The login is the phone key of outgoingSmsCache. If no entry exists because it expired or was
     * never sent, nothing is sent. The request goes without a response callback.
     */
    public void confirmSmsStatus(String login) throws NgwException {
        AuthData authData = outgoingSmsCache.getIfPresent(login);
        if (authData != null) {
            int smsId = authData.getOutgoingSmsId();
            NgwClient ngwClient = getNgwClient();
            ngwClient.sendRequest(new SetSmsStatusConfirmedRequest(smsId),null);
        }
    }

    /**
     * The SSID cut flag is read per portal. The SMS template is looked up per portal and language
     * and falls back to the default message when the lookup is null or empty.
     */
    private String createMessage(String phone, String password, String ssid,
                                 Portal portal, ZonedDateTime userExpires, @Nullable String authUrl, PortalLanguage lang) {
        PropertyGroup configGroup = propertiesDao.getGroup(Module.VP_CONFIG, portal.getId());
        boolean cutSsid = propertiesDao.getSingleValueOrDefault(configGroup, ConfigProperties.CUT_SSID_FOR_SMS);

        String template = StringUtils.defaultIfEmpty(
                messagesDao.getMessage(portal.getId(), lang, MessageName.SMS_TEMPLATE),
                MessageService.getMessage("sms.template.default")
        );

        return new MessageTemplate(template, lang)
                .setPhone(phone)
                .setPassword(password)
                .setSsid(ssid, cutSsid)
                .setLastDate(userExpires)
                .setAuthUrl(authUrl)
                .format();
    }

    /**
     * Only starts a connection when no info is known. The returned value is whatever the field
     * holds after that attempt, and it stays null unless the open-session handler has already
     * fetched the info.
     */
    @Nullable
    public ConfigurationInfo getConfigurationInfo() {
        if (configurationInfo == null && ngwClient != null) // в случае, если инфа не была получена при инициализации
            try {
                ngwClient.connectToServer();
            } catch (NgwException e) {
                logger.error("Can`t connect to Ngw server with code: %s %s and reason: %s",
                        ErrorCode.NGW_NOT_AVAILABLE.getCode(),
                        ErrorCode.NGW_NOT_AVAILABLE,
                        e
                );
            }
        return configurationInfo;
    }

    /**
     * Connects only while the session flag is false. Any exception from connecting is reported
     * over SNMP, logged and rethrown as NgwException, so callers deal with one checked type.
     */
    private NgwClient getNgwClient() throws NgwException {
        if (!isInited) {
            try {
                ngwClient.connectToServer();
            } catch (Exception ex) {
                snmpService.notifyNgwInitError(ex);
                logger.error(
                        "Failed to connect to NGW with code: %s %s and reason: %s",
                        ErrorCode.NGW_NOT_AVAILABLE.getCode(),
                        ErrorCode.NGW_NOT_AVAILABLE,
                        ex.toString()
                );
                throw new NgwException(ex);
            }
        }
        return ngwClient;
    }

    /**
     * Invalidation triggers ExpiredEventCanceller, which cancels the old request if it is still
     * processing.
     */
    private void invalidateOldEvent(String phone) {
        IncomingEventData cachedEvent = incomingEventsCache.getIfPresent(phone);
        if (cachedEvent != null) {
            incomingEventsCache.invalidate(phone);
        }
    }

    /**
     * One pending wait: the request is kept so it can be resent after a reconnect. The hotspot,
     * router and AP MAC are used to authenticate when the event arrives.
     */
    private static class IncomingEventData {
        private final GetIncomingEventRequest request;
        private final AuthData authData;
        private final HotspotKey hotspotKey;
        private final Router router;
        private final String apMac;
        /**
         * Mutable because each send or resend replaces it with the new context.
         */
        private RequestContext<GetIncomingEventRequest> requestContext;

        IncomingEventData(
                GetIncomingEventRequest request, AuthData authData, HotspotKey hotspotKey, Router router, String apMac
        ) {
            this.request = request;
            this.authData = authData;
            this.hotspotKey = hotspotKey;
            this.router = router;
            this.apMac = apMac;
        }
    }

    /**
     * Only logs removals. The message is built in a supplier, so the string is created only when
     * debug logging is on.
     */
    private static class SmsRemovalListener implements RemovalListener<String, AuthData> {
        @Override
        public void onRemoval(@Nullable String key, @Nullable AuthData value, @NotNull RemovalCause cause) {
            logger.debug(() -> "Removed SMS (" + cause + ") for " + key + ": " + value);
        }
    }

    /**
     * Runs for every removal cause, including expiry, explicit invalidation and replacement. It
     * cancels only contexts still in the PROCESSING state and always uses the REQUEST_TIMEOUT
     * code.
     */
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
}
