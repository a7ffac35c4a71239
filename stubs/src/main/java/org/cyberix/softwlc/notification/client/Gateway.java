package org.cyberix.softwlc.notification.client;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.notification.ConfigurationInfo;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.event.EventType;
import org.cyberix.softwlc.notification.event.GetIncomingEventRequest;
import org.cyberix.softwlc.notification.event.IncomingEventResponse;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.template.TemplateCategory;
import org.cyberix.softwlc.notification.template.TemplateItem;
import org.cyberix.stubs.DataFiles;
import org.json.JSONObject;

/**
 * Stand-in for the maker's notification gateway (module stubs), one per program, doing the
 * gateway's work on files: <ul> <li>every SMS, call and e-mail is appended, with its text and the
 * id it is answered with, as a JSON line to the outbox file named by the system property {@code
 * stubs.ngw.outbox} (default {@code ngw-outbox.jsonl} in the temporary directory);</li>
 * <li>incoming calls and SMS are lines {@code CALL <phone>} or {@code SMS <phone> <text>} appended
 * to the inbox file named by {@code stubs.ngw.inbox} (default {@code ngw-inbox.txt} in the
 * temporary directory), read as they arrive; a call the gateway makes is followed by its
 * CALL_COMPLETION event;</li> <li>the configuration info, the SMS templates and the numbers calls
 * come from are read from the JSON file named by {@code stubs.ngw.data} (default: the classpath
 * copy {@code stubs/ngw.json}).</li> </ul>
 */
public final class Gateway {

    static final String DATA_PROPERTY = "stubs.ngw.data";
    static final String OUTBOX_PROPERTY = "stubs.ngw.outbox";
    static final String INBOX_PROPERTY = "stubs.ngw.inbox";

    private static final Logger logger = LogManager.getFormatterLogger(Gateway.class);
    private static volatile Gateway instance;

    private final JSONObject data;
    private final Path outbox;
    private final Path inbox;
    private final AtomicInteger outboxIds;
    private final AtomicInteger eventIds = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    private final List<Event> events = new ArrayList<>();
    private final List<RequestContext<GetIncomingEventRequest>> waiting = new ArrayList<>();
    private long inboxOffset;

