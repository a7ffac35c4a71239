/*
 * A Spring SmartLifecycle bean that stops the warmup Jetty server when the context starts it, and
 * it is one of the last beans started. Its own stop() only clears the running flag.
 */
package org.cyberix.portal.commons;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.springframework.context.SmartLifecycle;

class WarmupStopLifecycle implements SmartLifecycle {

    private static final Logger logger = LogManager.getFormatterLogger();

    private final Server warmupServer;
    private volatile boolean isRunning;

    @Override
    public void start() {
        try {
            warmupServer.stop();
            // The flag is set only after Jetty stops cleanly; a failure is logged and rethrown to
            // the context.
            this.isRunning = true;
        } catch (Exception e) {
            logger.error("Failed to stop warmup server", e);
            throw new RuntimeException("Failed to stop warmup server", e);
        }
    }

    @Override
    public void stop() {
        isRunning = false;
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public int getPhase() {
        // A phase near the maximum starts this bean after lower-phase beans, so the warmup page
        // stays up until they are running.
        return Integer.MAX_VALUE - 2;
    }

    public WarmupStopLifecycle(Server warmupServer) {
        this.warmupServer = warmupServer;
    }
}
