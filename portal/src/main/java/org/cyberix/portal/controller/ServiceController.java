/*
 * Serves maintenance endpoints under /service that reconfigure modules and clear caches. A static
 * table maps each reconfigurable module to the bean classes whose reconfigure() is called. The
 * reconfigure endpoint first clears the database cache with the same request, so beans read fresh
 * properties. Database cache clearing does anything only when the database is the Caffeine-backed
 * implementation. A separate endpoint drops SSID cache entries by ssid and domain, and any
 * exception from these endpoints becomes an empty 500 response.
 */
package org.cyberix.portal.controller;

import static org.cyberix.portal.core.property.Module.ALFA_ID;
import static org.cyberix.portal.core.property.Module.ESIA;
import static org.cyberix.portal.core.property.Module.MERCURY;
import static org.cyberix.portal.core.property.Module.MOBILE_ID;
import static org.cyberix.portal.core.property.Module.NBI;
import static org.cyberix.portal.core.property.Module.NGW;
import static org.cyberix.portal.core.property.Module.PCRF;
import static org.cyberix.portal.core.property.Module.POLLY;
import static org.cyberix.portal.core.property.Module.ROSTELECOM_PAYMENT;
import static org.cyberix.portal.core.property.Module.SATS;
import static org.cyberix.portal.core.property.Module.SBER_ID;
import static org.cyberix.portal.core.property.Module.SMART;
import static org.cyberix.portal.core.property.Module.SPAR;
import static org.cyberix.portal.core.property.Module.TED;
import static org.cyberix.portal.core.property.Module.VOLGA;

import com.github.benmanes.caffeine.cache.Cache;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.cyberix.portal.app.advert.VolgaPlatformInformer;
import org.cyberix.portal.app.util.EsiaRequestSigner;
import org.cyberix.portal.auth.alfaid.client.AlfaIdClientFactory;
import org.cyberix.portal.auth.sats.SatsAuthenticator;
import org.cyberix.portal.auth.sberid.client.SberIdClientFactory;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.commons.PollyConnectionConfig;
import org.cyberix.portal.commons.Reconfigurable;
import org.cyberix.portal.commons.rpc.PortalCache;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.CachedDao;
import org.cyberix.portal.database.impl.caffeine.CaffeineDatabaseImpl;
import org.cyberix.portal.object.NameDomain;
import org.cyberix.portal.objectpool.mercury.MercuryPool;
import org.cyberix.portal.objectpool.nbi.NbiPool;
import org.cyberix.portal.objectpool.papaya.PapayaFactory;
import org.cyberix.portal.objectpool.pcrf.PcrfPool;
import org.cyberix.portal.objectpool.polly.PollyPool;
import org.cyberix.portal.objectpool.smart.SmartFactory;
import org.cyberix.portal.objectpool.spar.SparFactory;
import org.cyberix.portal.objectpool.ted.TedPool;
import org.cyberix.portal.payments.rostelecom.client.RostelecomClientFactory;
import org.cyberix.portal.service.NotificationService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Сервис запросов для существующих web-приложений<br>
 * Используется для обновления конфигурации модулей и очистки кэшей.
 */
@Controller
@RequestMapping(
    path = "/service",
    produces = "application/json"
)
public class ServiceController {
    private static final Logger logger = LoggerFactory.getLogger(ServiceController.class);
    /**
     * Filled once in the static block and only read afterwards. A module with no entry cannot be
     * reconfigured and makes the endpoint fail.
     */
    private static final Map<Module, List<Class<? extends Reconfigurable>>> MODULES = new HashMap<>();

    static {
        MODULES.put(ESIA, Collections.singletonList(EsiaRequestSigner.class));
        MODULES.put(PCRF, Collections.singletonList(PcrfPool.class));
        MODULES.put(NBI, Collections.singletonList(NbiPool.class));
        MODULES.put(MERCURY, Collections.singletonList(MercuryPool.class));
        MODULES.put(NGW, Collections.singletonList(NotificationService.class));
        MODULES.put(SATS, Collections.singletonList(SatsAuthenticator.class));
        MODULES.put(VOLGA, Collections.singletonList(VolgaPlatformInformer.class));
        MODULES.put(SPAR, Collections.singletonList(SparFactory.class));
        MODULES.put(SMART, Collections.singletonList(SmartFactory.class));
        MODULES.put(TED, Collections.singletonList(TedPool.class));
        MODULES.put(MOBILE_ID, Collections.singletonList(PapayaFactory.class));
        MODULES.put(ROSTELECOM_PAYMENT, Collections.singletonList(RostelecomClientFactory.class));
        MODULES.put(ALFA_ID, Collections.singletonList(AlfaIdClientFactory.class));
        MODULES.put(SBER_ID, Collections.singletonList(SberIdClientFactory.class));
        // POLLY is the only module with two beans, and they are reconfigured in list order:
        // connection config first, then the pool.
        MODULES.put(POLLY, Arrays.asList(PollyConnectionConfig.class, PollyPool.class));
    }

