/*
 * Turns a submitted JSON array of poll answers into Answer objects and checks them against the
 * poll's questions. Each item is matched to a question by id, parsed according to that question's
 * type, and passed to the validator registered for the type. After the loop, every required
 * question must have a non-empty answer. Any failure, including malformed JSON, reaches the caller
 * as AnswerValidationException.
 */
package org.cyberix.portal.app.poll;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.poll.validation.AnswerValidationException;
import org.cyberix.portal.app.poll.validation.AnswerValidator;
import org.cyberix.portal.app.poll.validation.CheckAnswerValidator;
import org.cyberix.portal.app.poll.validation.ImageCheckAnswerValidator;
import org.cyberix.portal.app.poll.validation.ImageRadioAnswerValidator;
import org.cyberix.portal.app.poll.validation.RadioAnswerValidator;
import org.cyberix.portal.app.poll.validation.RateAnswerValidator;
import org.cyberix.portal.app.poll.validation.SelectAnswerValidator;
import org.cyberix.portal.app.poll.validation.TextAnswerValidator;
import org.cyberix.portal.core.poll.Poll;
import org.cyberix.portal.core.poll.Question;
import org.cyberix.portal.core.poll.QuestionType;
import org.cyberix.portal.core.poll.answer.Answer;
import org.cyberix.portal.core.util.JsonUtils;
import org.cyberix.portal.database.json.PollJsonUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * Парсер результатов прохождения опроса, валидирует ответы на соответствие вопросам.
 */
@Component
public class ResultParser {

	private static final Logger logger = LogManager.getFormatterLogger();

	/**
	 * Question types with no entry here skip per-type validation, but they are still parsed and
	 * checked for duplicates and required answers.
	 */
	private static final Map<QuestionType, AnswerValidator> VALIDATORS = new HashMap<>();

	static {
		VALIDATORS.put(QuestionType.RADIO, new RadioAnswerValidator());
		VALIDATORS.put(QuestionType.SELECT, new SelectAnswerValidator());
		VALIDATORS.put(QuestionType.CHECK, new CheckAnswerValidator());
		VALIDATORS.put(QuestionType.RATE, new RateAnswerValidator());
		VALIDATORS.put(QuestionType.TEXT, new TextAnswerValidator());
		VALIDATORS.put(QuestionType.IMAGE_RADIO, new ImageRadioAnswerValidator());
		VALIDATORS.put(QuestionType.IMAGE_CHECK, new ImageCheckAnswerValidator());
	}

	/**
	 * Распарсить из JSON массив результатов прохождения опроса. Валидация происходит через вопросы опроса в соответствии
	 * с их типом
	 *
	 * @param json - JSON массив ответов
	 * @param poll - опрос
	 * @return List ответов
	 * @throws AnswerValidationException ошибка валидации вопроса
	 */
	@NotNull
	public List<Answer> parse(String json, Poll poll) {
		StopWatch stopWatch = StopWatch.createStarted();
		try {
			return parseAndValidate(json, poll);
		} catch (Exception e) {
			// Ловим все ошибки при парсинге и валидации ответов.
			logger.error("Result validation error", e);
			// Every exception is rethrown as AnswerValidationException carrying only its message,
			// including JSON syntax errors, lookup failures and validator errors, and the original
			// stack trace appears only in the log.
			throw new AnswerValidationException(e.getMessage());
		} finally {
			logger.debug("Result parsed in " + stopWatch.getTime(TimeUnit.MILLISECONDS) + " ms");
		}
	}

	@NotNull
	private List<Answer> parseAndValidate(String json, Poll poll) {
		// toMap throws IllegalStateException if two questions share an id, and parse converts that
		// into a validation error.
		Map<Integer, Question> questionsById = poll.getQuestions().stream()
				.collect(Collectors.toMap(Question::getId, Function.identity()));

		Map<Integer, Answer> answersByQuestionId = new HashMap<>();

		JSONArray answersJson = new JSONArray(json);
		for (Object answerObject : answersJson) {
			if (!(answerObject instanceof JSONObject)) {
				throw new AnswerValidationException("JSON item in result array must be a JSON object");
			}

			JSONObject answerJson = (JSONObject) answerObject;
			int questionId = JsonUtils.getInt("questionId", answerJson);

			Question question = questionsById.get(questionId);
			if (question == null) {
				throw new AnswerValidationException("No such question with id " + questionId);
			}

			QuestionType type = question.getType();
			// The item is serialized back to a string so PollJsonUtils can build the Answer
			// subtype that matches the question's type.
			Answer answer = PollJsonUtils.parseAnswer(answerJson.toString(), type);
			// An empty answer to an optional question is dropped, so it is neither validated nor
			// counted in the duplicate check below.
			if (!answer.hasValue()) {
				if (question.isRequired()) {
					throw new AnswerValidationException(
							"Required question with id " + question.getId() + " does not have any answer");
				}
				continue;
			}

			Optional.ofNullable(VALIDATORS.get(type)).ifPresent(validator -> validator.validate(answer, question));

			// The duplicate check runs only after validation, so a second answer for the same
			// question is rejected even if it is valid.
			if (answersByQuestionId.put(questionId, answer) != null) {
				throw new AnswerValidationException("Duplicate answer with id " + questionId);
			}
		}

		// Example: questions 1 and 2 are required and question 3 is not, and answers arrive for 1
		// and 3. The list [1, 2] minus {1, 3} leaves [2], which is reported as missing.
		List<Integer> requiredQuestionIds = questionsById.entrySet().stream()
				.filter(entry -> entry.getValue().isRequired())
				.map(Map.Entry::getKey)
				.collect(Collectors.toList());

		requiredQuestionIds.removeAll(answersByQuestionId.keySet());

		if (!requiredQuestionIds.isEmpty()) {
			throw new AnswerValidationException("Answer(s) not found for required question(s): " + requiredQuestionIds);
		}

		// The result follows HashMap iteration order over question ids, not the order of the input
		// array.
		return Collections.unmodifiableList(new ArrayList<>(answersByQuestionId.values()));
	}

}
