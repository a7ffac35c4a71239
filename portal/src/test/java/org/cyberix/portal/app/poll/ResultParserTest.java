/*
 * Runs ResultParser directly against one fixed poll and checks that answers fitting the poll parse
 * and answers breaking it throw AnswerValidationException.
 */
package org.cyberix.portal.app.poll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.cyberix.portal.app.poll.validation.AnswerValidationException;
import org.cyberix.portal.core.poll.Poll;
import org.cyberix.portal.core.poll.answer.Answer;
import org.cyberix.portal.core.poll.answer.MultiOptionAnswer;
import org.cyberix.portal.database.json.PollJsonUtils;
import org.junit.jupiter.api.Test;

class ResultParserTest {

    /**
     * Question 1 is a required radio with options 1 and 2. Question 2 is a check question that
     * allows custom text. Question 3 is a rate question whose options have ids 1 and 2 and values
     * 1 and 5.
     */
    private static final Poll POLL = PollJsonUtils.pollFromJson("{\"name\": \"Quiz\", \"domain\": \"\", \"language\": \"ru\","
            + " \"questions\": ["
            + "  {\"id\": 1, \"type\": \"radio\", \"text\": \"Like it?\", \"required\": true,"
            + "   \"options\": [{\"id\": 1, \"text\": \"Yes\"}, {\"id\": 2, \"text\": \"No\"}]},"
            + "  {\"id\": 2, \"type\": \"check\", \"text\": \"What?\", \"custom\": true,"
            + "   \"options\": [{\"id\": 1, \"text\": \"A\"}, {\"id\": 2, \"text\": \"B\"}]},"
            + "  {\"id\": 3, \"type\": \"rate\", \"text\": \"Rate\", \"options\": [{\"id\": 1, \"value\": 1}, {\"id\": 2, \"value\": 5}]}]}");

    private final ResultParser parser = new ResultParser();

    @Test
    void parsesAnswersOfEveryQuestionType() {
        List<Answer> answers = parser.parse("[{\"questionId\": 1, \"optionId\": 2},"
                + " {\"questionId\": 2, \"optionIds\": [1, 2], \"text\": \"C\"}, {\"questionId\": 3, \"optionId\": 4}]", POLL);

        assertEquals(3, answers.size());
        // The check answer keeps both chosen options. The custom text "C" is not one of its option
        // answers.
        MultiOptionAnswer check = (MultiOptionAnswer) answers.stream().filter(a -> a.getQuestionId() == 2).findFirst().get();
        assertEquals(2, check.getOptionAnswers().size());
    }

    @Test
    void rejectsAnswersThatDoNotFitTheQuestions() {
        // This is the same question 3 answer that is accepted above, so here the rejection comes
        // from the required question 1 being left out.
        assertThrows(AnswerValidationException.class, () -> parser.parse("[{\"questionId\": 3, \"optionId\": 4}]", POLL));
        // Question 1 has no option with id 3.
        assertThrows(AnswerValidationException.class, () -> parser.parse("[{\"questionId\": 1, \"optionId\": 3}]", POLL));
        // Question 1 allows no custom text.
        assertThrows(AnswerValidationException.class, () -> parser.parse("[{\"questionId\": 1, \"text\": \"Maybe\"}]", POLL));
        // Question 1 is answered correctly here, so the failure lies with optionId 6 for question
        // 3, while 4 passed in the first test.
        assertThrows(AnswerValidationException.class,
                () -> parser.parse("[{\"questionId\": 1, \"optionId\": 1}, {\"questionId\": 3, \"optionId\": 6}]", POLL));
    }
}
