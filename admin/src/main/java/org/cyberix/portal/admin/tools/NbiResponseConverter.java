/*
 * Converts an NBI tariff response into portal RadiusTariff objects, copying code, name,
 * description and domain, then BRAS and portal attributes as params. A tariff is kept only if it
 * ends with a type. It gets Cyberix-Tariff-Bras when it has at least one BRAS attribute, and
 * Cyberix-Tariff-Portal-Only when a portal attribute of that name equals "true". The portal-only
 * type is set later, so it overrides the BRAS one.
 */
package org.cyberix.portal.admin.tools;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.portal.object.RadiusTariff;
import org.cyberix.radius.nbi.object.response.xsd.NbiAttr;
import org.cyberix.radius.nbi.object.response.xsd.NbiCodeTariffIncludeBrasResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiSingleTariffWithBrasAttrs;

public final class NbiResponseConverter {

    private NbiResponseConverter() {
        throw new UnsupportedOperationException();
    }

    /**
     * Преобразование тарифов NBI в тарифы портала.
     *
     * @param response Тарифы от NBI.
     *
     * @return Тарифы portal.
     */
    public static List<RadiusTariff> convertTariffs(final NbiCodeTariffIncludeBrasResponse response) {
        // A null response body gives an empty list, not null.
        List<RadiusTariff> radiusTariffs = new ArrayList<>();

        if (response.getResponse() != null) {
            for (NbiSingleTariffWithBrasAttrs nbiTariff : response.getResponse().getItem()) {
                RadiusTariff radiusTariff = new RadiusTariff(nbiTariff.getTariffCode(), null);
                radiusTariff.setName(nbiTariff.getTariffName());
                radiusTariff.setDescr(nbiTariff.getTariffDescr());
                radiusTariff.setDomain(nbiTariff.getTariffDomain());

                if (nbiTariff.getBras() != null) {
                    for (NbiAttr attr : nbiTariff.getBras().getAttr()) {
                        // Set inside the loop, so a present but empty BRAS attribute list leaves
                        // the type null.
                        radiusTariff.setType("Cyberix-Tariff-Bras");
                        radiusTariff.addParam(RadiusTariff.ParamType.bras, attr.getName(), attr.getValue());
                    }
                }

                if (nbiTariff.getPortal() != null) {
                    for (NbiAttr attr : nbiTariff.getPortal().getAttr()) {
                        // Matches the exact string "true"; a value such as "TRUE" or "1" does not
                        // mark the tariff portal-only.
                        if (attr.getName().equals("Cyberix-Tariff-Portal-Only") &&
                                attr.getValue().equals(Boolean.TRUE.toString()))
                        {
                            radiusTariff.setType("Cyberix-Tariff-Portal-Only");
                        }
                        // Every portal attribute is stored as a param, including the portal-only
                        // flag itself.
                        radiusTariff.addParam(RadiusTariff.ParamType.portal, attr.getName(), attr.getValue());
                    }
                }

                // Example: a tariff with no BRAS attributes and portal-only set to "false" keeps a
                // null type and is silently dropped.
                if (radiusTariff.getType() != null) {
                    radiusTariffs.add(radiusTariff);
                }
            }
        }
        return radiusTariffs;
    }

}
