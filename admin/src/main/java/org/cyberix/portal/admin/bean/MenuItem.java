/*
 * Lists the admin menu entries, each pairing a message key for its title with a JSP page under
 * /epadmin/ and the section authorities that grant access. Entries built with needPortal set to
 * true belong to a virtual portal, while the rest are system-wide. isPermittedFor admits a user
 * who holds the read authority of any listed section, and entries without authorities are open to
 * every user. getTitle resolves the key through MessageService on each call.
 */
package org.cyberix.portal.admin.bean;

import java.util.Arrays;
import java.util.List;

import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.auth.SectionAuthority;
import org.cyberix.portal.admin.service.MessageService;

public enum MenuItem {

    dashboard("main.dashboard", "dashboard.htm"),
    
    gallery("main.gallery", "galleryManage.htm", Authorities.GALLERY),

    system("main.settings", "systemManage.htm", Authorities.SYSTEM_SETTINGS),
    alert("main.notifications", "alertManage.htm", Authorities.SYSTEM_SETTINGS),
    nbi("main.connection.nbi", "nbiManage.htm", Authorities.SYSTEM_SETTINGS),
    ngw("main.connection.ngw", "ngwManage.htm", Authorities.SYSTEM_SETTINGS),
    bras("main.bras.connection", "brasManage.htm", Authorities.SYSTEM_SETTINGS),
    pcrf("main.connection.pcrf", "pcrfManage.htm", Authorities.SYSTEM_SETTINGS),
    wifiCab("main.connection.customer_cab", "wifiCabManage.htm", Authorities.SYSTEM_SETTINGS),
    esia("main.login.esia", "esiaManage.htm", Authorities.SYSTEM_SETTINGS),
    alfaid("main.login.alfaid", "alfaIdManage.htm", Authorities.SYSTEM_SETTINGS),
    sberid("main.login.sberid", "sberIdManage.htm", Authorities.SYSTEM_SETTINGS),
    sats("main.login.sats", "satsManage.htm", Authorities.SYSTEM_SETTINGS),
    volga("main.connection.volga", "volgaManage.htm", Authorities.SYSTEM_SETTINGS),
    mercury("main.connection.mercury", "mercuryManage.htm", Authorities.SYSTEM_SETTINGS),
    ted("main.connection.ted", "tedManage.htm", Authorities.SYSTEM_SETTINGS),
    paymentSberbank("main.connection.payment.sberbank", "paymentManage.htm", Authorities.SYSTEM_SETTINGS),
    paymentRostelecom("main.connection.payment.rtk", "paymentManageRtk.htm", Authorities.SYSTEM_SETTINGS),
    spar("main.connection.spar", "sparManage.htm", Authorities.SYSTEM_SETTINGS),
    smart("main.connection.smart", "smartManage.htm", Authorities.SYSTEM_SETTINGS),
    mobileId("main.connection.mobile_id", "mobileIDManage.htm", Authorities.SYSTEM_SETTINGS),

    // Set needPortal = true for "portal"-specific menu items
    portalSettings("main.virtual_portal.settings", "vpSettingsManage.htm", true, Authorities.PORTAL_SETTINGS, Authorities.PORTAL_ANTISPAM),
    languageSettings("main.language.settings", "vpLanguageSettingsManage.htm", true, Authorities.PORTAL_LANG),
    portalScheduler("main.scheduler", "vpScheduleManage.htm", true, Authorities.PORTAL_SCHEDULER),
    portalAdvertising("main.advertising", "vpAdvertManage.htm", true, Authorities.PORTAL_ADVERT),
    portalTariffs("main.tariffs", "vpTariffsManage.htm", true, Authorities.PORTAL_TARIFFS),
    portalPolls("main.polls", "vpPollsManage.htm", true, Authorities.PORTAL_POLLS),
    portalStyle("main.appearance", "vpStyleManage.htm", true, Authorities.PORTAL_APPEARANCE),
    portalPayments("main.payment_services", "vpPaymentsManage.htm", true, Authorities.PORTAL_PAYMENTS);

    /**
     * Since dashboard lists no authorities, isPermittedFor is true for it with any user.
     */
    public static final MenuItem DEFAULT = dashboard;

    private final String title;
    private final String jspPage;
    private final boolean needPortal;
    private final List<SectionAuthority> authorities;

    /**
     * Used by the system-wide entries; needPortal is false for them.
     */
    MenuItem(String title, String jspPage, SectionAuthority... authorities) {
        this(title, jspPage, false, authorities);
    }

    MenuItem(String title, String jspPage, boolean needPortal, SectionAuthority... authorities) {
        this.title = title;
        // The prefix is added here, so entries give only the file name, e.g. "dashboard.htm"
        // becomes "/epadmin/dashboard.htm".
        this.jspPage = "/epadmin/" + jspPage;
        this.needPortal = needPortal;
        // Empty varargs give an empty list, which isPermittedFor treats as open access.
        this.authorities = Arrays.asList(authorities);
    }

    public String getJspPage() {
        return jspPage;
    }

    public String getTitle() {
        // The key is looked up on every call rather than stored, so the text comes from
        // MessageService at the time of the call.
        return MessageService.getMessage(title);
    }

    public boolean isNeedPortal() {
        return needPortal;
    }
    
    public boolean isPermittedFor(UserBean userBean) {
        // For example, portalSettings lists PORTAL_SETTINGS and PORTAL_ANTISPAM, so a user holding
        // the read authority of either one is permitted; only read authorities are checked, and
        // the first match ends the search.
        return authorities.isEmpty() 
                || authorities.stream().map(SectionAuthority::read).anyMatch(userBean::hasAuthority);
    }
}
