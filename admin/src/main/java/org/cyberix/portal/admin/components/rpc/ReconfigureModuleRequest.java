package org.cyberix.portal.admin.components.rpc;

import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.cyberix.portal.commons.rpc.PortalCache;
import org.cyberix.portal.core.property.Module;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Клиентский запрос для переконфигурации подключаемого модуля
 */
public class ReconfigureModuleRequest implements ServiceRequest {

    private final String path;

    /**
     * @param module - модуль, который надо переконфигурировать
     */
    public ReconfigureModuleRequest(Module module) {
        // Built once per request object: "cyberix_portal/service/module/reconfigure/" plus the
        // module's stored name, with no leading slash. Changing the stored name changes the target
        // path.
        this.path = "cyberix_portal" + "/service" + "/module/reconfigure" + '/' + module.getStoredName();
    }

    @Override
    @NotNull
    public String getPath() {
        return path;
    }

    @Override
    @Nullable
    public List<NameValuePair> getQueryParameters() {
        // No query string is sent; null is returned rather than an empty list.
        return null;
    }

    @Override
    @Nullable
    public List<NameValuePair> getRequestParameters() {
        // Every request carries exactly one form parameter, "cache", set to the name of
        // PortalCache.PROPERTIES.
        return Collections.singletonList(new BasicNameValuePair("cache",
                PortalCache.PROPERTIES.getName()));
    }
}
