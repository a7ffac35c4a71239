/*
 * Wraps controller and exception-handler methods that carry the WrapRequest annotation with the
 * request pipeline. It runs the pre-handle stages before the method and the pre-render stages on a
 * returned ModelAndView that is not a redirect or forward. It also converts unexpected failures to
 * an internal server error and logs how long each request took. The annotation instance is passed
 * to both pipeline phases, so stages can read per-method settings from it.
 */
package org.cyberix.portal.app.pipeline;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.CyberixRuntimeException;
import org.cyberix.portal.exception.InternalServerErrorException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.ModelAndView;

@Component
@Aspect
public class WrapRequestAspect {

  private final static Logger logger = LogManager.getFormatterLogger(WrapRequestAspect.class);
  private final RequestPipeline pipeline;

  /**
   * Конструктор.
   *
   */
  @Autowired
  public WrapRequestAspect(RequestPipeline pipeline) {
    this.pipeline = pipeline;
  }

  /**
   * Matches methods annotated directly; the advice needs this together with either request mapping
   * or exception handler.
   */
  @Pointcut("@annotation(org.cyberix.portal.app.pipeline.WrapRequest)")
  public void annotationWrapRequest() {
  }

  @Pointcut("@annotation(org.springframework.web.bind.annotation.ExceptionHandler)")
  public void annotationExceptionHandler() {
  }

  @Pointcut("@annotation(org.springframework.web.bind.annotation.RequestMapping)")
  public void annotationRequestMapping() {
  }

  /**
   * Обработка сервлетного запроса.
   *
   * @param point точка вызова метода
   * @return возвращает сформированный объект ModelAndView для метода обработки запроса
   */
  @Around("annotationWrapRequest() "
      + "&& (annotationRequestMapping() || annotationExceptionHandler())")
  public Object aroundAdvice(final ProceedingJoinPoint point) throws Throwable {
    final MethodSignature signature = (MethodSignature) (point.getSignature());
    // The annotation is read from the intercepted method itself, which the pointcut guarantees
    // carries it.
    final WrapRequest annotation = signature.getMethod().getAnnotation(WrapRequest.class);
    final ServletRequestAttributes requestAttributes =
        (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
    final HttpServletRequest request = requestAttributes.getRequest();
    final StopWatch sw = StopWatch.createStarted();
    try {
      // If a pre-handle stage throws, the handler method never runs and the exception goes through
      // the catch blocks below.
      pipeline.doPreHandle(request, annotation);

      final Object retVal = point.proceed();

      // Results of other types, such as a plain view name string, skip pre-render.
      if (retVal instanceof ModelAndView) {
        final ModelAndView mav = (ModelAndView) retVal;
        final String viewName = mav.getViewName();
        // "redirect:/login" and "forward:/x" count as redirects and skip pre-render; "forward:x"
        // without a slash does not count and is rendered with pre-render data.
        final boolean isRedirect = viewName != null && (
            viewName.startsWith("redirect:") || viewName.startsWith("forward:/")
        );
        if (isRedirect) {
          logger.debug(() -> "Redirecting to '" + viewName + "' from '" + request
                  .getServletPath() +
                  "'");
        } else {
          pipeline.doPreRender(request, mav, annotation);
        }
      }

      return retVal;
    } catch (CyberixRuntimeException e) {
      logger.debug(() -> "Handled exception: " + e.getClass().getName());
      throw e;
    } catch (CyberixException | RuntimeException e) {
      logger.error("Failed to handle request", e);
      // Other Cyberix or runtime failures become an internal server error. Any other Throwable
      // propagates as is.
      throw new InternalServerErrorException("Failed to handle request", e);
    } finally {
      // The timing log runs in finally, so failed requests are timed as well.
      sw.stop();
      logger.debug("Handled %s request to '%s' in %s", request.getMethod(),
              request.getServletPath(), sw);
    }
  }
}
