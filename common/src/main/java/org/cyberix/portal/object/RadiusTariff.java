/*
 * Holds a tariff identified by its code, with descriptive fields and name/value parameters that
 * are also grouped by ParamType. Equality, hashing and ordering use only the code, so two tariffs
 * with the same code match in sets and maps however their other fields differ. Parameters enter
 * through addParam, which keeps the flat list and the per-type map in step. Lookups by name scan
 * the flat list, and getPortalsParams reads the portal group. fromMercuryTariff builds an instance
 * from a MercuryTariff by copying its five attribute lists into the matching groups.
 */
package org.cyberix.portal.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.portal.core.TariffLink;
import org.cyberix.portal.radius.RadiusParam;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RadiusTariff implements Serializable, Comparable<RadiusTariff> {

    private int id;
    private String code;
    private String name;
    private String descr;
    private String domain;
    private Calendar createDate;
    private boolean deactivated;
    /**
     * Null until the first addParam, so getParams can return null.
     */
    private List<RadiusParam> params;
    /**
     * Indexes the same RadiusParam objects held in params by their type; a parameter added with a
     * null type appears only in params.
     */
    private Map<ParamType, List<RadiusParam>> paramMap;
    private boolean linked = false;
    private boolean paid = false;
    private boolean access = false;
    private String label;
    private TariffLink link;
    private String type;

    public enum ParamType {
        check, reply, groupcheck, groupreply, portal, bras
    }

    /**
     * fromMercuryTariff passes the source tariff's description as the label.
     */
    public RadiusTariff(@NotNull String code, @Nullable String label) {
        this.code = code;
        this.label = label;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setLink(TariffLink link) {
        this.link = link;
    }

    public TariffLink getLink() {
        return link;
    }

    public void setAccess(boolean access) {
        this.access = access;
    }

    public boolean getAccess() {
        return access;
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public boolean isLinked() {
        return linked;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public int compareTo(@NotNull RadiusTariff other) {
        // Orders by code alone, which matches equals; a null code throws NullPointerException.
        return code.compareTo(other.code);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof RadiusTariff) {
            RadiusTariff otherTariff = (RadiusTariff) obj;
            return code.equals(otherTariff.code);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Built from the mutable code, so calling setCode on a tariff already in a hash set or map
        // leaves it under the old hash.
        return code.hashCode();
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCreateDate(Calendar createDate) {
        this.createDate = createDate;
    }

    public void setDeactivated(boolean deactivated) {
        this.deactivated = deactivated;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addParam(ParamType type, String name, String value) {
        RadiusParam param = new RadiusParam(name, value);
        addParam(param, type);
    }

    @Nullable
    public RadiusParam getParam(String paramName) {
        if (paramName == null) {
            return null;
        }

        if (params == null) {
            return null;
        }

        for (RadiusParam param : params) {
            if (param.getName().equals(paramName)) {
                return param;
            }
        }

        return null;
    }

    @Nullable
    public String getParamValue(String paramName) {
        RadiusParam param = this.getParam(paramName);
        if (param == null) {
            return null;
        }

        return param.getValue();
    }

    private void addParam(RadiusParam param, ParamType type) {
        if (params == null) {
            params = new ArrayList<>();
        }

        if (paramMap == null) {
            paramMap = new HashMap<>();
        }

        params.add(param);

        if (type != null) {
            // The list for a type is created on first use.
            List<RadiusParam> list = paramMap.computeIfAbsent(type, k -> new ArrayList<>());
            list.add(param);
        }
    }

    /**
     * Builds a name-to-parameter map from the portal group; when a name repeats, the last one
     * added wins. It returns null instead of an empty map when there are no parameters or no
     * portal ones.
     */
    @Nullable
    public Map<String, RadiusParam> getPortalsParams() {
        if (paramMap == null) {
            return null;
        }

        Map<String, RadiusParam> result = new HashMap<>();
        List<RadiusParam> props = paramMap.get(ParamType.portal);
        if (props != null) {
            for (RadiusParam propItem : props) {
                result.put(propItem.getName(), propItem);
            }
        }

        if (result.isEmpty()) {
            return null;
        }

        return result;
    }

    public String getDomain() {
        return domain;
    }

    public int getId() {
        return id;
    }

    public List<RadiusParam> getParams() {
        return params;
    }

    public String getCode() {
        return code;
    }

    public Calendar getCreateDate() {
        return createDate;
    }

    public String getDescr() {
        return descr;
    }

    public String getName() {
        return name;
    }

    public boolean getDeactivated() {
        return deactivated;
    }

    public boolean isPaid() {
        return paid;
    }

    @Override
    public String toString() {
        return String.format("[code: %s, name: %s, domain: %s, descr: %s, createDate: %s, deactivate: %b]",
                this.getCode(), this.getName(), this.getDomain(), this.getDescr(), this.getCreateDate(),
                this.getDeactivated());
    }

    public static RadiusTariff fromMercuryTariff(MercuryTariff tariff) {
        // A null source gives null; the new tariff's label is the source's description.
        if (tariff != null) {
            RadiusTariff radiusTariff = new RadiusTariff(tariff.getCode(), tariff.getDescr());
            setMercuryAttrsToRadiusTariff(radiusTariff, tariff.getPortalAttrs(), ParamType.portal);
            setMercuryAttrsToRadiusTariff(radiusTariff, tariff.getCheckAttrs(), ParamType.check);
            setMercuryAttrsToRadiusTariff(radiusTariff, tariff.getReplyAttrs(), ParamType.reply);
            setMercuryAttrsToRadiusTariff(radiusTariff, tariff.getGroupReplyAttrs(), ParamType.groupreply);
            setMercuryAttrsToRadiusTariff(radiusTariff, tariff.getGroupCheckAttrs(), ParamType.groupcheck);

            return radiusTariff;
        }

        return null;
    }

    private static void setMercuryAttrsToRadiusTariff(RadiusTariff radiusTariff, List<MercuryAttribute> list,
                                                      ParamType paramType) {
        if (list != null) {
            // Attributes are added in list order, and a null list adds nothing.
            list.forEach(mercuryAttribute -> radiusTariff.addParam(
                    paramType,
                    mercuryAttribute.getName(),
                    mercuryAttribute.getValue()));
        }
    }
}
