package org.cyberix.portal.exception;

/**
 * Исключение возникает, например, при прохождении процесса аутентификации
 * гостевого пользователя и смене порядка активных аутентификаций, либо
 * при переподключении пользователя к сети с ip адресом отличным от того,
 * что был при начале аутентификации.
 * Данное исключение - это расширение служебного
 * исключения {@link CyberixRuntimeException}
 *
 * @see PageSessionExpiredException
 */
public class PageOutOfServiceException extends CyberixRuntimeException {
}
