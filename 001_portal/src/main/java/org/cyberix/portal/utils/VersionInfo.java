package org.cyberix.portal.utils;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class VersionInfo {

  public static final String DOCKER_VERSION = "IMPLEMENTATION_VERSION";

  public static final String DEFAULT_VERSION = "1.30";

  /**
   * The manifest's Implementation-Version wins, then the IMPLEMENTATION_VERSION environment
   * variable, then DEFAULT_VERSION; resolved once per instance.
   */
  private final String version = Optional.ofNullable(VersionInfo.class.getPackage())
          .map(Package::getImplementationVersion) // находим версию из манифеста пакета
          .orElseGet(() -> Optional.ofNullable(System.getenv(DOCKER_VERSION)) // иначе пытаемся найти версию через env
              .orElse(DEFAULT_VERSION)); // устанавливаем defaultVersion если не нашли ничего

  public String getVersion() {
    return version;
  }
}
