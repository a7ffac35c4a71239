package org.cyberix.softwlc.notification.template;

import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.client.Gateway;

/**
 * Stand-in for the maker's notification gateway (NGW) client library (module stubs): asks for one
 * template (the answer lists none when the id is unknown).
 */
public class GetTemplateByIdRequest extends AbstractRequest<GetTemplateResponse> {

    private final int id;

    public GetTemplateByIdRequest(int id) {
        this.id = id;
    }

    @Override
    protected GetTemplateResponse execute(Gateway gateway) {
        return new GetTemplateResponse(gateway.templates(null, id));
    }
}
