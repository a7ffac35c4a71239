package org.cyberix.softwlc.pcrf.client.errors;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.cyberix.softwlc.pcrf.client.model.Reply;
import org.cyberix.softwlc.pcrf.client.tools.ApiException;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;

/**
 * Stand-in for the maker's PCRF client library (module stubs): accepts a reply only with the
 * success code; any other code fails with the code's description in the given language.
 */
public final class PcrfReplyValidator {

    private PcrfReplyValidator() {
    }

    public static void validate(Reply reply, Locale locale) throws ApiException {
        if (reply.getCode() == null || reply.getCode() != PcrfErrorCode.success.getCode()) {
            String description;
            try {
                description = ResourceBundle.getBundle(PcrfReplyValidator.class.getPackageName() + ".messages", locale)
                        .getString(String.valueOf(reply.getCode()));
            } catch (MissingResourceException e) {
                description = String.valueOf(PcrfErrorCodeConstructor.construct(reply.getCode()));
            }
            throw new ApiException("PCRF error " + reply.getCode() + ": " + description);
        }
    }
}
