/*
 * Serves a poll's per-session statistics as a downloadable CSV file. A request names the poll by
 * id. The controller fetches the poll from one DAO and an iterator of session summaries from
 * another, then passes both to a shared CSV writer. It returns the resulting resource as an
 * attachment named after the poll, with its content type and length set.
 */
package org.cyberix.portal.admin.controller;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.cyberix.portal.admin.poll.PollStatCsvWriter;
import org.cyberix.portal.core.poll.Poll;
import org.cyberix.portal.core.poll.statistics.SessionStatistics;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PollStatDao;
import org.cyberix.portal.database.dao.PollsDao;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PollStatisticsController {
    /**
     * Spring keeps one instance of this controller by default, so this single writer is used by
     * every download request.
     */
    private final PollStatCsvWriter csvWriter = new PollStatCsvWriter();
    private final PollsDao polls;
    private final PollStatDao pollStat;

    public PollStatisticsController(final PortalDatabase database) {
        pollStat = database.getPollStat();
        polls = database.getPolls();
    }

    /**
     * Загрузка статистики опроса в формате csv.
     *
     * @param id идентификатор опроса
     */
    @SuppressWarnings("ConstantConditions")
    @GetMapping("poll/stat/csv/{id}")
    @ResponseBody
    public ResponseEntity<Resource> getCsv(@PathVariable("id") final int id) throws IOException {
        Poll poll = polls.get(id);
        Iterator<SessionStatistics> iterator = pollStat.getSessionSummary(id);
        Resource resource = csvWriter.write(poll, iterator);
        // The poll name becomes the download file name, and the UTF-8 charset given below lets
        // non-ASCII names such as Cyrillic titles reach the browser intact.
        String reportName = poll.getName() + ".csv";
        ContentDisposition contentDisposition = ContentDisposition
                .builder("attachment")
                .filename(reportName, StandardCharsets.UTF_8)
                .build();

        return ResponseEntity.ok()
                .contentType(new MediaType("text", "csv"))
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition.toString())
                .header(HttpHeaders.CONTENT_LENGTH, String.valueOf(resource.getFile().length()))
                .body(resource);
    }

}
