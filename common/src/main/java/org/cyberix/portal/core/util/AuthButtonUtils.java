/*
 * Holds the rules for the login page buttons: sorting them for display, deciding from feature
 * flags whether a button type is shown, and checking positions, labels and the always-first or
 * always-last pins. It also maps button types to their caption message names and lists the button
 * types missing from a given set. Every method is static and stateless, and the only shared state
 * is the caption map filled in the static block.
 */
package org.cyberix.portal.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.cyberix.portal.core.AuthButtonDefault;
import org.cyberix.portal.core.AuthButtonType;
import org.cyberix.portal.core.AuthButtonView;
import org.cyberix.portal.core.MessageName;

/**
 * Утилитная часть для работы с логикой кнопок страницы авторизации
 */
public final class AuthButtonUtils {

    /**
     * Максимальная длина пользовательского текста
     */
    public static final int MAX_LABEL_LENGTH = 25;

    /**
     * Максимальное значение для позиции
     */
    public static final int MAX_POSITION = 999;

    /**
     * Минимальное значение для позиции
     */
    public static final int MIN_POSITION = 1;

    /**
     * Дефолтное значение для позиции
     */
    public static final int DEFAULT_POSITION = 99;

    /**
     * Filled with ten entries in the static block, with EMAIL left out, so a lookup for EMAIL
     * returns null; the map is a public mutable HashMap.
     */
    public static final Map<AuthButtonType, MessageName> BUTTON_TO_MESSAGE_NAME = new HashMap<>();

    static {
        BUTTON_TO_MESSAGE_NAME.put(AuthButtonType.PHONE, MessageName.INDEX_REGISTRATION_BUTTON);
        BUTTON_TO_MESSAGE_NAME.put(AuthButtonType.LOGIN, MessageName.INDEX_AUTHENTICATE_BUTTON);
        BUTTON_TO_MESSAGE_NAME.put(AuthButtonType.PMS_LOGIN, MessageName.INDEX_PMS_AUTHENTICATE_BUTTON);
        BUTTON_TO_MESSAGE_NAME.put(AuthButtonType.ESIA, MessageName.INDEX_ESIA_BUTTON);
        BUTTON_TO_MESSAGE_NAME.put(AuthButtonType.ALFA_ID, MessageName.INDEX_ALFA_ID_BUTTON);
        BUTTON_TO_MESSAGE_NAME.put(AuthButtonType.SBER_ID, MessageName.INDEX_SBER_ID_BUTTON);
        BUTTON_TO_MESSAGE_NAME.put(AuthButtonType.FAN_ID, MessageName.INDEX_FAN_ID_BUTTON);
        BUTTON_TO_MESSAGE_NAME.put(AuthButtonType.MOBILE_ID, MessageName.INDEX_MOBILE_ID_BUTTON);
        BUTTON_TO_MESSAGE_NAME.put(AuthButtonType.SMS_AUTH, MessageName.INDEX_SMS_AUTH_BUTTON);
        BUTTON_TO_MESSAGE_NAME.put(AuthButtonType.CALL_AUTH, MessageName.INDEX_CALL_AUTH_BUTTON);
    }

    private AuthButtonUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Сортирует кнопки по правилам:
     * 1. alwaysFirst на первом месте
     * 2. alwaysLast на последнем месте
     * 3. остальные по позиции, при совпадении - по ординалу
     */
    public static List<AuthButtonView> sortButtons(List<AuthButtonView> buttons) {
        // Builds a new list and leaves the input as it is; the sort is stable, and a button
        // flagged both first and last gets rank 0.
        return buttons.stream()
                .sorted(
                        Comparator
                                .<AuthButtonView>comparingInt(b -> {

                                    if (b.isAlwaysFirst()) {
                                        return 0;
                                    }

                                    if (b.isAlwaysLast()) {
                                        return 2;
                                    }

                                    // Example: a pinned-last button at position 1 still goes after
                                    // a pinned button at position 50, and two unpinned buttons at
                                    // position 5 are then ordered by the ordinal of their button
                                    // type.
                                    return 1;
                                })
                                .thenComparingInt(AuthButtonView::getPosition)
                                .thenComparing(b -> b.getButtonType().ordinal())
                )
                .collect(Collectors.toList());
    }

    /**
     * Валидирует позицию
     */
    public static int validatePosition(int position) {

        // The bounds are inclusive, so 1 and 999 pass while 0 and 1000 throw; the position is
        // returned unchanged so the call can be used inline.
        if (position < MIN_POSITION || position > MAX_POSITION) {
            throw new IllegalArgumentException("Button position must be between " + MIN_POSITION + " and " + MAX_POSITION);
        }

        return position;
    }

