package org.cyberix.radius.nbi.object.response.xsd;

import java.util.List;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): a list of tariffs.
 */
public class NbiSingleTariffWithBrasAttrsArray {

    private final List<NbiSingleTariffWithBrasAttrs> item;

    public NbiSingleTariffWithBrasAttrsArray(List<NbiSingleTariffWithBrasAttrs> item) {
        this.item = item;
    }

    public List<NbiSingleTariffWithBrasAttrs> getItem() {
        return item;
    }
}
