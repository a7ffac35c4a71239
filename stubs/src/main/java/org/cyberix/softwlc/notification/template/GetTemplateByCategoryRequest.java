package org.cyberix.softwlc.notification.template;

import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.client.Gateway;

/**
 * Stand-in for the maker's notification gateway (NGW) client library (module stubs): asks for the
 * templates of a category.
 */
public class GetTemplateByCategoryRequest extends AbstractRequest<GetTemplateResponse> {

    private final TemplateCategory category;

    public GetTemplateByCategoryRequest(TemplateCategory category) {
        this.category = category;
    }

    @Override
    protected GetTemplateResponse execute(Gateway gateway) {
        return new GetTemplateResponse(gateway.templates(category, null));
    }
}
