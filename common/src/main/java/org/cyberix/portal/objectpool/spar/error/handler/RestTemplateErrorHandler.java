/*
 * Turns any HTTP response other than 200 into a SparException for a Spring RestTemplate client.
 * hasError flags every other status, so 201 or 204 also count as errors. handleError then throws.
 * For a status known to HttpStatus it uses the response body as the message and the status as the
 * code. For any other status it uses a fixed message and the raw code.
 */
package org.cyberix.portal.objectpool.spar.error.handler;

import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.cyberix.portal.objectpool.spar.error.SparException;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.ResponseErrorHandler;

public class RestTemplateErrorHandler implements ResponseErrorHandler {

    private static final String UNKNOWN_ERROR_CODE = "Unknown error from spar api";

    @Override public boolean hasError(ClientHttpResponse response) throws IOException {
        return HttpStatus.OK.value() != response.getRawStatusCode();
    }

    @Override public void handleError(ClientHttpResponse response) throws SparException, IOException {
        int rawStatusCode = response.getRawStatusCode();
        try {
            HttpStatus statusCode = HttpStatus.valueOf(rawStatusCode);
            int unknownCode = statusCode.value();
            throw new SparException(getContentBody(response), unknownCode);
        } catch (IllegalArgumentException illegalArgumentException) {
            throw new SparException(UNKNOWN_ERROR_CODE, rawStatusCode);
        }
    }

    private String getContentBody(ClientHttpResponse response) throws IOException {
        // No charset is passed, so the body is decoded with the platform default charset.
        Reader reader = new InputStreamReader(response.getBody());
        return CharStreams.toString(reader);
    }
}
