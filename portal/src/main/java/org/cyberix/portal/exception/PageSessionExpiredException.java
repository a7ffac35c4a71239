package org.cyberix.portal.exception;

/**
 * Исключение возникает, например, при прохождении процесса аутентификации
 * гостевого пользователя при превышении таймаута для сессии.
 * Данное исключение - это расширение служебного
 * исключения {@link CyberixRuntimeException}
 *
 * @see PageOutOfServiceException
 */
public class PageSessionExpiredException extends CyberixRuntimeException {
}
