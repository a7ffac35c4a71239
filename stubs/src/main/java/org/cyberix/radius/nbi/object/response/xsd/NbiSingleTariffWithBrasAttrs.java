/*
 * Holds one tariff's code, name, description, domain, creation date and deactivated flag, plus six
 * attribute groups, all set once by the constructor and only read back through getters.
 */
package org.cyberix.radius.nbi.object.response.xsd;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): a tariff with its attribute
 * groups.
 */
public class NbiSingleTariffWithBrasAttrs {

    private final String tariffCode;
    private final String tariffName;
    private final String tariffDescr;
    private final String tariffDomain;
    private final XMLGregorianCalendar createDate;
    private final boolean deactivated;
    private final NbiAttrArray portal;
    private final NbiAttrArray bras;
    private final NbiAttrArray check;
    private final NbiAttrArray reply;
    private final NbiAttrArray groupcheck;
    private final NbiAttrArray groupreply;

    public NbiSingleTariffWithBrasAttrs(String tariffCode, String tariffName, String tariffDescr, String tariffDomain,
                                        XMLGregorianCalendar createDate, boolean deactivated, NbiAttrArray portal,
                                        NbiAttrArray bras, NbiAttrArray check, NbiAttrArray reply,
                                        NbiAttrArray groupcheck, NbiAttrArray groupreply) {
        this.tariffCode = tariffCode;
        this.tariffName = tariffName;
        this.tariffDescr = tariffDescr;
        this.tariffDomain = tariffDomain;
        this.createDate = createDate;
        this.deactivated = deactivated;
        this.portal = portal;
        this.bras = bras;
        this.check = check;
        this.reply = reply;
        this.groupcheck = groupcheck;
        this.groupreply = groupreply;
    }

    public String getTariffCode() {
        return tariffCode;
    }

    public String getTariffName() {
        return tariffName;
    }

    public String getTariffDescr() {
        return tariffDescr;
    }

    public String getTariffDomain() {
        return tariffDomain;
    }

    public XMLGregorianCalendar getCreateDate() {
        return createDate;
    }

    public boolean isDeactivated() {
        return deactivated;
    }

    public NbiAttrArray getPortal() {
        return portal;
    }

    public NbiAttrArray getBras() {
        return bras;
    }

    public NbiAttrArray getCheck() {
        return check;
    }

    public NbiAttrArray getReply() {
        return reply;
    }

    public NbiAttrArray getGroupcheck() {
        return groupcheck;
    }

    public NbiAttrArray getGroupreply() {
        return groupreply;
    }
}
