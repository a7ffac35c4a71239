package org.cyberix.portal.exception;

/**
 * Ошибка обработки ответа от ТЭД
 */
public class TedResponseException extends CyberixRuntimeException {

}
