/*
 * Serves poll statistics as JSON. handle first checks read authority on portal polls, then picks a
 * builder from the "command" parameter: a poll summary, a page of free-text answers, or a reset of
 * the poll's statistics. It writes the chosen JSON object straight to the response writer. Reset
 * also needs write authority for the request's portal, and that check runs before anything is
 * reset. An unknown command is logged and raised as a system error before any output is written.
 */
package org.cyberix.portal.admin.handler;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.tools.AuthorityTools;
import org.cyberix.portal.core.poll.statistics.PollStatistics;
import org.cyberix.portal.core.poll.statistics.QuestionStatistics;
import org.cyberix.portal.core.poll.statistics.ResetStatisticsSpec;
import org.cyberix.portal.core.queries.FetchPage;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PollStatDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.SystemErrorException;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Обработчик запроса на получение данных статистики опросов портала
 *
 */
@AsyncHandler(action = "poll_statistics")
public class PollStatisticsHandler extends AbstractConstructorHandler {

    private static final Logger logger = LogManager.getFormatterLogger();

    /**
     * DAO fetched once from the database gateway at construction and shared by all three command
     * builders.
     */
    private final PollStatDao pollStat;

    /**
     * Конструктор
     * @param portalDatabase строитель шлюза доступа к базе данных портальных сущностей
     */
    public PollStatisticsHandler(PortalDatabase portalDatabase) {
        super(portalDatabase);
        pollStat = portalDatabase.getPollStat();
    }

    @Override
    public Void handle(ServletRequestAttributes data) throws CyberixException {

        HttpServletRequest request = data.getRequest();
        // This runs before the command is read, so every command, reset included, needs read
        // authority on portal polls.
        AuthorityTools.checkReadAuthority(Authorities.PORTAL_POLLS);

        String command = request.getParameter("command");
        JSONObject result;
        switch (command) {
            case "summary":
                result = getSummary(request);
                break;
            case "text_answers":
                result = getTextAnswers(request);
                break;
            case "reset":
                // The write check comes before resetStatistics, so a user without write rights
                // gets an exception and no statistics are cleared.
                AuthorityTools.checkWriteAuthority(Authorities.PORTAL_POLLS, getPortal(request));
                result = resetStatistics(request);
                break;
            default:
                logger.error("Unknown poll statistics retrieval command: " + command);
                throw new SystemErrorException(null, MessageService.getMessage("error.system"));
        }

        // Output goes straight to the servlet writer, and an IOException is wrapped as a system
        // error.
        try {
            result.write(data.getResponse().getWriter());
        }
        catch (IOException e) {
            logger.error("Failed to write response", e);
            throw new SystemErrorException(e, MessageService.getMessage("error.system"));
        }

        // The response is already written, so there is no value to hand back.
        return null;
    }

    private @NotNull JSONObject getSummary(HttpServletRequest request) {
        // Integer.parseInt throws NumberFormatException when pollId is absent or not numeric, and
        // nothing in this class catches it.
        int pollId = Integer.parseInt(request.getParameter("pollId"));
        PollStatistics pollSummary = pollStat.getPollSummary(pollId);
        JSONObject statistics = new JSONObject();
        statistics.put("pollId", pollSummary.getPollId());
        statistics.put("totalPolled", pollSummary.getTotalPolled());
        // Sent as whole seconds since the epoch, so fractions are dropped: an Instant of 1.9 s
        // becomes 1.
        statistics.put("actualSince", pollSummary.getActualSince().getEpochSecond());
        JSONArray questionsStat = new JSONArray();
        for (QuestionStatistics questionStat : pollSummary.getQuestions()) {
            JSONObject questionStatistics = createQuestionStatistics(questionStat);
            questionsStat.put(questionStatistics);
        }
        statistics.put("questions", questionsStat);
        return statistics;
    }

    private @NotNull JSONObject getTextAnswers(HttpServletRequest request) {
        int pollId = Integer.parseInt(request.getParameter("pollId"));
        int questionId = Integer.parseInt(request.getParameter("questionId"));
        int startId = Integer.parseInt(request.getParameter("startId"));
        int amount = Integer.parseInt(request.getParameter("amount"));
        // A page is built from the client's startId and amount, and both must parse as integers.
        FetchPage pagination = FetchPage.after(startId, amount);
        Map<Integer, String> answers = pollStat.getTextAnswers(pollId, questionId, pagination);
        // JSONObject turns the integer keys into strings, so an entry 12 -> "yes" is sent as
        // {"12":"yes"}.
        return new JSONObject(answers);
    }

    private @NotNull JSONObject resetStatistics(HttpServletRequest request) {
        int pollId = Integer.parseInt(request.getParameter("pollId"));

        // Every statistic of the poll is cleared. The empty object that follows is written as {},
        // which only tells the client the call succeeded.
        pollStat.reset(ResetStatisticsSpec.resetAll(pollId));
        return new JSONObject();
    }

    private @NotNull JSONObject createQuestionStatistics(QuestionStatistics questionStat) {
        JSONObject questionStatistics = new JSONObject();
        questionStatistics.put("questionId", questionStat.getQuestionId());
        questionStatistics.put("totalAnswered", questionStat.getTotalAnswered());
        questionStatistics.put("textAnswers", questionStat.getTextAnswers());
        JSONObject optionAnswers = new JSONObject();
        // JSON object keys must be strings, so each key of getOptionAnswers is converted with
        // toString: an entry 3 -> 7 becomes "3":7.
        questionStat.getOptionAnswers().forEach((questionId, numberAnswers) -> optionAnswers.put(questionId.toString(), numberAnswers));
        questionStatistics.put("optionAnswers", optionAnswers);
        return questionStatistics;
    }

}
