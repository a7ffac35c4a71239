/*
 * Exports poll session statistics as a semicolon-separated CSV file. write creates a temporary
 * file, writes a header of question texts, then writes one row per session taken from the
 * iterator. It returns the file wrapped in a resource whose stream deletes the file when closed.
 * Each row follows the header by walking the questions in poll order and looking each one up in
 * the session's answers, leaving a blank cell for an unanswered question.
 */
package org.cyberix.portal.admin.poll;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.core.poll.Poll;
import org.cyberix.portal.core.poll.Question;
import org.cyberix.portal.core.poll.statistics.SessionStatistics;
import org.jetbrains.annotations.NotNull;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

public class PollStatCsvWriter {

    private static final Logger logger = LogManager.getLogger();

    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    private static final String COLUMN_SEPARATOR = ";";
    private static final String ANSWER_SEPARATOR = ",";


    /**
     * The iterator is consumed in a single pass, so rows are streamed to disk one at a time rather
     * than collected in memory.
     */
    public @NotNull Resource write(Poll poll, Iterator<SessionStatistics> statistics) throws IOException {
        StopWatch stopWatch = StopWatch.createStarted();

        // keeps the question order of the header
        Map<Integer, Question> questionsById = poll.getQuestions().stream()
                .collect(Collectors.toMap(Question::getId, Function.identity(), (a, b) -> a, LinkedHashMap::new));

        // Characters other than letters, digits, underscore and hyphen become underscores, so a
        // poll named "Q&A 2" gives the prefix "poll_Q_A_2". The JDK adds a unique part before
        // ".csv".
        Path path = Files.createTempFile("poll_" + poll.getName().replaceAll("[^A-Za-z0-9_-]", "_"), ".csv");
        int lineCounter = 0;
        // Try-with-resources closes the writer before the resource is built, so every buffered row
        // is on disk when the file is read.
        try (Writer writer = Files.newBufferedWriter(path.toFile().toPath(), StandardCharsets.UTF_8)) {
            writer.write(createHeader(poll));
            while (statistics.hasNext()) {
                SessionStatistics line = statistics.next();
                writer.write(createLine(line, questionsById));
                lineCounter++;
            }
        }
        logger.info("CSV report generated for poll id {} with {} lines in {} ms", poll.getId(), lineCounter, stopWatch.getTime(TimeUnit.MILLISECONDS));

        return new DeleteAfterReadResourceDecorator(new UrlResource(path.toUri()));
    }

    private @NotNull String createHeader(@NotNull Poll poll) {
        String columns = poll.getQuestions().stream()
                .map(Question::getText)
                .map(PollStatCsvWriter::quote)
                .collect(Collectors.joining(COLUMN_SEPARATOR));

        // The header is "Timestamp" followed by one column per question text, for example
        // "Timestamp;Age;Colour".
        return "Timestamp" + COLUMN_SEPARATOR + columns + System.lineSeparator();
    }

    private @NotNull String createLine(@NotNull SessionStatistics stat, Map<Integer, Question> questionsById) {
        List<String> columns = new ArrayList<>();

        // The timestamp is converted in the JVM's default time zone, so the same instant prints
        // differently on servers set to different zones.
        columns.add(LocalDateTime.ofInstant(stat.getTimestamp(), ZoneOffset.systemDefault()).format(DATE_FORMATTER));

        questionsById.keySet().forEach(questionId -> {
            // Multiple answers are joined with commas before quoting, so [red, blue] becomes
            // red,blue. The comma is not a column separator, so it causes no quoting.
            String line = Optional.ofNullable(stat.getAnswers().get(questionId))
                    .map(a -> quote(String.join(ANSWER_SEPARATOR, a)))
                    .orElse("");
            columns.add(line);
        });

        return String.join(COLUMN_SEPARATOR, columns) + System.lineSeparator();
    }

    /**
     * Wraps the value in double quotes and doubles any inner quotes, but only when it holds the
     * column separator, a quote or a line break. For example, say "hi" becomes "say ""hi""", while
     * plain text is returned unchanged.
     */
    private static String quote(String value) {
        if (value.contains(COLUMN_SEPARATOR) || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    /**
     * InputStreamResource hands out its stream once. The stream here deletes the temporary file
     * right after closing, so the file lives only until the consumer finishes reading.
     */
    private static class DeleteAfterReadResourceDecorator extends InputStreamResource {

        private final File file;

        DeleteAfterReadResourceDecorator(Resource resource) throws IOException {
            super(new FileInputStream(resource.getFile()) {
                @Override
                public void close() throws IOException {
                    super.close();
                    Files.delete(resource.getFile().toPath());
                }
            });
            this.file = resource.getFile();
        }

        /**
         * Exposes the underlying file, which InputStreamResource would otherwise refuse to return.
         * After the stream is closed this file no longer exists.
         */
        @Override
        public File getFile() {
            return file;
        }
    }
}
