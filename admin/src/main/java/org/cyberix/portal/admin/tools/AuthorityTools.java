package org.cyberix.portal.admin.tools;

import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.auth.SectionAuthority;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.MessageException;

/**
 * Static helpers only; instances cannot be created.
 */
public final class AuthorityTools {
    private AuthorityTools() {
        throw new UnsupportedOperationException();
    }

    /**
     * Проверка на возможность чтения данных из раздела.
     *
     * @param authority Раздел.
     *
     * @throws CyberixException Если у аутентифицированного пользователя нет прав на чтение.
     */
    public static void checkReadAuthority(SectionAuthority authority) throws CyberixException {
        if (!hasReadAuthority(authority)) {
            throw new MessageException(MessageService.getMessage("common.settings.unable_to_read"));
        }
    }

    /**
     * Проверка на возможность записи данных в раздел.
     *
     * @param authority Раздел.
     *
     * @throws CyberixException Если у аутентифицированного пользователя нет прав на запись либо если
     *                        {@code portal} имеет {@link org.cyberix.portal.core.AccessScope}
     *                        {@link org.cyberix.portal.core.AccessScope#ROOT}.
     */
    public static void checkWriteAuthority(SectionAuthority authority, Portal portal)
            throws CyberixException {
        if (!hasWriteAuthority(authority, portal)) {
            throw new MessageException(MessageService.getMessage("common.settings.unable_to_save"));
        }
    }

    /**
     * Проверка на возможность чтения данных из раздела.
     *
     * @param authority Раздел.
     *
     * @return {@code true} или {@code false}.
     */
    public static boolean hasReadAuthority(SectionAuthority authority) {
        // Expects an authenticated user in the security context.
        UserBean userBean = UserBeanSecurityContext.getCurrentUser();

        // SUPERUSER grants read access to every section.
        if (userBean.hasAuthority(Authorities.SUPERUSER)) {
            return true;
        }

        return userBean.hasAuthority(authority.read());
    }

    /**
     * Проверка на возможность записи данных в раздел.
     *
     * @param authority Раздел.
     *
     * @return {@code true} или {@code false}.
     */
    public static boolean hasWriteAuthority(SectionAuthority authority, Portal portal) {
        UserBean userBean = UserBeanSecurityContext.getCurrentUser();

        // SUPERUSER bypasses both the section right and the ROOT-scope rule below. For superusers
        // the portal is never read here.
        if (userBean.hasAuthority(Authorities.SUPERUSER)) {
            return true;
        }

        // For anyone else, a portal with ROOT scope is never writable, whatever write authority
        // they hold.
        if (portal.getScope().equals(AccessScope.ROOT)) {
            return false;
        }
        return userBean.hasAuthority(authority.write());
    }

    /**
     * Проверка прав суперпользователя у текущего пользователя.
     *
     * @return {@code true} , если есть суперюзер.
     */
    public static boolean checkSuperUserAuthority() {
        return UserBeanSecurityContext.getCurrentUser().hasAuthority(Authorities.SUPERUSER);
    }
}
