package org.cyberix.softwlc.ted.client;

/**
 * Test hook of the TED stand-in: only a test may have the PMS charges accepted.
 */
public final class TedCharges {

    private TedCharges() {
    }

    public static void accept(boolean accepted) {
        TedClientImpl.acceptCharges(accepted);
    }
}
