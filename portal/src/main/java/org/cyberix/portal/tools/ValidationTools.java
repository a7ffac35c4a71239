package org.cyberix.portal.tools;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyberix.portal.web.commons.MessageService;

/**
 * Набор методов-валидаторов для вводимых данных
 */
public final class ValidationTools implements Serializable {
    /**
     * The lookahead caps the whole string at 1..253 characters before the character check runs.
     * \p{L} accepts letters of any script. Unlike LAST_NAME_PATTERN, spaces are allowed.
     */
    private static final Pattern FULL_NAME_PATTERN = Pattern.compile("(?=^.{1,253}$)(^[\\p{L} .'-]+$)"); // Максимально допустимая длина > 250 символов
    private static final Pattern LAST_NAME_PATTERN = Pattern.compile("(?=^.{1,253}$)(^[\\p{L}.'-]+$)"); // Максимально допустимая длина > 250 символов
    /**
     * Without UNICODE_CHARACTER_CLASS, \w covers only ASCII letters, digits and underscore.
     * matches() requires the whole string, so the length limit is 1..64.
     */
    private static final Pattern RADIUS_USERNAME_PATTERN = Pattern.compile("[\\w@ \\.-]{1,64}");
    /**
     * Applied after the hyphens, spaces and plus signs are stripped, so only at least one digit
     * remains.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("\\d+");

    /**
     * Валидация имени клиента. От 1 до 253 символов: буквы, пробелы, точки, апострофы и дефисы являются разрешёнными
     * символами.
     *
     * @param name имя для валидации
     * @return true, если имя - валидное
     */
    public static boolean isValidClientName(String name) {
        return isValidPattern(name, FULL_NAME_PATTERN);
    }

    /**
     * Валидация фамилии клиента. От 1 до 253 символов: буквы, точки, апострофы и дефисы являются разрешёнными
     * символами.
     *
     * @param lastName фамилия для валидации
     * @return true, если фамилия - валидная
     */
    public static boolean isValidClientLastName(String lastName) {
        return isValidPattern(lastName, LAST_NAME_PATTERN);
    }

    /**
     * The emptiness check runs first, so an empty part gets "login.input.phone" rather than
     * "phone.invalid.message".
     */
    public static void checkPhone(String phonePrefix, String partPhone) throws IllegalArgumentException {
        // Example: prefix "+7" and part "912-34 56" become "7912345" followed by "6", that is
        // "79123456".
        final String phone = (phonePrefix + partPhone).replaceAll("[- +]", "");
        if (!isValidInputPhone(phonePrefix, partPhone)) {
            throw new IllegalArgumentException(MessageService.getMessage("login.input.phone"));
        }
        if (!isValidPhone(phone)) {
            throw new IllegalArgumentException(MessageService.getMessage("phone.invalid.message"));
        }
    }

    /**
     * Валидация имени пользователя RADIUS: от 1 до 64 символов из букв, цифр, '_', '@', пробела, точки и дефиса.
     */
    public static boolean isValidRadiusUsername(String username) {
        return isValidPattern(username, RADIUS_USERNAME_PATTERN);
    }

    /**
     * Null input is reported as invalid instead of failing in the matcher.
     */
    private static boolean isValidPattern(String input, Pattern pattern) {
        if (input == null) {
            return false;
        }
        Matcher matcher = pattern.matcher(input);
        return matcher.matches();
    }

    private static boolean isValidInputPhone(String phonePrefix, String partPhone) {
        return !phonePrefix.isEmpty() && !partPhone.isEmpty();
    }

    private static boolean isValidPhone(String phone) {
        return isValidPattern(phone, PHONE_PATTERN);
    }

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private ValidationTools() {
        throw new UnsupportedOperationException();
    }
}
