/*
 * Builds and completes UserBean objects from NBI auth-user data. createUserBean calls NBI with the
 * user's own login and password, fetches that user's record and passes it to
 * parseNbiAuthAttrArray. That method derives access scopes from domain attributes, collects
 * authorities from reply attributes, and rejects service users and users without rights.
 * fillUserBean instead reads timezone and operator attributes from the record cached by
 * NbiUserCacheProxy, and does nothing when the configured SSO provider is keycloak.
 */
package org.cyberix.portal.admin.tools;

import com.sun.xml.ws.fault.ServerSOAPFaultException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.auth.sso.SsoProvider;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.components.SsoConfiguration;
import org.cyberix.portal.admin.exception.WrongPasswordException;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.storage.NbiUserCacheProxy;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.MessageException;
import org.cyberix.portal.exception.NbiException;
import org.cyberix.portal.objectpool.nbi.NbiClientFactory;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.radius.nbi.object.authservice.xsd.NbiAuthRolePrio;
import org.cyberix.radius.nbi.object.authservice.xsd.NbiAuthUser;
import org.cyberix.radius.nbi.object.response.xsd.NbiAttr;
import org.cyberix.radius.nbi.object.response.xsd.NbiAttrArray;
import org.cyberix.radius.nbi.object.response.xsd.NbiCodeResponse;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Component;

/**
 * Инструменты работы с пользователем.
 */
@Component
public class UserTools {

    private final NbiUserCacheProxy nbiUserCache;
    private final NbiClientFactory nbiClientFactory;
    private final SsoConfiguration ssoConfiguration;

    /**
     * Конструктор.
     *
     * @param nbiUserCache NBI cache.
     * @param nbiClientFactory NbiClientFactory.
     * @param ssoConfiguration Настройки SSO.
     */
    public UserTools(@Qualifier("nbiUserCacheProxy") NbiUserCacheProxy nbiUserCache,
                     NbiClientFactory nbiClientFactory,
                     SsoConfiguration ssoConfiguration) {
        this.nbiUserCache = nbiUserCache;
        this.nbiClientFactory = nbiClientFactory;
        this.ssoConfiguration = ssoConfiguration;

    }

    /**
     * Дополнение UserBean данными из radius.
     *
     * @param userBean Пользователь.
     *
     * @throws CyberixException Если пользователь не найден.
     */
    public void fillUserBean(UserBean userBean) throws CyberixException {
        String provider = ssoConfiguration.getProvider();

        // The comparison ignores case, and a null provider counts as non-keycloak because
        // equalsIgnoreCase(null) returns false.
        if (!SsoProvider.keycloak.name().equalsIgnoreCase(provider)) {
            String username = userBean.getUsername();
            // Throws CyberixException when the user is neither cached nor found through NBI.
            NbiAuthUser authUser = nbiUserCache.get(username);

            // Without a common block the bean is left as is; each field is set only when its
            // attribute exists, so existing values are otherwise kept.
            NbiAttrArray commonAttrs = authUser.getCommon();
            if (commonAttrs != null) {
                NbiAttr userTimezone = findAttribute("Cyberix-User-Timezone", commonAttrs.getAttr());
                if (userTimezone != null) {
                    userBean.setUserTimezone(userTimezone.getValue());
                }
                NbiAttr familyAttr = findAttribute("Operator-Family", commonAttrs.getAttr());
                if (familyAttr != null) {
                    userBean.setOperatorFamily(familyAttr.getValue());
                }
                NbiAttr nameAttr = findAttribute("Operator-Name", commonAttrs.getAttr());
                if (nameAttr != null) {
                    userBean.setOperatorName(nameAttr.getValue());
                }
            }
        }
    }

    /**
     * Получение атрибута из NBI.
     *
     * @param attribute Имя атрибута.
     * @param attrs     Атрибуты.
     *
     * @return Атрибут или {@code null}.
     */
    @Nullable
    private NbiAttr findAttribute(String attribute, Collection<NbiAttr> attrs) {
        // Names match exactly and case-sensitively; the first match wins and later duplicates are
        // ignored.
        return attrs.stream()
                .filter(attr -> attr.getName().equals(attribute))
                .findFirst()
                .orElse(null);
    }

