/*
 * Checks that a rating answer lies between the two bounds stored as the question's first options.
 */
package org.cyberix.portal.app.poll.validation;

import java.util.List;

import org.apache.commons.lang3.Range;
import org.cyberix.portal.core.poll.Question;
import org.cyberix.portal.core.poll.answer.OptionAnswer;
import org.cyberix.portal.core.poll.option.Option;
import org.cyberix.portal.core.poll.option.RateOption;

public class RateAnswerValidator implements AnswerValidator<OptionAnswer> {

	@Override
	public void validate(OptionAnswer answer, Question question) {
		List<Option> options = question.getOptions();
		Integer optionId = answer.getOptionId();

		// Expects at least two options of type RateOption; otherwise the index or cast error is
		// wrapped by ResultParser.parse.
		RateOption start = (RateOption) options.get(0);
		RateOption end = (RateOption) options.get(1);

		// Range.between orders its arguments, so bounds 5 and 1 give the same range as 1 and 5,
		// and both ends are inclusive.
		Range<Integer> range = Range.between(start.getValue(), end.getValue());

		// The option id holds the rated value: with bounds 1 and 5, the value 3 passes and 6
		// fails, and a null id also fails because contains returns false.
		if (!range.contains(optionId)) {
			throw new AnswerValidationException("Rate answer " + optionId + " is out of range " + range);
		}
	}

}