    private Gateway() throws IOException {
        data = DataFiles.load(DATA_PROPERTY, "stubs/ngw.json");
        Path tmp = Paths.get(System.getProperty("java.io.tmpdir"));
        outbox = DataFiles.path(OUTBOX_PROPERTY, tmp.resolve("ngw-outbox.jsonl"));
        inbox = DataFiles.path(INBOX_PROPERTY, tmp.resolve("ngw-inbox.txt"));
        // Ids go on from the lines already in the outbox, so they stay unique across starts.
        outboxIds = new AtomicInteger(Files.exists(outbox) ? Files.readAllLines(outbox, StandardCharsets.UTF_8).size() : 0);
        // Only events written from now on count.
        inboxOffset = Files.exists(inbox) ? Files.size(inbox) : 0;
        ScheduledExecutorService reader = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "ngw-stand-in-inbox");
            thread.setDaemon(true);
            return thread;
        });
        reader.scheduleWithFixedDelay(this::readInbox, 1, 1, TimeUnit.SECONDS);
        logger.info("Notification gateway stand-in: outbox %s, inbox %s", outbox, inbox);
    }

    static Gateway get() {
        if (instance == null) {
            synchronized (Gateway.class) {
                if (instance == null) {
                    try {
                        instance = new Gateway();
                    } catch (IOException e) {
                        throw new IllegalStateException("Notification gateway stand-in failed to start", e);
                    }
                }
            }
        }
        return instance;
    }

    public ConfigurationInfo getConfigurationInfo() {
        return new ConfigurationInfo(data.getJSONObject("configuration"));
    }

    /**
     * Appends the message (type "sms", "email", "call", ...) to the outbox and returns its id.
     */
    public int send(String type, String to, Map<String, Object> fields) throws NgwException {
        int id = outboxIds.incrementAndGet();
        JSONObject line = new JSONObject(fields).put("id", id).put("time", Instant.now().toString())
                .put("type", type).put("to", to).put("status", "sent");
        write(line);
        return id;
    }

    /** Records that the SMS with the id reached its subscriber. */
    public void confirmSms(int id) throws NgwException {
        write(new JSONObject().put("id", id).put("time", Instant.now().toString()).put("type", "sms-status")
                .put("status", "confirmed"));
    }

    /**
     * Calls the phone from a number whose last four digits are the code the subscriber types in,
     * records the call and, as it ends, its CALL_COMPLETION event; returns the calling number.
     */
    public String call(String phone, Map<String, Object> fields) throws NgwException {
        String callingNumber = data.getString("callingNumberPrefix") + String.format("%04d", random.nextInt(10000));
        fields.put("callingNumber", callingNumber);
        send("call", phone, fields);
        arrive(new Event(eventIds.incrementAndGet(), EventType.CALL_COMPLETION, phone, ""));
        return callingNumber;
    }

    public List<TemplateItem> templates(TemplateCategory category, Integer id) {
        return data.getJSONArray("templates").toList().stream()
                .map(item -> TemplateItem.fromJson(new JSONObject((Map<?, ?>) item)))
                .filter(item -> (category == null || item.getCategory() == category)
                        && (id == null || item.getTemplateId() == id))
                .collect(Collectors.toList());
    }

    /**
     * The template's text with every {name} replaced by the value given for it, or by the
     * variable's default.
     */
    public String render(int templateId, Map<String, String> params) throws NgwException {
        TemplateItem template = templates(null, templateId).stream().findFirst()
                .orElseThrow(() -> new NgwException(StatusCode.NOT_FOUND, "No SMS template " + templateId));
        String text = template.getText();
        for (var variable : template.getVariables()) {
            String value = params.getOrDefault(variable.getName(), variable.getDefaultValue());
            text = text.replace("{" + variable.getName() + "}", value == null ? "" : value);
        }
        return text;
    }

    /** Answers the request with the first event of its types from its phone, now or when one arrives. */
    public void await(RequestContext<GetIncomingEventRequest> context) {
        Event match;
        synchronized (this) {
            match = events.stream().filter(event -> event.answers(context.getRequest())).findFirst().orElse(null);
            if (match == null) {
                waiting.add(context);
                return;
            }
            events.remove(match);
        }
        context.complete(new IncomingEventResponse(match.id, match.text));
    }

    private void arrive(Event event) {
        RequestContext<GetIncomingEventRequest> match = null;
        synchronized (this) {
            for (Iterator<RequestContext<GetIncomingEventRequest>> it = waiting.iterator(); it.hasNext(); ) {
                RequestContext<GetIncomingEventRequest> context = it.next();
                if (context.getState() != RequestContext.State.PROCESSING) {
                    it.remove();
                } else if (match == null && event.answers(context.getRequest())) {
                    it.remove();
                    match = context;
                }
            }
            if (match == null) {
                events.add(event);
                return;
            }
        }
        logger.info("Notification gateway stand-in: %s from %s answers request %d", event.type, event.phone, match.getId());
        match.complete(new IncomingEventResponse(event.id, event.text));
    }

    private void readInbox() {
        try {
            if (!Files.exists(inbox) || Files.size(inbox) <= inboxOffset) {
                return;
            }
            byte[] bytes;
            try (RandomAccessFile file = new RandomAccessFile(inbox.toFile(), "r")) {
                file.seek(inboxOffset);
                bytes = new byte[(int) (file.length() - inboxOffset)];
                file.readFully(bytes);
            }
            String text = new String(bytes, StandardCharsets.UTF_8);
            // A line still being written waits for the next read.
            int end = text.lastIndexOf('\n') + 1;
            inboxOffset += text.substring(0, end).getBytes(StandardCharsets.UTF_8).length;
            for (String line : text.substring(0, end).split("\n")) {
                String[] parts = line.trim().split("\\s+", 3);
                if (parts.length >= 2) {
                    arrive(new Event(eventIds.incrementAndGet(), EventType.valueOf(parts[0].toUpperCase()), parts[1],
                            parts.length > 2 ? parts[2] : ""));
                }
            }
        } catch (IOException | RuntimeException e) {
            logger.error("Notification gateway stand-in: cannot read the inbox " + inbox, e);
        }
    }

    private synchronized void write(JSONObject line) throws NgwException {
        try {
            Files.writeString(outbox, line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new NgwException(e);
        }
    }

    /** An incoming call or SMS, or the end of a call the gateway made. */
    private static final class Event {
        final int id;
        final EventType type;
        final String phone;
        final String text;

        Event(int id, EventType type, String phone, String text) {
            this.id = id;
            this.type = type;
            this.phone = phone;
            this.text = text;
        }

        boolean answers(GetIncomingEventRequest request) {
            return request.getEventTypes().contains(type) && digits(request.getPhone()).equals(digits(phone));
        }

        private static String digits(String phone) {
            return phone.replaceAll("\\D", "");
        }
    }
}
