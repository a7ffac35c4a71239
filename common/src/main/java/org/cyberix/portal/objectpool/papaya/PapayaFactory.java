package org.cyberix.portal.objectpool.papaya;

import org.cyberix.portal.commons.Reconfigurable;
import org.cyberix.softwlc.papaya.client.PapayaApi;

/**
 * Supplies the Papaya (Mobile ID) client. reconfigure rebuilds it from the current module
 * properties.
 */
public interface PapayaFactory extends Reconfigurable {

    boolean getEnabled();

    PapayaApi getPapayaApi();

}
