/*
 * Parses one three-question poll from JSON and variants of it made by replacing text, each
 * replaced piece occurring once in POLL so each variant changes a single thing. The first test
 * checks the parsed fields, checks that a serialize, parse and serialize round trip yields the
 * same JSON string, and checks the widest accepted rate scale. The second test expects a
 * PollValidationException for each invalid variant.
 */
package org.cyberix.portal.poll.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.poll.Poll;
import org.cyberix.portal.core.poll.QuestionType;
import org.cyberix.portal.core.poll.option.RateOption;
import org.cyberix.portal.database.json.PollJsonUtils;
import org.junit.jupiter.api.Test;

class PollFactoryTest {

    /**
     * Question 1 is a required custom radio, question 2 a rate scale with values 1 and 5, and
     * question 3 free text.
     */
    private static final String POLL = "{\"name\": \"Quiz\", \"domain\": \"wifi.example.com\", \"language\": \"en\","
            + " \"questions\": ["
            + "  {\"id\": 1, \"type\": \"radio\", \"text\": \"Like it?\", \"required\": true, \"custom\": true,"
            + "   \"options\": [{\"id\": 1, \"text\": \"Yes\"}, {\"id\": 2, \"text\": \"No\"}]},"
            + "  {\"id\": 2, \"type\": \"rate\", \"text\": \"Rate\", \"options\": [{\"id\": 1, \"value\": 1}, {\"id\": 2, \"value\": 5, \"text\": \"best\"}]},"
            + "  {\"id\": 3, \"type\": \"text\", \"text\": \"Why?\"}]}";

    private final PollFactory factory = new PollFactory();

    @Test
    void buildsPollFromJson() {
        Poll poll = factory.fromJson(POLL);

        assertEquals(AccessScope.fromDomainString("wifi.example.com"), poll.getScope());
        assertEquals(PortalLanguage.ENGLISH, poll.getLanguage());
        assertEquals(QuestionType.RATE, poll.getQuestions().get(1).getType());
        assertEquals(5, ((RateOption) poll.getQuestions().get(1).getOptions().get(1)).getValue());
        // The serialized strings are compared, so the round trip must keep everything the JSON
        // form carries.
        assertEquals(PollJsonUtils.pollToJson(poll), PollJsonUtils.pollToJson(factory.fromJson(PollJsonUtils.pollToJson(poll))));
        // A scale from 1 to 11 has the largest difference allowed.
        assertEquals(11, ((RateOption) factory.fromJson(POLL.replace("\"value\": 5", "\"value\": 11"))
                .getQuestions().get(1).getOptions().get(1)).getValue());
    }

    @Test
    void rejectsInvalidPolls() {
        // The first question stays custom but is no longer required, and that is rejected.
        assertThrows(PollValidationException.class, () -> factory.fromJson(POLL.replace("\"required\": true", "\"required\": false")));
        // Two options of one question with the same text "Yes".
        assertThrows(PollValidationException.class, () -> factory.fromJson(POLL.replace("\"No\"", "\"Yes\"")));
        // Values 1 and 1 leave a scale with no span.
        assertThrows(PollValidationException.class, () -> factory.fromJson(POLL.replace("\"value\": 5", "\"value\": 1")));
        // Values 1 and 12 span 11, one more than the span of 10 that is accepted above.
        assertThrows(PollValidationException.class, () -> factory.fromJson(POLL.replace("\"value\": 5", "\"value\": 12")));
        // An unknown question type.
        assertThrows(PollValidationException.class, () -> factory.fromJson(POLL.replace("\"type\": \"text\"", "\"type\": \"essay\"")));
        // A radio option given a value in place of text.
        assertThrows(PollValidationException.class, () -> factory.fromJson(POLL.replace("\"id\": 2, \"text\": \"No\"", "\"id\": 2, \"value\": 3")));
    }
}
