package org.cyberix.portal.auth;

import com.github.benmanes.caffeine.cache.Cache;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.mercury.enums.TariffType;
import org.cyberix.portal.app.Router;
import org.cyberix.portal.app.pipeline.stages.PortalLoad;
import org.cyberix.portal.auth.useragent.DeviceInfoExtractor;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.property.values.PasswordType;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.SystemErrorException;
import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.HotspotUser;
import org.cyberix.portal.object.MercuryAttribute;
import org.cyberix.portal.object.MercuryUser;
import org.cyberix.portal.object.NameDomain;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.object.VerificationWay;
import org.cyberix.portal.service.MercuryService;
import org.cyberix.portal.tools.MercuryTools;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Keeps pre-registrations in a cache keyed by client MAC. A later registerUser for the same MAC
 * replaces the earlier entry.
 */
@Component
public class UserRegistrarImpl implements UserRegistrar {
    private static final Logger logger = LogManager.getFormatterLogger(UserRegistrarImpl.class);
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final PropertiesDao propertiesDao;
    private final MercuryService mercuryService;
    private final DeviceInfoExtractor deviceInfoExtractor;
    private final Cache<String, Registration> preAuthCache;



    public UserRegistrarImpl(MercuryService mercuryService, PortalDatabase database,
                             DeviceInfoExtractor deviceInfoExtractor, CacheManager cacheManager) {
        this.mercuryService = mercuryService;
        propertiesDao = database.getProperties();
        this.deviceInfoExtractor = deviceInfoExtractor;
        // Only onCompleteRegistration removes entries explicitly. Any other expiry comes from the
        // cache configuration.
        preAuthCache = cacheManager.getCache("preAuthCache");
    }

