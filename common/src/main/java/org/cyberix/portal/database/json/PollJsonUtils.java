/*
 * Converts polls, their question lists and users' answers between domain objects and JSON strings
 * with org.json, holding no state. Reading and writing mirror each other: the poll methods hand
 * the question list to questionsFromJson and questionsToArray, which handle each option. When
 * reading, an option's shape is picked by the option class its question type declares; when
 * writing, it is picked by the option object's own class. parseAnswer takes the question type from
 * the caller, because the answer JSON does not carry it, and that type decides which answer fields
 * are read.
 */
package org.cyberix.portal.database.json;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.poll.Poll;
import org.cyberix.portal.core.poll.Question;
import org.cyberix.portal.core.poll.QuestionType;
import org.cyberix.portal.core.poll.answer.Answer;
import org.cyberix.portal.core.poll.answer.OptionAnswer;
import org.cyberix.portal.core.poll.answer.impl.MultiOptionAnswerImpl;
import org.cyberix.portal.core.poll.answer.impl.SingleOptionAnswer;
import org.cyberix.portal.core.poll.answer.impl.TextAndMultiOptionAnswer;
import org.cyberix.portal.core.poll.answer.impl.TextAndSingleOptionAnswer;
import org.cyberix.portal.core.poll.option.ImageOption;
import org.cyberix.portal.core.poll.option.Option;
import org.cyberix.portal.core.poll.option.RateOption;
import org.cyberix.portal.core.poll.option.TextOption;
import org.cyberix.portal.core.util.JsonUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON form of polls, as stored in the polls table (questions), exchanged with the constructor
 * and shown to users, and of users' answers.
 * <pre>
 * poll:     {"id": 1, "name": "...", "domain": "wifi.example.com", "language": "ru", "greeting": "...",
 *            "updated": epoch seconds, "questions": [question, ...]}
 * question: {"id": 1, "type": "radio", "text": "...", "required": true, "custom": false, "options": [option, ...]}
 * option:   text {"id": 1, "text": "..."}, rate {"id": 1, "value": 5, "text": "..."}, image {"id": 1, "resourceId": 7}
 * answer:   {"questionId": 1, "optionId": 2, "optionIds": [2, 3], "text": "..."}, with the fields of its question type
 * </pre>
 * Reading raises JSONException (or IllegalArgumentException) for a missing or wrong value; id and
 * updated of a poll, greeting, and the text of a rate option are optional.
 */
public final class PollJsonUtils {

    /**
     * Throwing here means even a reflective call cannot create an instance of this static-only
     * class.
     */
    private PollJsonUtils() {
        throw new UnsupportedOperationException();
    }

    @NotNull
    public static Poll pollFromJson(String json) {
        final JSONObject object = new JSONObject(json);
        // Name, domain, language and questions are required, and getString or getJSONArray throws
        // if any is absent. An absent greeting becomes "", and an absent "updated" key gives a
        // null instant. A present but non-numeric "updated" still throws from getLong.
        return new Poll(
                JsonUtils.optInteger("id", object),
                object.getString("name"),
                AccessScope.fromDomainString(object.getString("domain")),
                PortalLanguage.byTag(object.getString("language")),
                questionsFromJson(object.getJSONArray("questions")),
                object.optString("greeting", ""),
                object.has("updated") ? Instant.ofEpochSecond(object.getLong("updated")) : null);
    }

    @NotNull
    public static String pollToJson(Poll poll) {
        // putOpt leaves out the id key when the poll has no id, so a new poll round-trips without
        // one. A null greeting is written as "", which is also what the reader returns when the
        // key is missing.
        final JSONObject object = new JSONObject()
                .putOpt("id", poll.getId())
                .put("name", poll.getName())
                .put("domain", poll.getScope().toDomainString())
                .put("language", poll.getLanguage().getTag())
                .put("greeting", poll.getGreeting() == null ? "" : poll.getGreeting())
                .put("questions", questionsToArray(poll.getQuestions()));
        // Writing "updated" only when it is set keeps it in step with the has("updated") check in
        // pollFromJson.
        if (poll.getUpdated() != null) {
            object.put("updated", poll.getUpdated().getEpochSecond());
        }
        return object.toString();
    }

    @NotNull
    public static List<Question> questionsFromJson(String json) {
        return questionsFromJson(new JSONArray(json));
    }

    @NotNull
    public static String questionsToJson(List<Question> questions) {
        return questionsToArray(questions).toString();
    }

