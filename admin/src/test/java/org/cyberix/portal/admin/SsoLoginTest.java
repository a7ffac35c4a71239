package org.cyberix.portal.admin;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.cyberix.portal.admin.auth.sso.strategies.KeyCloakSsoAuthorization;
import org.cyberix.portal.admin.auth.sso.strategies.SsoVersion1;
import org.cyberix.portal.admin.auth.sso.strategies.SsoVersion2;
import org.cyberix.portal.admin.controller.SsoLoginController;
import org.cyberix.stubs.DataFiles;
import org.cyberix.stubs.http.StandInServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotatedBeanDefinitionReader;
import org.springframework.core.env.MapPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SSO login and logout (L3, L4) with the RTK 1.0 and 2.0 and Keycloak strategies against the SSO of
 * the stand-in HTTP program, and the local login beside it. The tests' program starts with SSO off:
 * each test sets the sso.* settings in its environment and registers the SSO beans as the program
 * does at its start with those settings (the strategy their conditions choose, SsoLoginController
 * and its request mappings); they are removed afterwards.
 */
class SsoLoginTest extends AdminProgramTest {

    private static final String SETTINGS = "sso-test-settings";
    private static final String CONTROLLER = "ssoLoginController";
    private static final Class<?>[] SSO_BEANS = {SsoVersion1.class, SsoVersion2.class, KeyCloakSsoAuthorization.class,
            SsoLoginController.class};
    private static final HttpClient SIGN_IN = HttpClient.newHttpClient();

    private static StandInServer standIn;

    @LocalServerPort
    private int port;

    @Autowired
    private ConfigurableApplicationContext context;

    @Autowired
    @Qualifier("requestMappingHandlerMapping")
    private RequestMappingHandlerMapping handlerMapping;

    @BeforeAll
    static void startSso() throws Exception {
        standIn = StandInServer.start(0, DataFiles.load("stubs.http.data", "stubs/http.json"));
    }

    @AfterAll
    static void stopSso() {
        standIn.stop();
    }

    @ParameterizedTest
    @CsvSource({"rtk, 1.0", "rtk, 2.0", "keycloak, 1.0"})
    void operatorSignsInAndOutThroughSso(String provider, String version) throws Exception {
        useNbiServiceAccount();
        useSso(provider, version, true);
        Browser browser = browser();

        HttpResponse<String> toProvider = browser.follow(browser.get("login.htm"));
        String authorize = toProvider.headers().firstValue("Location").orElseThrow();
        assertTrue(authorize.startsWith(ssoUrl("/sso/auth?client_id=epadmin&redirect_uri=" + encode(redirectUri()))), authorize);
        HttpResponse<String> main = followAll(browser, browser.follow(signIn(authorize, "sso-admin")));
        assertTrue(main.body().contains("&lt;admin:superuser&gt;"), main.body());
        assertTrue(browser.get("openCab.htm").body().contains("/wifi-cab/sso\""), "the cabinet is opened through SSO too");

        HttpResponse<String> toSsoLogout = browser.post("logout", main.body());
        assertTrue(toSsoLogout.headers().firstValue("Location").orElseThrow().endsWith("/epadmin/sso_logout"));
        assertEquals(ssoUrl("/sso/logout?redirect_uri=" + encode(redirectUri())),
                browser.follow(toSsoLogout).headers().firstValue("Location").orElseThrow());
        assertEquals(302, browser.get("main.htm").statusCode());
    }

    @Test
    void callbackWithAnotherStateIsRefusedAndTheStateServesOnce() throws Exception {
        useNbiServiceAccount();
        useSso("rtk", "2.0", true);
        Browser browser = browser();
        String callback = signIn(browser.get("sso").headers().firstValue("Location").orElseThrow(), "sso-admin")
                .headers().firstValue("Location").orElseThrow();

        HttpResponse<String> forged = browser.get("sso" + callback.substring(callback.indexOf('?')).replaceFirst("state=[^&]*", "state=forged"));
        assertTrue(forged.body().contains("Error 401"), forged.body());
        HttpResponse<String> late = browser.get("sso" + callback.substring(callback.indexOf('?')));
        assertTrue(late.body().contains("Error 401"), "the state was used up by the forged callback");
        assertEquals(302, browser.get("main.htm").statusCode());
    }

