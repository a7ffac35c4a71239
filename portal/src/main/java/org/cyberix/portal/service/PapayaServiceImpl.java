/*
 * Drives MobileID login for hotspot devices through the Papaya client and keeps each device's
 * progress in three caches. One maps a MAC address to its device, one maps a Papaya request id to
 * that MAC, and one maps the MAC to an AuthenticationStatus. postMobileIdAuthentication, called
 * directly or through postMobileIdAuthenticationByMac, must run first: it caches the device and,
 * on success, the request-id link that authenticate, authenticationFail and requireSmsCodeFromUser
 * look up. authenticate, authenticateByMac and checkSmsStatus then resolve the device from the
 * caches and either pass its credentials to UserAuthenticator or forward an SMS code to Papaya.
 * Status readers see FAILED whenever no status is cached.
 */
package org.cyberix.portal.service;

import com.github.benmanes.caffeine.cache.Cache;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.auth.UserAuthenticator;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.object.papaya.MobileIDRegistrationDevice;
import org.cyberix.portal.objectpool.papaya.PapayaFactory;
import org.cyberix.softwlc.papaya.client.PapayaApi;
import org.cyberix.softwlc.papaya.client.model.MobileIDAuthenticationRequest;
import org.cyberix.softwlc.papaya.client.model.SmsCodeCheckRequest;
import org.cyberix.softwlc.papaya.client.model.SmsCodeCheckResponse;
import org.cyberix.softwlc.papaya.infrastructure.ApiResponse;
import org.cyberix.softwlc.papaya.infrastructure.ClientError;
import org.cyberix.softwlc.papaya.infrastructure.Informational;
import org.cyberix.softwlc.papaya.infrastructure.ResponseType;
import org.cyberix.softwlc.papaya.infrastructure.ServerError;
import org.cyberix.softwlc.papaya.infrastructure.Success;

public class PapayaServiceImpl implements PapayaService {
    private final Logger logger = LogManager.getFormatterLogger(PapayaServiceImpl.class);
    private final PapayaFactory papayaFactory;
    /**
     * Keyed by device MAC and filled before the Papaya call, so the device can be found by MAC
     * even after a non-success answer.
     */
    private final Cache<String, MobileIDRegistrationDevice> macDeviceCache;
    /**
     * Maps the request id returned by Papaya back to the device MAC; it is written only after a
     * Success response.
     */
    private final Cache<String, String> authReqIdMacCache;
    private final UserAuthenticator authenticator;
    /**
     * Keyed by MAC, not by request id, and read through getAuthenticationStatusByMac.
     */
    private final Cache<String, AuthenticationStatus> macStatusCache;

    public PapayaServiceImpl(PapayaFactory papayaFactory,
                             CacheManager cacheManager,
                             UserAuthenticator authenticator) {
        this.papayaFactory = papayaFactory;
        // All three caches are obtained by name from the shared CacheManager.
        this.macDeviceCache = cacheManager.getCache("mobileIdMacDeviceCache");
        this.authReqIdMacCache = cacheManager.getCache("mobileIdAuthReqIdCache");
        this.macStatusCache = cacheManager.getCache("mobileIdAuthReqIdStatusCache");
        this.authenticator = authenticator;
    }

