/*
 * Assembles the request pipeline bean from two ordered lists of stage classes, pre-handle stages
 * and pre-render stages. It resolves each class to its bean in the Spring context and keeps list
 * order, so the order written here is the order the pipeline receives the stages.
 */
package org.cyberix.portal.app.pipeline;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.cyberix.portal.app.pipeline.stages.AccessLimitedCheck;
import org.cyberix.portal.app.pipeline.stages.AccessListCheck;
import org.cyberix.portal.app.pipeline.stages.CaptiveRequestsCheck;
import org.cyberix.portal.app.pipeline.stages.CommonParamLoader;
import org.cyberix.portal.app.pipeline.stages.CustomPartsLoader;
import org.cyberix.portal.app.pipeline.stages.LanguageSelection;
import org.cyberix.portal.app.pipeline.stages.OutOfServiceCheck;
import org.cyberix.portal.app.pipeline.stages.PortalLoad;
import org.cyberix.portal.app.pipeline.stages.RouterSessionDetection;
import org.cyberix.portal.app.pipeline.stages.SessionStateCheck;
import org.cyberix.portal.app.pipeline.stages.SsidCheck;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class
PipelineConfiguration {

  @Bean
  public RequestPipeline pipeline(final ApplicationContext context) {
    return new RequestPipeline(getBeans(context, getPreHandlerClasses()),
        getBeans(context, getPreRenderClasses()));
  }

  /**
   * Стадии предобработки запроса в порядке их выполнения.
   *
   * @return вернет список классов стадий.
   */
  private List<Class<? extends PreHandleStage>> getPreHandlerClasses() {
    // Reordering these entries changes which stage sees the request first, so a stage that relies
    // on data prepared by an earlier one must stay after it.
    return Arrays.asList(
        CaptiveRequestsCheck.class,
        RouterSessionDetection.class,
        PortalLoad.class,
        LanguageSelection.class,
        SsidCheck.class,
        OutOfServiceCheck.class,
        AccessListCheck.class,
        AccessLimitedCheck.class,
        SessionStateCheck.class);
  }

  private List<Class<? extends PreRenderStage>> getPreRenderClasses() {
    // Custom parts are loaded before common parameters.
    return Arrays.asList(CustomPartsLoader.class, CommonParamLoader.class);
  }

  private static <T> List<T> getBeans(
      final ApplicationContext context, final List<Class<? extends T>> classes) {
    // getBean(Class) throws when the context holds no bean, or more than one bean, of a listed
    // type, so every stage class needs exactly one bean or creating the pipeline fails.
    return classes.stream().map(context::getBean).collect(Collectors.toList());
  }
}
