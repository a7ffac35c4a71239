package org.cyberix.portal.core.poll;

import java.util.Collections;
import java.util.List;

import lombok.Value;
import org.cyberix.portal.core.poll.option.Option;

/**
 * Вопрос опроса. Options are those of the question type (none for TEXT); a custom question also
 * accepts an answer in the user's own words.
 */
@Value
public class Question {
    int id;
    QuestionType type;
    String text;
    List<Option> options;
    boolean required;
    boolean custom;

    public Question(int id, QuestionType type, String text, List<Option> options, boolean required, boolean custom) {
        for (Option option : options) {
            if (!type.hasOptions() || !type.getOptionType().isInstance(option)) {
                throw new IllegalArgumentException("Option " + option + " does not suit question type " + type);
            }
        }
        this.id = id;
        this.type = type;
        this.text = text;
        this.options = Collections.unmodifiableList(options);
        this.required = required;
        this.custom = custom;
    }
}
