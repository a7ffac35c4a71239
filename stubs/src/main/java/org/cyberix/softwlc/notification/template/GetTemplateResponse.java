package org.cyberix.softwlc.notification.template;

import java.util.List;

/**
 * Stand-in for the maker's notification gateway (NGW) client library (module stubs): the templates
 * found.
 */
public class GetTemplateResponse {

    private final List<TemplateItem> templates;

    public GetTemplateResponse(List<TemplateItem> templates) {
        this.templates = templates;
    }

    public List<TemplateItem> getTemplates() {
        return templates;
    }
}