    /**
     * A new user is only cached here, while an existing user is edited in Mercury right away.
     * Cyberix-User-Expires is added after editUser, so it exists only in the returned and cached
     * registration, not in the stored user.
     */
    @Override
    @NotNull
    public Registration registerUser(String login, String password, List<MercuryAttribute> additionalAttrs,
                                     VerificationWay verifWay, HttpServletRequest request) throws CyberixException {
        HttpSession session = request.getSession();
        RouterSession routerSession = RouterSession.forHttpSession(session);
        Router router = routerSession.getRouter();

        String apDomain = routerSession.getApDomain();
        String domain = routerSession.getUserDomain();
        String ssid = routerSession.getSsidName();
        String clientMac = routerSession.getUserMac();

        Portal portal = PortalLoad.getPortal(request);

        // The router IP may be absent. NAS-IP-Address is then left out.
        Optional<String> nasIp = Optional.ofNullable(routerSession.getRouterIp());

        logger.debug("Registering user in the database: %s@%s; verificationWay: %s", login, domain, verifWay.name());

        PropertyGroup configGroup = propertiesDao.getGroup(org.cyberix.portal.core.property.Module.VP_CONFIG,
                portal.getId());
        Duration macValidityPeriod = propertiesDao.getSingleValueOrDefault(configGroup, ConfigProperties.MAC_PERIOD);
        PasswordType passwordType = propertiesDao.getSingleValueOrDefault(configGroup, ConfigProperties.PASSWORD_TYPE);

        // Создаем стандартный набор атрибутов для зарегистрированного пользователя
        List<MercuryAttribute> attributes = new ArrayList<>(additionalAttrs);
        // Заменяем имя пользователя
        attributes.add(new MercuryAttribute("User-Name", ":=", login));
        // Заменяем пользовательский пароль на хэш
        try {
            // Only the hash is stored, under the attribute name chosen by the portal's password
            // type. Hashing errors become CyberixException.
            attributes.add(new MercuryAttribute(passwordType.getRadiusAttribute(), ":=",
                    passwordType.getHashPassword(password)));
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            throw new CyberixException("Error while get hash for new user's password", e);
        }
        // Сохраняет способ авторизации
        attributes.add(new MercuryAttribute("Cyberix-User-Auth-Type", ":=", verifWay.getIndexString()));

        if (apDomain != null) { // В некоторых случаях пользовательский домен отличается от домена с контроллером
            attributes.add(new MercuryAttribute("Cyberix-AP-Domain", ":=", apDomain));
        }

        // Устанавливаем для пользователя тип хотспота, если маршрутизатор является BRAS'ом, то устанавливаем
        // тип PCRF; в ином случае устанавливаем тип HOTSPOT.
        String category = (router == Router.BRAS ? TariffType.PCRF : TariffType.HOTSPOT).getDbType();
        attributes.add(new MercuryAttribute("Cyberix-User-Category", "=", category));
        // Получаем параметры устройства клиента
        String userAgent = request.getHeader("User-Agent");
        attributes.addAll(deviceInfoExtractor.getUserDeviceInfo(session, userAgent, clientMac));

        nasIp.ifPresent(ip -> attributes.add(new MercuryAttribute("NAS-IP-Address", ":=", ip)));

        // Стандартные атрибуты, чтобы помечать неактивного пользователя
        attributes.add(new MercuryAttribute("Cyberix-User-Deactivated", "==", "true"));
        attributes.add(new MercuryAttribute("Cyberix-Hotspot-Inactive", "=", "true"));
        attributes.add(new MercuryAttribute("Cyberix-Hotspot-Not-Payed", "=", "true"));

        // Every path through the try either assigns this or throws, so it is set when the
        // Registration is built.
        boolean newUser;

        try {
            MercuryUser mercuryUser = mercuryService.retrieveUser(login, domain);

            newUser = mercuryUser == null;
            if (newUser) { // Пользователь в БД не найден
                logger.debug("Creating temporary registration for new user: %s@%s", login, domain);
                // Время валидности, пока пользователь не завершит регистрацию
                String validityPeriodValue = Long.toString(macValidityPeriod.toMinutes());

                // Добавляем конечное время валидности для текущего пользователя
                attributes.add(new MercuryAttribute("Cyberix-Validity-Period", "=", validityPeriodValue));
            } else { // Пользователь в БД существует
                logger.debug("Updating existing user: %s@%s", login, domain);

                Duration validityPeriod = macValidityPeriod;

                // Проверяем, нужно ли увеличить базовое время предоставления гостевого доступа
                MercuryAttribute createDateAttribute = MercuryTools.findAttribute("Cyberix-User-Create-Date",
                        mercuryUser.getReplyAttrs());
                if (createDateAttribute != null && createDateAttribute.getValue() != null) {
                    try {
                        // The create date is read as local time in the system zone with the
                        // pattern yyyy-MM-dd HH:mm:ss. An unparsable value only logs a warning and
                        // keeps the base period.
                        Instant createDate = LocalDateTime.parse(createDateAttribute.getValue(), DATE_FORMATTER)
                                .atZone(ZoneId.systemDefault()).toInstant();

                        // The period is counted from account creation. Example: MAC period 60 min,
                        // account created 90 min ago gives 150 min, which still leaves 60 min from
                        // now.
                        validityPeriod = validityPeriod.plus(Duration.between(createDate, Instant.now()));
                    } catch (DateTimeParseException ex) {
                        logger.warn("Failed to process attribute %s", createDateAttribute);
                    }
                }
                // toMinutes truncates, so leftover seconds are dropped.
                String validityPeriodValue = Long.toString(validityPeriod.toMinutes());

                // Добавляем конечное время валидности для текущего пользователя
                attributes.add(new MercuryAttribute("Cyberix-Validity-Period", "=", validityPeriodValue));

                // Проверяем пользователя на деактивацию, изменяя при этом, если нужно, его атрибуты
                HotspotKey key = new HotspotKey(clientMac, portal.getName(), new NameDomain(ssid, domain));
                HotspotUser hotspotUser = new HotspotUser(key, mercuryUser);
                hotspotUser.checkDeactivated();
                hotspotUser.checkTemporaryDeactivated();

                // Обновляем существующего пользователя в БД
                mercuryService.editUser(login, domain, attributes);
            }

            // Uses the base MAC period only, in epoch seconds. Example: 60 min gives now + 3600.
            long expiresAt = Instant.now().plus(macValidityPeriod).getEpochSecond();
            // Время, до которого радиус-сервера не будут отклонять аутентифицированного пользователя
            attributes.add(new MercuryAttribute("Cyberix-User-Expires", "<", Long.toString(expiresAt)));
        } catch (CyberixException e) {
            // CyberixException passes through unchanged. Any other failure is logged and wrapped in
            // SystemErrorException.
            throw e;
        } catch (Exception e) {
            logger.error("System error", e);
            throw new SystemErrorException(e, "System error");
        }

        Registration registration = new Registration(attributes, newUser);
        // An existing entry for this MAC is overwritten.
        preAuthCache.put(clientMac, registration);

        return registration;
    }

    @Override
    @Nullable
    public Registration getRegistration(String clientMac) {
        // Returns null when nothing was registered for the MAC or the entry is gone.
        return preAuthCache.getIfPresent(clientMac);
    }

    @Override
    public void setUserAccountExists(String clientMac) {
        // Without an entry, or when the flag is already false, nothing changes.
        Registration presentRegistration = preAuthCache.getIfPresent(clientMac);
        if (presentRegistration != null && presentRegistration.isNewUser()) {
            // A new Registration with the same attributes replaces the cached one instead of
            // changing it in place.
            Registration updatedRegistration = new Registration(presentRegistration.getAttributes(), false);

            preAuthCache.put(clientMac, updatedRegistration);
        }
    }

    @Override
    public void onCompleteRegistration(String clientMac) {
        // Removing a MAC that is not cached does nothing.
        preAuthCache.invalidate(clientMac);
    }
}
