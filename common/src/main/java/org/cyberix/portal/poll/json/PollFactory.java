/*
 * Parses a poll from JSON and checks it against size and consistency rules, returning it unchanged
 * or throwing PollValidationException. fromJson delegates parsing to PollJsonUtils and then runs
 * validate. validate copies the current Configuration limits, then checks the question count, the
 * option rules of each question and that at least one question is required. Configuration holds
 * three limits with defaults, getConfiguration exposes the live instance, and asProperties reports
 * its values.
 */
package org.cyberix.portal.poll.json;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.ToString;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.core.poll.Poll;
import org.cyberix.portal.core.poll.Question;
import org.cyberix.portal.core.poll.QuestionType;
import org.cyberix.portal.core.poll.option.Option;
import org.cyberix.portal.core.poll.option.RateOption;
import org.cyberix.portal.core.poll.option.TextOption;
import org.cyberix.portal.database.json.PollJsonUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Component
public class PollFactory {

    /**
     * Starts at the defaults of 30 questions, 10 options and a rate span of 10; nothing in this
     * class replaces it.
     */
    private Configuration configuration = Configuration.getDefault();

    @NotNull
    public Poll fromJson(String json) throws PollValidationException {
        // Other Exceptions, such as parse errors or the NullPointerException from validate, are
        // wrapped into PollValidationException. Validation failures are rethrown as they are,
        // keeping their message.
        try {
            Poll poll = PollJsonUtils.pollFromJson(json);
            return validate(poll);
        } catch (PollValidationException e) {
            throw e;
        } catch (Exception e) {
            throw new PollValidationException(e.getMessage(), e);
        }
    }

    @NotNull
    private Poll validate(Poll poll) {
        // Validates against a copy so every check in one call sees the same limits.
        Configuration config = configuration.snapshot();

        List<Question> questions = poll.getQuestions();
        if (questions.isEmpty()) {
            throw new PollValidationException("Poll must contain at least 1 question");
        }

        if (questions.size() > config.maxQuestions) {
            throw new PollValidationException("Poll may contain no more than " + config.maxQuestions + " question(s)");
        }

        int countRequired = 0;
        for (Question question : questions) {
            QuestionType type = question.getType();
            int id = question.getId();
            // Counted before the skip below, so questions without options still count as required.
            countRequired += BooleanUtils.toInteger(question.isRequired());

            if (!type.hasOptions())
                continue;

            List<Option> options = question.getOptions();
            // A custom answer counts as one option: a custom question with 1 listed option gives
            // 1+1=2 and passes, while a plain one needs 2 listed options.
            if (BooleanUtils.toInteger(question.isCustom()) + options.size() < 2) {
                throw new PollValidationException("Question with id " + id + " must contain at least 2 options");
            }

            // The limit applies to listed options only; the custom slot is not counted.
            if (options.size() > config.maxOptions) {
                throw new PollValidationException(
                        "Question with id " + id + " may contain no more than " + config.maxOptions + " option(s)");
            }


            if (type.equals(QuestionType.RATE)) {
                if (options.size() != 2) {
                    throw new PollValidationException("For question with id " + id + " of type RATE only 2 options " +
                            "expected");
                }

                // Bounds are taken in list order as lower and upper; the casts rely on the parser
                // producing RateOption for RATE questions.
                RateOption left = ((RateOption) options.get(0));
                RateOption right = (RateOption) options.get(1);
                if (left.getValue() == right.getValue()) {
                    throw new PollValidationException("Rate bounds must have different values in RATE question with id " + id);
                }

                // Only right minus left is capped: with the default 10, bounds 1 and 11 pass but 1
                // and 12 fail.
                if (right.getValue() - left.getValue() > config.maxRateDiff) {
                    throw new PollValidationException("Maximum difference between boundary values is " + config.maxRateDiff + " for RATE " +
                            "question with id " + id);
                }

                // Aliases are compared case-insensitively, and only when both are present; a
                // missing alias on either side skips the check.
                if (ObjectUtils.allNotNull(left.getText(), right.getText()) && StringUtils.equalsIgnoreCase(left.getText(), right.getText())) {
                    throw new PollValidationException("Rate bounds' aliases must be different in RATE question with id " + id);
                }
            } else {
                // Types other than RATE must declare an option type; a null one throws
                // NullPointerException, which fromJson wraps.
                Class<? extends Option> optionType = Objects.requireNonNull(type.getOptionType());
                if (TextOption.class.isAssignableFrom(optionType)) {
                    Set<String> texts = new HashSet<>();
                    for (Option option : options) {
                        TextOption textOption = (TextOption)option;
                        String text = textOption.getText();
                        // Texts are compared exactly and case-sensitively. HashSet accepts one
                        // null, so two null texts also count as duplicates.
                        if (!texts.add(text)) {
                            throw new PollValidationException("Duplicate option \"" + text + "\" in question with id " + id);
                        }
                    }
                }
            }
        }

        // Checked after the loop, so a poll whose questions are all optional is rejected even when
        // every other rule passes.
        if (countRequired == 0) {
            throw new PollValidationException("Poll must have at least 1 required question");
        }

        return poll;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    @ToString
    @Builder(toBuilder = true, access = AccessLevel.PRIVATE)
    public static class Configuration {

        private static final int DEFAULT_QUESTIONS_MAX = 30;
        private static final int DEFAULT_OPTIONS_MAX = 10;
        private static final int DEFAULT_RATE_DIFF_MAX = 10;

        @Builder.Default
        private int maxQuestions = DEFAULT_QUESTIONS_MAX;

        @Builder.Default
        private int maxOptions = DEFAULT_OPTIONS_MAX;

        @Builder.Default
        private int maxRateDiff = DEFAULT_RATE_DIFF_MAX;

        private static Configuration getDefault() {
            return Configuration.builder().build();
        }

        private Configuration snapshot() {
            // toBuilder copies all three fields into a new, separate instance.
            return this.toBuilder().build();
        }

        public Properties asProperties() {
            // Values are stored as Integer objects via put, so Properties.getProperty returns null
            // for them; read them with get.
            Properties properties = new Properties();
            properties.put("maxQuestions", maxQuestions);
            properties.put("maxOptions", maxOptions);
            properties.put("maxRateDiff", maxRateDiff);
            return properties;
        }
    }
}