    /**
     * Проверка включения конкретной кнопки
     */
    public static boolean isButtonEnabled(
            AuthButtonType buttonType,
            boolean registrationEnabled,
            boolean phoneButtonsSeparate,
            boolean smsAuthEnabled,
            boolean callAuthEnabled,
            boolean outboundEmail,
            boolean mobileId,
            boolean esiaLogin,
            boolean alfaIdLogin,
            boolean sberIdLogin,
            boolean fanIdAuth,
            boolean loginEnabled,
            boolean pmsLoginEnabled
    ) {
        // Only PHONE and EMAIL depend on two flags, and both need registration; PHONE is hidden
        // when phone buttons are separate, and any type without a case returns false.
        switch (buttonType) {
            case PHONE:
                return registrationEnabled && !phoneButtonsSeparate;
            case EMAIL:
                return registrationEnabled && outboundEmail;
            case SMS_AUTH:
                return smsAuthEnabled;
            case CALL_AUTH:
                return callAuthEnabled;
            case MOBILE_ID:
                return mobileId;
            case ESIA:
                return esiaLogin;
            case ALFA_ID:
                return alfaIdLogin;
            case SBER_ID:
                return sberIdLogin;
            case FAN_ID:
                return fanIdAuth;
            case LOGIN:
                return loginEnabled;
            case PMS_LOGIN:
                return pmsLoginEnabled;
            default:
                return false;
        }
    }

    /**
     * Проверка на равенство по сути, только дефолтные значения
     */
    public static boolean defaultsEqual(AuthButtonDefault a, AuthButtonDefault b) {
        // Compares only the position and the two pin flags, so buttons of different types with the
        // same values count as equal.
        return a.getPosition() == b.getPosition()
                && a.isAlwaysFirst() == b.isAlwaysFirst()
                && a.isAlwaysLast() == b.isAlwaysLast();
    }

    /**
     * Валидация уникальности alwaysFirst/alwaysLast
     */
    public static void validateUniquePins(Collection<AuthButtonDefault> buttons) {
        // Remembers the first pinned type seen, so the second button pinned the same way throws
        // with both types named; an empty collection passes.
        AuthButtonType alwaysFirstType = null;
        AuthButtonType alwaysLastType = null;

        for (AuthButtonDefault button : buttons) {
            if (button.isAlwaysFirst()) {
                if (alwaysFirstType != null) {
                    throw new IllegalArgumentException(
                            "Only one button can be always first: " + alwaysFirstType + ", " + button.getButtonType()
                    );
                }
                alwaysFirstType = button.getButtonType();
            }

            // This is checked separately from the first pin, so one button may be both always
            // first and always last.
            if (button.isAlwaysLast()) {
                if (alwaysLastType != null) {
                    throw new IllegalArgumentException(
                            "Only one button can be always last: " + alwaysLastType + ", " + button.getButtonType()
                    );
                }
                alwaysLastType = button.getButtonType();
            }
        }
    }

    /**
     * Проверяет текст кнопки и возвращает его без пробелов по краям
     */
    public static String validateLabel(String label, int maxLabelLength) {

        // A null label or one made only of whitespace is rejected before its length is measured.
        if (label == null || label.trim().isEmpty()) {
            throw new IllegalArgumentException("Button label cannot be empty");
        }

        String trimmed = label.trim();

        // The length is measured after trimming, so "  Войти  " counts as 5 characters and is
        // returned as "Войти".
        if (trimmed.length() > maxLabelLength) {
            throw new IllegalArgumentException("Button label too long");
        }

        // Rejects any ISO control character, such as a tab or newline, that remains inside the
        // trimmed text.
        for (int i = 0; i < trimmed.length(); i++) {
            if (Character.isISOControl(trimmed.charAt(i))) {
                throw new IllegalArgumentException("Button label contains invalid characters");
            }
        }

        return trimmed;
    }

    /**
     * Returns the types absent from the set in enum declaration order, so an empty set gives every
     * AuthButtonType.
     */
    public static List<AuthButtonType> findMissingButtonTypes(Set<AuthButtonType> existingTypes) {
        List<AuthButtonType> missing = new ArrayList<>();
        for (AuthButtonType buttonType : AuthButtonType.values()) {
            if (!existingTypes.contains(buttonType)) {
                missing.add(buttonType);
            }
        }
        return missing;
    }
}