    /**
     * Post request to Papaya microservice to authenticate via MobileID for current MAC address.
     * Response stored to device object and cache.
     *
     * @return status;
     */
    @Override
    public boolean postMobileIdAuthentication(MobileIDRegistrationDevice device) {
        final PapayaApi papayaApi = papayaFactory.getPapayaApi();
        MobileIDAuthenticationRequest request = new MobileIDAuthenticationRequest(device.getLogin());
        final String deviceMac = device.getHotspotKey().getMac();
        try {
            // The device and the REQUEST_SENT status are stored before the remote call, so a
            // status poll during the call already sees the request in flight.
            macDeviceCache.put(deviceMac, device);
            macStatusCache.put(deviceMac, AuthenticationStatus.AUTHENTICATION_REQUEST_SENT);
            final ApiResponse<String> apiResponse = papayaApi.mobileidAuthPostWithHttpInfo(request);

            ResponseType type = apiResponse.getResponseType();
            // A non-success answer marks the MAC FAILED but leaves the device cached, which lets
            // postMobileIdAuthenticationByMac post for it again.
            if (type != ResponseType.Success) {
                macStatusCache.put(deviceMac, AuthenticationStatus.FAILED);
                logger.error("Papaya not answered success to MobileID auth request. Details: " +
                        getErrorMessageFromApiResponse(apiResponse));
                return false;
            }
            // The cast holds because the response type was just checked as Success; the returned
            // data is the Papaya request id.
            final Success<String> success = (Success<String>) apiResponse;
            final String authReqId = success.getData();
            // Two links are recorded: the request id to the MAC in the cache for id-based calls,
            // and the id on the device itself for the MAC-based paths.
            authReqIdMacCache.put(authReqId, deviceMac);
            device.setAuthReqId(authReqId);
            return true;
        } catch (IOException | IllegalStateException e) {
            // On an IOException or IllegalStateException both MAC entries are dropped, so a later
            // status read returns FAILED and postMobileIdAuthenticationByMac finds no device.
            macDeviceCache.invalidate(deviceMac);
            macStatusCache.invalidate(deviceMac);
            logger.error("Can't send MobileID authentication request! Details: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean authenticate(final String authReqId) {
        // Resolution runs from request id to MAC to device; a miss at either step, such as an
        // expired or invalidated entry, returns false without touching the status.
        final String deviceMac = authReqIdMacCache.getIfPresent(authReqId);
        if (deviceMac == null) {
            logger.error("Can't find MAC for MobileID request " + authReqId);
            return false;
        }
        final MobileIDRegistrationDevice device = macDeviceCache.getIfPresent(deviceMac);
        if (device == null) {
            logger.error("Can't find device for MobileID request " + authReqId + ". Device mac: " + deviceMac);
            return false;
        }
        try {
            // The login, password, hotspot key, router and NAS MAC all come from the device cached
            // when the request was posted.
            authenticator.authenticate(
                    device.getLogin(),
                    device.getPassword(),
                    device.getHotspotKey(),
                    device.getRouter(),
                    device.getNasMac()
            );
            // The status changes only after the authenticator accepts the user. On CyberixException
            // the previous status stays.
            macStatusCache.put(deviceMac, AuthenticationStatus.AUTHENTICATED);
            return true;
        } catch (CyberixException e) {
            logger.error("Can't authenticate user " + device + " through MobileID. Details: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean authenticateByMac(String userMac) {
        final MobileIDRegistrationDevice device = macDeviceCache.getIfPresent(userMac);
        // Needs both a cached device and a request id recorded on it by a successful post; it then
        // reuses the request-id path in authenticate.
        if (device != null && device.getAuthReqId().isPresent()) {
            return authenticate(device.getAuthReqId().get());
        } else {
            logger.error("Can't authenticate user by MAC. Device: " + device);
            return false;
        }
    }

    @Override
    public void authenticationFail(final AuthenticationStatus status, final String authReqId) {
        // Stores the caller-supplied status under the MAC, then removes the request-id link so
        // later authenticate or requireSmsCodeFromUser calls for this id find no MAC.
        final String deviceMac = authReqIdMacCache.getIfPresent(authReqId);
        if (deviceMac == null) {
            logger.error("Can't fail MobileID user authentication. Mac not found by " + authReqId + ". Current status is: " + status);
            return;
        }
        final MobileIDRegistrationDevice device = macDeviceCache.getIfPresent(deviceMac);
        macStatusCache.put(deviceMac, status);
        authReqIdMacCache.invalidate(authReqId);
        // The status is written even when the device entry has already expired; only clearing the
        // device's own request id needs the device to be present.
        if (device == null) return;
        device.setAuthReqId(null);
    }

    @Override
    public void requireSmsCodeFromUser(final String authReqId) {
        final String deviceMac = authReqIdMacCache.getIfPresent(authReqId);
        if (deviceMac == null) {
            logger.error("Can't start OTP session for authReqId " + authReqId + ". User MAC not found.");
            return;
        }
        // Only the status changes; the request-id link and the device stay, so a later
        // authenticate for the same id still resolves.
        macStatusCache.put(deviceMac, AuthenticationStatus.OTP_STARTED);
    }

    @Override
    public AuthenticationStatus getAuthenticationStatusByMac(String mac) {
        final AuthenticationStatus status = macStatusCache.getIfPresent(mac);
        // A missing entry, whether never written, invalidated or evicted, reads as FAILED, so
        // callers cannot tell it apart from a recorded failure.
        return status == null ? AuthenticationStatus.FAILED : status;
    }

    @Override
    public boolean isServiceEnabled() {
        return papayaFactory.getEnabled();
    }

    @Override
    public SmsCodeCheckResponse checkSmsStatus(final String userMac, final String code) {
        final PapayaApi papayaApi = papayaFactory.getPapayaApi();
        final MobileIDRegistrationDevice device = macDeviceCache.getIfPresent(userMac);
        // The SMS check uses the request id stored on the device, so a device with no successful
        // post gets the failed response without any call to Papaya.
        if (device == null || !device.getAuthReqId().isPresent()) {
            logger.error("Cannot check SMS status for device: " + device);
            return SmsCodeCheckResponse.failed;
        }
        final SmsCodeCheckRequest request = new SmsCodeCheckRequest(device.getAuthReqId().get(), code);
        try {
            final ApiResponse<SmsCodeCheckResponse> response =
                    papayaApi.mobileidSmsCodeCommitPostWithHttpInfo(request);
            if (response.getResponseType() != ResponseType.Success) {
                logger.error(() -> "Error while checking OTP SMS Code in Papaya Service. Details: " +
                        getErrorMessageFromApiResponse(response));
                return SmsCodeCheckResponse.failed;
            }
            return (SmsCodeCheckResponse) ((Success<?>) response).getData();
        } catch (IOException | IllegalStateException e) {
            logger.error(() -> "Can't send SMS OTP Code to Papaya. Details: " + e.getMessage());
        }
        // Reached only from the catch block, so transport errors also answer with the failed
        // constant instead of propagating.
        return SmsCodeCheckResponse.failed;
    }

    /**
     * Builds a log message for any response type by casting to the subclass that matches its type
     * tag. For example, a ServerError with status 503 yields its code followed by its message, and
     * a Success yields its data's toString.
     */
    public static <T> String getErrorMessageFromApiResponse(final ApiResponse<T> response) {
        return switch (response.getResponseType()) {
            case Success -> {
                final Success<T> success = (Success<T>) response;
                yield success.getData().toString();
            }
            case ClientError -> {
                final ClientError<T> clientError = (ClientError<T>) response;
                yield "Code: " + clientError.getStatusCode() + " . Message: " + clientError.getMessage();
            }
            case ServerError -> {
                final ServerError<T> serverError = (ServerError<T>) response;
                yield "Code: " + serverError.getStatusCode() + ". Message: " + serverError.getMessage();
            }
            case Informational -> {
                final Informational<T> informational = (Informational<T>) response;
                yield "Code: " + informational.getStatusCode() + ". Text: " + informational.getStatusText();
            }
            // Covers any response type not listed above by reporting the raw status code and the
            // type.
            default -> "Code: " + response.getStatusCode() + " . Type: " + response.getResponseType();
        };
    }

    @Override
    public boolean postMobileIdAuthenticationByMac(String mac) {
        // Posts again for a device still cached by MAC, such as one whose earlier request got a
        // non-success answer; a device dropped after a transport error cannot be posted this way.
        final MobileIDRegistrationDevice device = macDeviceCache.getIfPresent(mac);
        if (device == null) {
            logger.error("Can't find MobileID Device in temporary registration cache. MAC: " + mac);
            return false;
        }
        return postMobileIdAuthentication(device);
    }
}