    /**
     * Answer to a question of the given type: a text answer for TEXT, one option with optional
     * text for RADIO, one option for SELECT, RATE (the value) and IMAGE_RADIO, several options with
     * optional text for CHECK and several options for IMAGE_CHECK. A missing option or text means
     * none was given.
     */
    @NotNull
    public static Answer parseAnswer(String json, QuestionType type) {
        final JSONObject object = new JSONObject(json);
        // Only questionId is mandatory; optionId and text are read in advance for every type, even
        // those that ignore them.
        final int questionId = JsonUtils.getInt("questionId", object);
        final Integer optionId = JsonUtils.optInteger("optionId", object);
        final String text = JsonUtils.optString("text", object);
        // The type decides which of the pre-read fields are kept. For example, TEXT drops any
        // optionId, SELECT drops any text, and only CHECK and IMAGE_CHECK look at optionIds.
        switch (type) {
            case TEXT:
                return new TextAndSingleOptionAnswer(questionId, null, text);
            case RADIO:
                return new TextAndSingleOptionAnswer(questionId, optionId, text);
            case SELECT:
            case RATE:
            case IMAGE_RADIO:
                return new SingleOptionAnswer(questionId, optionId);
            case CHECK:
                return new TextAndMultiOptionAnswer(questionId, optionAnswers(questionId, object), text);
            case IMAGE_CHECK:
                return new MultiOptionAnswerImpl(questionId, optionAnswers(questionId, object));
            default:
                throw new IllegalArgumentException("Unknown question type: " + type);
        }
    }

    private static List<OptionAnswer> optionAnswers(int questionId, JSONObject object) {
        final List<OptionAnswer> answers = new ArrayList<>();
        // A missing optionIds array yields an empty list rather than an error. For [2, 3] on
        // question 1, the result is two single-option answers (1, 2) and (1, 3). A non-integer
        // element throws from getInt.
        final JSONArray ids = object.optJSONArray("optionIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                answers.add(new SingleOptionAnswer(questionId, ids.getInt(i)));
            }
        }
        return answers;
    }

    private static List<Question> questionsFromJson(JSONArray array) {
        final List<Question> questions = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            final JSONObject object = array.getJSONObject(i);
            // Types are stored in lower case, so "radio" maps to RADIO. Locale.ROOT keeps the case
            // mapping independent of the default locale. A name that is not a constant makes
            // valueOf throw IllegalArgumentException.
            final QuestionType type = QuestionType.valueOf(object.getString("type").toUpperCase(Locale.ROOT));
            final List<Option> options = new ArrayList<>();
            // The options array is optional, and its absence gives an empty list. An empty or
            // missing array never reaches optionFromJson, so types without options are accepted.
            final JSONArray optionsJson = object.optJSONArray("options");
            if (optionsJson != null) {
                for (int j = 0; j < optionsJson.length(); j++) {
                    options.add(optionFromJson(type, optionsJson.getJSONObject(j)));
                }
            }
            // The id and text of a question are required, while required and custom default to
            // false.
            questions.add(new Question(object.getInt("id"), type, object.getString("text"), options,
                    object.optBoolean("required", false), object.optBoolean("custom", false)));
        }
        return questions;
    }

    private static Option optionFromJson(QuestionType type, JSONObject object) {
        final int id = object.getInt("id");
        // The comparison is on the exact Class object, so the option shape must match the type's
        // declared option class exactly.
        if (type.getOptionType() == TextOption.class) {
            return new TextOption(id, object.getString("text"));
        }
        if (type.getOptionType() == RateOption.class) {
            return new RateOption(id, object.getInt("value"), JsonUtils.optString("text", object));
        }
        if (type.getOptionType() == ImageOption.class) {
            return new ImageOption(id, object.getInt("resourceId"));
        }
        // This is reached only when a question whose type declares none of the three option
        // classes still carries a non-empty options array.
        throw new IllegalArgumentException("Question type " + type + " has no options");
    }

    private static JSONArray questionsToArray(List<Question> questions) {
        final JSONArray array = new JSONArray();
        for (Question question : questions) {
            final JSONArray options = new JSONArray();
            // The options key is always written, as [] for a question without options, which the
            // reader accepts.
            question.getOptions().forEach(option -> options.put(optionToJson(option)));
            array.put(new JSONObject()
                    .put("id", question.getId())
                    .put("type", question.getType().name().toLowerCase(Locale.ROOT))
                    .put("text", question.getText())
                    .put("required", question.isRequired())
                    .put("custom", question.isCustom())
                    .put("options", options));
        }
        return array;
    }

    private static JSONObject optionToJson(Option option) {
        final JSONObject object = new JSONObject().put("id", option.getId());
        // An option of any other class is written with its id alone. For a rate option, putOpt
        // omits the text when it is null, matching the optional read in optionFromJson.
        if (option instanceof TextOption) {
            object.put("text", ((TextOption) option).getText());
        } else if (option instanceof RateOption) {
            object.put("value", ((RateOption) option).getValue()).putOpt("text", ((RateOption) option).getText());
        } else if (option instanceof ImageOption) {
            object.put("resourceId", ((ImageOption) option).getResourceId());
        }
        return object;
    }
}