    /**
     * Создание пользователя из данных, полученных из radius.
     *
     * @param login    Логин.
     * @param password Пароль.
     * @param clientIp Клиентский ip.
     *
     * @return Пользователь.
     */
    public UserBean createUserBean(final String login, String password,
            String clientIp) throws Exception {
        // A fresh client is built from the user's credentials rather than borrowed from the pool,
        // so a wrong password shows up as a SOAP fault from getAuthUser.
        RadiusNbiClient nbi = nbiClientFactory.createNbiClient(login, password);

        try {
            NbiAuthUser authUser = nbi.getPort().getAuthUser(login).getResponse();

            UserBean user = parseNbiAuthAttrArray(authUser, password, nbi);
            user.setIpAddress(clientIp);
            return user;
        } catch (ServerSOAPFaultException e) {
            // Only a fault classified as FailedAuthentication becomes a wrong-password error;
            // every other SOAP fault is reported as a possible version mismatch, and non-SOAP
            // exceptions propagate unchanged.
            NbiException.Type type = NbiException.Type.byMsg(e.getMessage());

            if (NbiException.Type.FailedAuthentication.equals(type)) {
                throw new WrongPasswordException(MessageService.getMessage("portal.auth."
                        + "incorrect_password"));
            } else {
                throw new MessageException(MessageService.getMessage("error.version.perhaps."
                        + "incompatible"));
            }
        }
    }

    /**
     * Разбор полученных атрибутов пользователя.
     *
     * @param authUser  Атрибуты.
     * @param password  Пароль.
     * @param nbi       NBI.
     *
     * @return Пользователь.
     *
     * @throws MessageException Сообщение об ошибках.
     */
    public UserBean parseNbiAuthAttrArray(final NbiAuthUser authUser, String password, RadiusNbiClient nbi)
            throws MessageException, WrongPasswordException {

        List<AccessScope> scopes = new ArrayList<>();
        Set<GrantedAuthority> allAuthorities = new HashSet<>();
        boolean isSystemUser = false;

        // Reply attributes.
        NbiAttrArray reply = authUser.getReply();

        // A user record without reply attributes is treated the same as a wrong password.
        if (reply == null) {
            throw new WrongPasswordException(MessageService.getMessage("portal.auth.incorrect_password"));
        }

        List<NbiAttr> replyAttrs = reply.getAttr();

        for (NbiAttr attr : replyAttrs) {
            switch (attr.getName()) {
                case "Cyberix-Domain": {
                    // Each Cyberix-Domain attribute costs a separate NBI call.
                    NbiCodeResponse response = nbi.getPort().retrieveDomainType(attr.getValue());
                    String domainType = response.getResponse();

                    // Domains of type "ap" add no scope. For example, reply domains of types "ap"
                    // and "isp" yield a single scope.
                    if (!domainType.equals("ap")) {
                        scopes.add(AccessScope.fromDomainString(attr.getValue()));
                    }
                    break;
                }

                // Поддержка старых атрибутов портальных привилегий.
                case "Cyberix-Portal-Constructor-Privilege":
                    // The legacy attribute grants both the read-write and the read-only
                    // constructor authorities, whatever its value.
                    allAuthorities.addAll(supportOldAttrs("Cyberix-Portal-Constructor-Read-Write"));
                    allAuthorities.addAll(supportOldAttrs("Cyberix-Portal-Constructor-Read-Only"));
                    break;

                case "Cyberix-Service-User": {
                    // Only the exact value "1" marks a service user; a later attribute of this
                    // name overwrites an earlier result rather than adding to it.
                    isSystemUser = "1".equals(attr.getValue());
                    break;
                }

                default:
                    // The set removes authorities granted twice by different attributes.
                    allAuthorities.addAll(Authorities.getAuthorities(attr));
                    break;
            }
        }

        // Checked after the loop and before the rights check, so a service user is refused with
        // this message even when it holds authorities.
        if (isSystemUser) {
            throw new MessageException(MessageService.getMessage("error.forbid_system"));
        }

        // An empty scope list is accepted; only a user with no authorities at all is rejected.
        if (allAuthorities.isEmpty()) {
            throw new MessageException(MessageService.getMessage("portal.auth.user_has_no_rights",
                    authUser.getUser()));
        }

        UserBean userBean = new UserBean(authUser.getUser(), password, scopes, allAuthorities);

        // Роль пользователя берётся из первой группы.
        List<NbiAuthRolePrio> rolePrio = authUser.getRolePrioArray().getRolePrio();
        // With no role-priority entries the bean's role stays unset.
        if (!rolePrio.isEmpty()) {
            userBean.setRole(rolePrio.get(0).getRole());
        }

        return userBean;
    }

    /**
     * Поддержка старых атрибутов привилегий.
     *
     * @param attrName Имя атрибута.
     *
     * @return Коллекция Authority.
     */
    private static List<GrantedAuthority> supportOldAttrs(final String attrName) {
        // A name-only attribute with no value lets the legacy names reuse the standard authority
        // mapping.
        NbiAttr attr = new NbiAttr();
        attr.setName(attrName);
        return Authorities.getAuthorities(attr);
    }
}
