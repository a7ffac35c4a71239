package org.cyberix.portal.exception;

/**
 * Исключение возникает при превышении кол-ва активных сессий
 * для заданного ключа авторизации (владельца точка доступа), длительности сессии, кол-ва использованного трафика или при превышении кредитного лимита.
 * Данное исключение - это расширение служебного исключения {@link CyberixRuntimeException}.
 */
public class AccessLimitedException extends CyberixRuntimeException {
}
