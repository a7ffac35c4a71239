/*
 * Marks a class as a Spring service whose action name is used to register it as an async handler;
 * beanName doubles as the Service bean name.
 */
package org.cyberix.portal.admin.handler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.stereotype.Service;

@Service
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AsyncHandler {

    /** Имя действия, под которым регистрируется обработчик. */
    String action() default "";

    /** Имя бина (псевдоним для {@link Service#value()}). */
    @AliasFor(annotation = Service.class, attribute = "value")
    String beanName() default "";
}
