package org.cyberix.softwlc.pcrf.client.tools;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the maker's PCRF client library (module stubs): the connection settings of a PCRF
 * client: the base path of the PCRF and the HTTP client with its timeouts. The calls themselves
 * are answered by the stand-in PCRF (see the api package).
 */
public class ApiClient {

    private String basePath = "http://localhost";
    private final OkHttpClient httpClient = new OkHttpClient();

    public ApiClient setBasePath(String basePath) {
        this.basePath = basePath;
        return this;
    }

    public String getBasePath() {
        return basePath;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    /** The connect timeout, in whole seconds. */
    public int getConnectTimeout() {
        return (int) TimeUnit.MILLISECONDS.toSeconds(httpClient.getConnectTimeout());
    }
}
