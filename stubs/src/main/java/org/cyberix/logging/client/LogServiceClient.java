package org.cyberix.logging.client;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.logging.client.object.Action;
import org.cyberix.logging.client.object.Sender;

/**
 * Stand-in for the maker's logging service client library (module stubs): the real client sends the
 * events to the logging service at host:port; this one writes each event to the program's log
 * (logger "LogServiceClient").
 */
public class LogServiceClient {

    private static final Logger logger = LogManager.getLogger("LogServiceClient");

    public LogServiceClient(String host, int port, boolean secure) {
    }

    public void logPortalConstructorAction(Sender sender, String portalName, String domain, Action action,
                                           String message) {
        logger.info("[{}] action={}, portal={}, domain={}, message={}", sender, action.getAction(), portalName,
                domain, message);
    }
}