    private final PortalDatabase database;
    private final ApplicationContext context;
    private final CacheManager cacheManager;

    /**
     * Конструктор
     *
     * @param database     Источник данных
     * @param context      Контекст спринга
     * @param cacheManager Менеджер кэшей
     */
    public ServiceController(
        final PortalDatabase database,
        final ApplicationContext context,
        final CacheManager cacheManager
    ) {
        this.context = context;
        this.database = database;
        this.cacheManager = cacheManager;
    }

    /**
     * Эндпоинт для переконфигурации модуля
     *
     * @param moduleName Имя модуля
     * @return Код сообщения
     */
    @RequestMapping(
        path = "/module/reconfigure/{module:.+}",
        method = RequestMethod.POST
    )
    public ResponseEntity<String> reconfigureModule(
        @PathVariable("module") final String moduleName,
        final HttpServletRequest request
    ) {
        logger.debug("Reconfiguring module " + moduleName);
        // An unknown name, or a module missing from MODULES, makes requireNonNull throw
        // NullPointerException. handleException turns that into a 500 response.
        final Module module = Module.BY_STORED_NAME.get(moduleName);
        Objects.requireNonNull(module, "Undefined module: " + moduleName);
        final List<Class<? extends Reconfigurable>> modules = MODULES.get(module);
        Objects.requireNonNull(modules, "Non-reconfigurable module: " + moduleName);
        // The same request is passed on, so a "cache" parameter on a reconfigure call narrows
        // clearing to that one cache. Without the parameter every database cache is cleared.
        clearDatabaseCache(request);
        // Each class is resolved as a bean from the Spring context, so every listed class must
        // have a bean there or getBean throws.
        modules.forEach(reconfigurable -> context.getBean(reconfigurable).reconfigure());
        return new ResponseEntity<>(HttpStatus.NO_CONTENT);
    }

    /**
     * Очистка кэша БД
     *
     * @return Код сообщения
     */
    @RequestMapping(
        path = "/database/cache/clear",
        method = RequestMethod.POST
    )
    public ResponseEntity<String> clearDatabaseCache(final HttpServletRequest request) {
        final String cacheName = request.getParameter("cache");

        // With any other database implementation nothing is cleared, yet the response is still
        // 204.
        if (database instanceof CaffeineDatabaseImpl) {
            if (cacheName != null) {
                final PortalCache portalCache = PortalCache.forName(cacheName);
                final Class<?> daoClass = portalCache.getDaoClass();

                // Ищем геттер DAO нужного типа и сбрасываем его кэш
                for (final Method daoGetter : database.getClass().getDeclaredMethods()) {
                    if (daoGetter.getReturnType() == daoClass) {
                        try {
                            ((CachedDao) daoGetter.invoke(database)).invalidateCache();
                            logger.debug("Clear cache " + cacheName);
                            break;
                        } catch (final ReflectiveOperationException ignored) {
                            break;
                        }
                    }
                }
            } else {
                logger.debug("Clear database cache");
                ((CaffeineDatabaseImpl) database).getCacheRegistry().invalidateAll();
            }
        } else {
            logger.debug("Database caching disabled");
        }

        return new ResponseEntity<>(HttpStatus.NO_CONTENT);
    }

    /**
     * Each element of keys must be a JSON object with string "ssid" and "domain" fields. Otherwise
     * a ClassCastException or JSONException reaches handleException and gives 500. All keys are
     * parsed before any invalidation, so one bad element leaves the cache untouched. The endpoint
     * answers 200, not 204.
     */
    @RequestMapping(
        path = "/invalidate/cache/ssid",
        method = RequestMethod.POST
    )
    @SuppressWarnings("unchecked")
    public ResponseEntity<Object> invalidateSsidCache(@RequestParam(value = "keys") JSONArray keyList) {
        Cache<NameDomain, Boolean> ssidCache = cacheManager.getCache("ssidCache");
        List<NameDomain> nameDomainList = new ArrayList<>();
        for (Object key : keyList) {
            JSONObject jsonObject = (JSONObject) key;
            String ssid = jsonObject.getString("ssid");
            String domain = jsonObject.getString("domain");
            nameDomainList.add(new NameDomain(ssid, domain));
        }
        ssidCache.invalidateAll(nameDomainList);
        return new ResponseEntity<>(HttpStatus.OK);
    }

    /**
     * Обработчик исключений
     *
     * @param e Исключение
     * @return Ответ
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<String> handleException(final Exception e) {
        // This handles exceptions thrown by this controller's endpoints. The client gets no body
        // or message, only the status, while the cause is logged.
        logger.error("Service exception handled", e);
        return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }
}
