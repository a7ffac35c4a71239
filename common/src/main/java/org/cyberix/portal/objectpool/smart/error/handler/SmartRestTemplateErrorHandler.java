/*
 * Spring RestTemplate error handler that turns every response whose status is not 200 into a
 * SmartException. The response body becomes the message when HttpStatus knows the code, and a
 * fixed text is used otherwise.
 */
package org.cyberix.portal.objectpool.smart.error.handler;

import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.cyberix.portal.objectpool.smart.error.SmartException;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.ResponseErrorHandler;

public class SmartRestTemplateErrorHandler implements ResponseErrorHandler {

    private static final String UNKNOWN_ERROR_CODE = "Unknown error from SMART api";

    @Override
    public boolean hasError(ClientHttpResponse response) throws IOException {
        // Only exactly 200 passes, so other 2xx codes such as 201 or 204 also reach handleError.
        return HttpStatus.OK.value() != response.getRawStatusCode();
    }

    @Override
    public void handleError(final ClientHttpResponse response) throws SmartException, IOException {
        int rawStatusCode = response.getRawStatusCode();
        try {
            // valueOf throws IllegalArgumentException for codes HttpStatus does not define. For
            // example, 503 yields the body text with code 503, while 599 yields the fixed message
            // with code 599.
            HttpStatus statusCode = HttpStatus.valueOf(rawStatusCode);
            int currentErrorCode = statusCode.value();
            throw new SmartException(getContentBody(response), currentErrorCode);
        } catch (IllegalArgumentException iae) {
            // status code not known to HttpStatus
            throw new SmartException(UNKNOWN_ERROR_CODE, rawStatusCode);
        }
    }

    private String getContentBody(ClientHttpResponse response) throws IOException {
        Reader responseBody = new InputStreamReader(response.getBody());
        return CharStreams.toString(responseBody);
    }

}
