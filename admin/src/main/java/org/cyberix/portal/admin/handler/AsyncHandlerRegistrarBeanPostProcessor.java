/*
 * Registers handler beans in HandlerRegistry in two steps around bean initialization. Before
 * initialization it records bean name to action for beans that implement ConstructorHandler and
 * carry AsyncHandler; after initialization it registers the finished bean under that action. A
 * blank action stops context startup with IllegalArgumentException.
 */
package org.cyberix.portal.admin.handler;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.admin.handler.spec.ConstructorHandler;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Component;

@Component
class AsyncHandlerRegistrarBeanPostProcessor implements BeanPostProcessor {

    /**
     * Bean name to action, filled in the before-init hook and read in the after-init hook; keyed
     * by name because the after-init object may be a different wrapper instance.
     */
    private final Map<String, String> handlers;
    private final HandlerRegistry registry;

    AsyncHandlerRegistrarBeanPostProcessor(HandlerRegistry registry) {
        this.registry = registry;

        this.handlers = new HashMap<>();
    }

    @Override
    public Object postProcessBeforeInitialization(@NotNull Object bean, @NotNull String beanName)
            throws BeansException {
        if (bean instanceof ConstructorHandler) {
            // Looks only at the runtime class; AsyncHandler is not Inherited, so an annotation on
            // a superclass is not found.
            AsyncHandler annotation = bean.getClass().getAnnotation(AsyncHandler.class);
            if (annotation != null) {
                String action = annotation.action();

                if (StringUtils.isBlank(action)) {
                    throw new IllegalArgumentException("Handler action can not be blank");
                }

                handlers.put(beanName, action);
            }
        }

        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(@NotNull Object bean, @NotNull String beanName)
            throws BeansException {
        String action = handlers.get(beanName);

        if (action != null) {
            // The object returned after initialization must still implement ConstructorHandler, or
            // this cast throws ClassCastException.
            registry.registerHandler(action, (ConstructorHandler) bean);
        }

        return bean;
    }
}
