/*
 * Looks up and charges hotel guests through a pooled TED client. Each public method borrows a
 * client from TedPool, sends one request and returns the client in a finally block. searchPmsUser
 * turns every failure into a CyberixException, while chargePmsUser reports failures as
 * Statuses.FAIL. Successful charges are remembered in a cache keyed by the full charge request, so
 * repeating the same guest, room, domain, tariff code and price returns SUCCESS without another
 * remote charge.
 */
package org.cyberix.portal.service;

import com.github.benmanes.caffeine.cache.Cache;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.commons.Statuses;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.objectpool.ted.TedPool;
import org.cyberix.softwlc.ted.client.TedClient;
import org.cyberix.softwlc.ted.client.entity.request.GuestChargeRequest;
import org.cyberix.softwlc.ted.client.entity.request.SearchRequest;
import org.cyberix.softwlc.ted.client.entity.response.GuestChargeResponse;
import org.cyberix.softwlc.ted.client.entity.response.SearchResponse;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;

@Component
public class TedServiceImpl implements TedService {

    private static final Logger logger = LogManager.getFormatterLogger(TedServiceImpl.class);
    private final TedPool tedPool;
    /**
     * Keyed by the whole GuestChargeRequest, so lookups rely on that class's equals and hashCode;
     * a different price for the same guest counts as a new charge.
     */
    private final Cache<GuestChargeRequest, GuestChargeResponse> chargeCache;

    public TedServiceImpl(TedPool tedPool, CacheManager cacheManager) {
        this.tedPool = tedPool;
        this.chargeCache = cacheManager.getCache("chargeCache");
    }

    /**
     * Turns any pool exception into a logged null instead of throwing, so each caller decides how
     * an unavailable client is reported.
     */
    private TedClient borrowTedClient() {
        TedClient tedClient = null;
        try {
            tedClient = tedPool.borrowObject();
        } catch (Exception e) {
            logger.error("Error while borrow client", e);
        }
        return tedClient;
    }

    @Override
    public String searchPmsUser(String guestName, String roomNumber, String domain) throws CyberixException {
        TedClient tedClient = borrowTedClient();
        if (tedClient == null) {
            // Thrown before the try, so the finally block never returns a client that was not
            // borrowed.
            throw new CyberixException(-1, "Error while borrow Ted client");
        }
        try {
            SearchRequest chargeRequest = new SearchRequest(roomNumber, guestName, domain);
            final ResponseEntity<SearchResponse> responseEntity = tedClient.search(chargeRequest);
            final int status = responseEntity.getStatusCode().value();
            SearchResponse response = responseEntity.getBody();
            // An empty body carries no TED code, so the HTTP status becomes the exception code; a
            // body without a login passes TED's own code and message instead.
            if (response == null) {
                logger.error(() -> "Unknown TED error. Status: " + status);
                throw new CyberixException(status);
            }
            final String login = response.getLogin();
            if (login == null) {
                logger.error(() -> "Login not found. Ted return status: " +
                    response.getSwCode() + ", message: " + response.getSwMessage()
                );
                throw new CyberixException(response.getSwCode(), response.getSwMessage());
            }
            return login;
        } catch (final HttpStatusCodeException ex) {
            logger.error(() ->
                    ("Unexpected HTTP status while search login for %s, %s at %s ").formatted(guestName, roomNumber, domain),
                    ex
            );
            // Non-2xx answers keep the HTTP status as the error code; other RestClientExceptions
            // below use the message-and-cause constructor instead.
            throw new CyberixException(ex.getStatusCode().value(), ex.getMessage());
        } catch (final RestClientException e) {
            logger.error(() ->
                "RestClient error while search login for %s, %s at %s".formatted(guestName, roomNumber, domain),
                e
            );
            throw new CyberixException(e.getMessage(), e);
        } finally {
            // Runs on every path after a successful borrow, including thrown CyberixException, so
            // the client always goes back to the pool.
            tedPool.returnObject(tedClient);
        }
    }

    @Override
    public Statuses chargePmsUser(final String guestName, final String roomNumber,
                       final String domain, final String tariffCode, final String tariffPrice) {
        // Starts at SUCCESS and is lowered to FAIL only by a non-zero TED code or an exception; a
        // null response body leaves it at SUCCESS and caches nothing.
        Statuses result = Statuses.SUCCESS;
        TedClient tedClient = borrowTedClient();
        if (tedClient == null) {
            logger.debug(() -> "Ted client not available");
            return Statuses.FAIL;
        }
        try {
            GuestChargeRequest chargeRequest = new GuestChargeRequest(
                    roomNumber,
                    guestName,
                    domain,
                    tariffCode,
                    tariffPrice
            );
            // Only charges TED accepted with code 0 are cached, so a charge that failed before is
            // sent again when repeated.
            if (chargeCache.getIfPresent(chargeRequest) != null) {
                logger.debug(() ->
                    "User " + guestName + ":" + roomNumber + ":" + domain + " is already charged with tariff. " +
                    "Tariff: " + tariffCode + ":" + tariffPrice
                );
                return result;
            }
            final ResponseEntity<GuestChargeResponse> response = tedClient.charge(chargeRequest);
            final Optional<GuestChargeResponse> responseBody = Optional.ofNullable(response.getBody());
            if (responseBody.isPresent()) {
                final GuestChargeResponse guestChargeResponse = responseBody.get();
                // A non-zero TED code means the charge was refused; a zero code stores the
                // response so identical repeats skip the remote call.
                if (guestChargeResponse.getSwCode() != 0) {
                    logger.error(() -> "Response from Ted contain code: " +
                            guestChargeResponse.getSwCode() + ", message: " +
                            guestChargeResponse.getSwMessage()
                    );
                    result = Statuses.FAIL;
                } else {
                    chargeCache.put(chargeRequest, guestChargeResponse);
                }
            }
        } catch (final HttpStatusCodeException ex) {
            logger.error(() ->
                    ("Unexpected HTTP status while charge for %s, %s at %s").formatted(guestName, roomNumber, domain),
                    ex
            );
            result = Statuses.FAIL;
        } catch (final RestClientException e) {
            logger.error(() ->
                    "RestClient error while search login for %s, %s at %s".formatted(guestName, roomNumber, domain),
                    e
            );
            result = Statuses.FAIL;
        } finally {
            // The client goes back to the pool on every path after a successful borrow, including
            // the early return for an already cached charge.
            tedPool.returnObject(tedClient);
        }
        return result;
    }

}
