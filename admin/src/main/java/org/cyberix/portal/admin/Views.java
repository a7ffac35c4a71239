/*
 * Gathers fixed name strings as static constants so every caller uses one spelling, including the
 * Spring MVC "redirect:" prefix. The private constructor throws, so the class is only used through
 * its fields.
 */
package org.cyberix.portal.admin;

public final class Views {
    public static final String DASHBOARD = "dashboard";
    public static final String GALLERY_MANAGE = "galleryManage";
    public static final String SYSTEM_MANAGE = "systemManage";
    public static final String ALERT_MANAGE = "alertManage";
    public static final String NBI_MANAGE = "nbiManage";
    public static final String NGW_MANAGE = "ngwManage";
    public static final String BRAS_MANAGE = "brasManage";
    public static final String PCRF_MANAGE = "pcrfManage";
    public static final String WIFICAB_MANAGE = "wificabManage";
    public static final String ALFA_ID_MANAGE = "alfaIdManage";
    public static final String SBER_ID_MANAGE = "sberIdManage";
	public static final String ESIA_MANAGE = "esiaManage";
    public static final String SATS_MANAGE = "satsManage";
    public static final String VOLGA_MANAGE = "volgaManage";
    public static final String MERCURY_MANAGE = "mercuryManage";
    public static final String TED_MANAGE = "tedManage";
    public static final String PAYMENT_MANAGE = "paymentManage";
    public static final String PAYMENT_MANAGE_RTK = "paymentManageRtk";
    public static final String SPAR_MANAGE = "sparManage";
    public static final String SMART_MANAGE = "smartManage";
	/**
	 * The value spells "ID" in capitals, unlike ALFA_ID_MANAGE and SBER_ID_MANAGE, so it must be
	 * copied exactly.
	 */
	public static final String MOBILE_ID_MANAGE = "mobileIDManage";
    public static final String VP_SETTINGS_MANAGE = "vpSettingsManage";
    /**
     * The value "vpLanguageSettingsManage" contains "Settings", which the constant name lacks.
     */
    public static final String VP_LANGUAGE_MANAGE = "vpLanguageSettingsManage";
    public static final String VP_ADVERT_MANAGE = "vpAdvertManage";
    public static final String VP_PAYMENTS_MANAGE = "vpPaymentsManage";
    /**
     * The constant says SCHEDULER, but the value is "vpScheduleManage", matching the other
     * VP_*_MANAGE values.
     */
    public static final String VP_SCHEDULER = "vpScheduleManage";
    public static final String VP_TARIFFS_MANAGE = "vpTariffsManage";
    public static final String VP_POLLS_MANAGE = "vpPollsManage";
    public static final String VP_STYLE_MANAGE = "vpStyleManage";
    public static final String ERROR_40X = "40x";
    public static final String ERROR = "error";
    /**
     * Spring MVC reads this prefix in a view name as a redirect instruction, so on its own it
     * names no view and a target path has to follow it.
     */
    public static final String REDIRECT = "redirect:";
    public static final String MAIN = "main";
    public static final String LOGIN = "login";
    public static final String OPEN_CAB = "openCab";
    public static final String DEMO_LOGIN = "demoLogin";

    private Views() {
        throw new UnsupportedOperationException();
    }
}
