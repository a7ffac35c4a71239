/*
 * Answers GET requests under /poll/ with a JSON description of where the browser should go,
 * instead of a real HTTP redirect. Each endpoint takes a Polly URL from the connection config and
 * expands {id} where the route has one. sendRedirect then externalizes that URL against the
 * request and attaches a signed token. The response body has the form {"url": ..., "params":
 * {"token": ...}}.
 */
package org.cyberix.portal.admin.controller;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.cyberix.portal.commons.PollyConnectionConfig;
import org.cyberix.portal.tools.UrlUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.util.UriTemplate;

@Controller
public class PollyProxyController {

  private PollyConnectionConfig pollyConfig;

  public PollyProxyController(PollyConnectionConfig pollyConfig) {
    this.pollyConfig = pollyConfig;
  }

  @GetMapping("/poll/demo")
  public ResponseEntity<String> redirectDemo(HttpServletRequest request) {
    return sendRedirect(pollyConfig.getDemoUrl(request), request);
  }

  @GetMapping("/poll/{id}/statistics")
  public ResponseEntity<String> redirectDownloadStatistics(
        @PathVariable Map<String, String> pathVariables, HttpServletRequest request) {
    return sendRedirect(exposeUriTemplate(pollyConfig.getDownloadStatisticsUrl(request),
        pathVariables), request);
  }

  @GetMapping("/poll/img/{id}")
  public ResponseEntity<String> redirectDownloadImage(
      @PathVariable Map<String, String> pathVariables, HttpServletRequest request) {
    return sendRedirect(exposeUriTemplate(pollyConfig.getDownloadImageUrl(request), pathVariables),
        request);
  }

  @GetMapping("/poll/img")
  public ResponseEntity<String> redirectUploadImage(HttpServletRequest request) {
    return sendRedirect(pollyConfig.getUploadImageUrl(request), request);
  }

  @NotNull
  private String exposeUriTemplate(String uriTemplate, Map<String, String> pathVariables) {
    // Fills template variables from the route, e.g. a template ending in /{id} with id=42 expands
    // to a URL ending in /42.
    return new UriTemplate(uriTemplate).expand(pathVariables).toString();
  }

  @NotNull
  private ResponseEntity<String> sendRedirect(@NotNull String redirectUrl,
      HttpServletRequest request) {
    String url = UrlUtils.externalize(redirectUrl, request);
    JWTCreator.Builder tokenBuilder = JWT.create()
        .withClaim("proxy", pollyConfig.getProxyUrl(null, request));
    String token = pollyConfig.signToken(tokenBuilder);

    JSONObject response = new JSONObject()
        .put("url", url)
        .put("params", new JSONObject()
            .put("token", token));

    // Always 200 with no Location header; the caller must read "url" and "params" from the body to
    // follow it.
    return ResponseEntity.ok(response.toString());
  }
}
