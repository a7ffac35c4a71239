package org.cyberix.portal.admin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.EpcProperties;
import org.cyberix.portal.database.PortalDatabase;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The portal program as the constructor's PortalService reaches it: an HTTP server on this machine
 * at the portal host and port of the constructor's settings, which answers each service call as
 * the portal does (204) and records it as "path form", the service token written as "stored" when
 * it is the one the constructor stored for the call (the portal accepts only that one). One server
 * for all tests, so the settings PortalService writes back after each call keep its port.
 */
final class RunningPortal {

    private static HttpServer server;
    private static final BlockingQueue<String> CALLS = new LinkedBlockingQueue<>();

    private RunningPortal() {
    }

    /**
     * Starts the server once (later, waits for the calls under way to be answered), points the
     * constructor's settings at it and forgets earlier calls.
     */
    static synchronized void start(PortalDatabase database) throws IOException, InterruptedException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", exchange -> {
                String token = database.getProperties().getProperties(Module.CONSTRUCTOR).get(EpcProperties.SERVICE_TOKEN);
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                CALLS.add(exchange.getRequestURI().getPath() + " " + form.replace("token=" + token, "token=stored"));
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            });
            server.start();
        } else {
            awaitAnswers(database);
        }
        Values.Mutable settings = database.getProperties().getProperties(Module.CONSTRUCTOR).toMutable();
        settings.set(EpcProperties.PORTAL_HOST, "localhost");
        settings.set(EpcProperties.PORTAL_PORT, server.getAddress().getPort());
        database.getProperties().setProperties(settings, null);
        CALLS.clear();
    }

    /** The port the server listens on. */
    static int port() {
        return server.getAddress().getPort();
    }

    /** The next service call the portal received, waiting a few seconds for it; null if none came. */
    static String nextCall() throws InterruptedException {
        return CALLS.poll(10, TimeUnit.SECONDS);
    }

    /**
     * The calls the portal received so far: once the stored service token is cleared again, every
     * call PortalService made is answered.
     */
    static List<String> calls(PortalDatabase database) throws InterruptedException {
        awaitAnswers(database);
        List<String> calls = new ArrayList<>();
        CALLS.drainTo(calls);
        return calls;
    }

    /** The form of a call clearing the portal's database cache of the DAO (all caches for null). */
    static String cacheCleared(String dao) {
        return "/cyberix_portal/service/database/cache/clear token=stored" + (dao == null ? "" : "&cache=" + dao);
    }

    private static void awaitAnswers(PortalDatabase database) throws InterruptedException {
        for (int i = 0; database.getProperties().getProperties(Module.CONSTRUCTOR).get(EpcProperties.SERVICE_TOKEN) != null; i++) {
            if (i == 100) {
                fail("the service token is not cleared");
            }
            Thread.sleep(100);
        }
    }
}
