package org.cyberix.portal.exception;

/**
 * Исключение возникает при подключении пользователем сети после
 * завершения последней сессии по лимитному тарифу при достижении любого из доступных лимитов для тарифа
 * Данное исключение - это расширение служебного исключения {@link LocalizedRuntimeException}.
 */
public class CreditLimitException extends LocalizedRuntimeException {

    /**
     * The key and its parameters go to the base class, which uses them to build the translated
     * message.
     */
    public CreditLimitException(String message, String i18nKey,
                                Object[] i18nParams) {
        super(message, i18nKey, i18nParams);
    }
}
