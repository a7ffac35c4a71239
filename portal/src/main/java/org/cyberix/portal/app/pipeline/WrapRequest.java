package org.cyberix.portal.app.pipeline;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Пометка для метода, обрабатывающего запрос
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface WrapRequest {
    /**
     * Загружать ли кастомные части
     *
     * @return true загружать, false не загружать
     */
    boolean loadCustomParts() default false;

    /**
     * Выполнять ли для пользователя проверки выполнения условий
     *
     * @return true выполнять, false не выполнять
     */
    boolean performChecks() default true;

    /**
     * Проверка на возвращенность клиента на портал после неуспешной авторизации
     *
     * @return true выполнять, false не выполнять
     */
    boolean captiveChecks() default false;
}
