/*
 * Shared checks used by the answer validators: single and multiple option ids are checked against
 * the question's defined options, and free text is checked for length. Each check throws
 * AnswerValidationException on failure and returns normally otherwise.
 */
package org.cyberix.portal.app.poll.validation;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.cyberix.portal.core.poll.Question;
import org.cyberix.portal.core.poll.answer.MultiOptionAnswer;
import org.cyberix.portal.core.poll.answer.OptionAnswer;
import org.cyberix.portal.core.poll.answer.TextAnswer;
import org.cyberix.portal.core.poll.option.Option;

final class ValidationUtils {
	public static final int MAX_TEXT_LENGTH = 255;

	static void checkOption(OptionAnswer answer, Question question) {
		Integer optionId = answer.getOptionId();
		// A missing option id counts as valid here, because ResultParser enforces required answers
		// separately.
		if (optionId == null) return;

		boolean selectedExists = question.getOptions().stream()
				.map(Option::getId)
				.anyMatch(option -> Objects.equals(option, optionId));

		if (!selectedExists) {
			throw new AnswerValidationException("No such option id " + optionId + " in question with id " +
					question.getId());
		}
	}

	static void checkOptions(MultiOptionAnswer answer, Question question) {
		List<Integer> definedOptions = Lists.transform(question.getOptions(), Option::getId);
		// Копия, чтобы removeAll не изменял список ответов через представление Lists.transform
		List<Integer> answeredOptions = new ArrayList<>(
				Lists.transform(answer.getOptionAnswers(), OptionAnswer::getOptionId));
		// removeAll drops every occurrence of each defined id but keeps unknown ones, including
		// repeats: answered [2, 7, 7] minus defined [1, 2, 3] leaves [7, 7], which is reported.
		answeredOptions.removeAll(definedOptions);
		if (!answeredOptions.isEmpty()) {
			throw new AnswerValidationException("No such options " + answeredOptions + " in question with id " +
					question.getId());
		}
	}

	static void checkText(TextAnswer answer) {
		String text = answer.getText();
		// length() counts UTF-16 units, so 255 is allowed and 256 fails; supplementary characters
		// count as two.
		if (text != null && text.length() > MAX_TEXT_LENGTH) {
			throw new AnswerValidationException(
					"Maximum text length of " + MAX_TEXT_LENGTH + " characters exceeded");
		}
	}

	/**
	 * Throwing here also stops instantiation through reflection.
	 */
	private ValidationUtils() {
		throw new UnsupportedOperationException();
	}

}