    @Test
    void localLoginIsOfferedBesideSsoOnlyWhenAllowed() throws Exception {
        useNbiServiceAccount();
        useSso("rtk", "2.0", true);
        // The form is posted from the local login page, which the browser names as its Referer.
        Browser browser = browser().from("local_auth");

        HttpResponse<String> refused = browser.post("auth", browser.get("local_auth").body(), "login", "admin", "password", "wrong");
        assertTrue(refused.headers().firstValue("Location").orElseThrow().endsWith("/epadmin/local_auth"));
        HttpResponse<String> main = followAll(browser,
                browser.post("auth", browser.get("local_auth").body(), "login", "admin", "password", "admin"));
        assertTrue(main.body().contains("&lt;admin:superuser&gt;"), main.body());
        assertTrue(browser.get("openCab.htm").body().contains("/wifi-cab/local_auth\""));
        HttpResponse<String> loggedOut = browser.post("logout", main.body());
        assertTrue(loggedOut.headers().firstValue("Location").orElseThrow().endsWith("/epadmin/local_auth?logout"));

        ssoOff();
        useSso("rtk", "2.0", false);
        assertTrue(browser().get("local_auth").body().contains("Error 403"));
    }

    /** The sso.* settings of a config file that turns SSO on, pointed at the stand-in. */
    private void useSso(String provider, String version, boolean localLoginAllowed) {
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource(SETTINGS, Map.of(
                "sso.enabled", "true", "sso.provider", provider, "sso.version", version,
                "sso.local_login_allowed", String.valueOf(localLoginAllowed),
                "sso.auth.port", String.valueOf(standIn.port()), "sso.rest.port", String.valueOf(standIn.port()),
                "sso.params.client_secret", "sso-secret", "sso.params.redirect_uri", redirectUri())));
        new AnnotatedBeanDefinitionReader((BeanDefinitionRegistry) context, context.getEnvironment()).register(SSO_BEANS);
        ReflectionTestUtils.invokeMethod(handlerMapping, "detectHandlerMethods", CONTROLLER);
    }

    @AfterEach
    void ssoOff() {
        handlerMapping.getHandlerMethods().forEach((mapping, method) -> {
            if (CONTROLLER.equals(method.getBean())) {
                handlerMapping.unregisterMapping(mapping);
            }
        });
        BeanDefinitionRegistry registry = (BeanDefinitionRegistry) context;
        for (String name : new String[]{"ssoVersion1", "ssoVersion2", "keyCloakSsoAuthorization", CONTROLLER}) {
            if (registry.containsBeanDefinition(name)) {
                registry.removeBeanDefinition(name);
            }
        }
        context.getEnvironment().getPropertySources().remove(SETTINGS);
    }

    /** The user signs in at the stand-in's authorization page, which sends the browser back. */
    private static HttpResponse<String> signIn(String authorize, String login) throws Exception {
        HttpResponse<String> back = SIGN_IN.send(HttpRequest.newBuilder(URI.create(authorize + "&login=" + login
                + "&password=sso-pass")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(302, back.statusCode(), back.body());
        return back;
    }

    private static HttpResponse<String> followAll(Browser browser, HttpResponse<String> response) throws Exception {
        while (response.statusCode() == 302) {
            response = browser.follow(response);
        }
        return response;
    }

    private String redirectUri() {
        return "http://localhost:" + port + "/epadmin/sso";
    }

    private static String ssoUrl(String path) {
        return "http://localhost:" + standIn.port() + path;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
