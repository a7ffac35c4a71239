package org.cyberix.portal.admin.exception;

import org.cyberix.portal.exception.CyberixException;

/**
 * Ошибка при редактировании или входе пользователя из-за неверного введенного пароля.
 */
public class WrongPasswordException extends CyberixException
{
    /**
     * Создает новый экземпляр класса.
     *
     * @param message сообщение
     */
    public WrongPasswordException(String message)
    {
        super(message, null);
    }
}
