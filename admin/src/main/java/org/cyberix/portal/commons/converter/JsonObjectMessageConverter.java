/*
 * Lets Spring MVC handlers take and return JSONObject bodies. supports admits JSONObject and its
 * subclasses, readInternal parses the request body read as UTF-8, and writeInternal writes the
 * object's text as UTF-8.
 */
package org.cyberix.portal.commons.converter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.util.StreamUtils;

/**
 * Reads and writes {@link JSONObject} bodies as UTF-8 JSON.
 */
public class JsonObjectMessageConverter extends AbstractHttpMessageConverter<JSONObject> {

    public JsonObjectMessageConverter() {
        // UTF-8 is the default charset, and MediaType.ALL makes the converter accept and produce
        // any content type, not only application/json.
        super(StandardCharsets.UTF_8, MediaType.APPLICATION_JSON, MediaType.ALL);
    }

    @Override
    protected boolean supports(Class<?> clazz) {
        return JSONObject.class.isAssignableFrom(clazz);
    }

    @Override
    protected JSONObject readInternal(Class<? extends JSONObject> clazz, HttpInputMessage inputMessage)
            throws IOException {
        String body = StreamUtils.copyToString(inputMessage.getBody(), StandardCharsets.UTF_8);
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            // A body that does not parse as a JSON object becomes HttpMessageNotReadableException,
            // which Spring MVC answers with 400 Bad Request instead of a server error.
            throw new HttpMessageNotReadableException(e.getMessage(), e, inputMessage);
        }
    }

    @Override
    protected void writeInternal(JSONObject json, HttpOutputMessage outputMessage) throws IOException {
        StreamUtils.copy(json.toString(), StandardCharsets.UTF_8, outputMessage.getBody());
    }
}
