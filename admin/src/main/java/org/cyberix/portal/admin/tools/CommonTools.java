package org.cyberix.portal.admin.tools;

import java.io.BufferedReader;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class CommonTools {

    private static final Logger logger = LogManager.getFormatterLogger(CommonTools.class);

    private CommonTools() {
        throw new UnsupportedOperationException();
    }

    /**
     * Read the data passed from the request to string.
     *
     * @param request - servlet http request
     * @return request content if success, otherwise an empty string
     */
    public static String readRequestData(HttpServletRequest request) {
        StringBuilder sb = new StringBuilder();

        // The body is copied as is, line terminators included. On an IOException,
        // whatever was read before the error is returned.
        try (final BufferedReader reader = request.getReader()) {
            char[] buffer = new char[1024];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, read);
            }
        } catch (IOException e) {
            logger.error("Unable to read data from the browser's request", e);
        }
        return sb.toString();
    }

}
