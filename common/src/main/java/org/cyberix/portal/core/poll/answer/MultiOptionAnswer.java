package org.cyberix.portal.core.poll.answer;

import java.util.List;

/**
 * Ответ выбором нескольких вариантов.
 */
public interface MultiOptionAnswer extends Answer {

    List<OptionAnswer> getOptionAnswers();
}
