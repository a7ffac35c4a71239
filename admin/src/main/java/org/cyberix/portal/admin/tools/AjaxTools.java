/*
 * Sends the JSON replies of AJAX handlers. Each send method builds a JSONObject with a success
 * flag and its payload, then passes it to writeResponse, which sets the content type and charset,
 * writes and flushes. Only sendError sets an HTTP status; the other replies leave the status as it
 * is.
 */
package org.cyberix.portal.admin.tools;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.cyberix.portal.admin.EpcCons;
import org.json.JSONObject;
import org.springframework.http.MediaType;

/**
 * JSON replies to the AJAX requests of the constructor pages: {"success":true},
 * {"success":false,"warning":msg}, {"success":false,"error":msg} or
 * {"success":false,"errorFields":{field:msg}}.
 */
public final class AjaxTools {

    private AjaxTools() {
        throw new UnsupportedOperationException();
    }

    public static void sendSuccess(HttpServletResponse response) throws IOException {
        writeResponse(new JSONObject().put(EpcCons.AJAX_SUCCESS, true), response);
    }

    public static void sendWarning(String message, HttpServletResponse response) throws IOException {
        writeResponse(new JSONObject().put(EpcCons.AJAX_SUCCESS, false).put(EpcCons.AJAX_WARNING, message), response);
    }

    public static void sendError(int status, String message, HttpServletResponse response) throws IOException {
        // The status is set before the body is written because a status change is ignored once the
        // response is committed, and the flush in writeResponse commits it.
        response.setStatus(status);
        writeResponse(new JSONObject().put(EpcCons.AJAX_SUCCESS, false).put(EpcCons.AJAX_ERROR, message), response);
    }

    public static void sendValidationErrorResponse(HttpServletResponse response, JSONObject errorFields)
            throws IOException {
        writeResponse(new JSONObject().put(EpcCons.AJAX_SUCCESS, false).put(EpcCons.AJAX_ERROR_FIELDS, errorFields),
                response);
    }

    public static void writeResponse(JSONObject json, HttpServletResponse response) throws IOException {
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        // The charset must be set before getWriter is first called, or the writer keeps the
        // container's default encoding.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().write(json.toString());
        response.getWriter().flush();
    }
}
