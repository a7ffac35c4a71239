package org.cyberix.softwlc.pcrf.client.model;

/**
 * Stand-in for the maker's PCRF client library (module stubs): a named number.
 */
public class ParamLong {

    private final String pname;
    private final long pvalue;

    public ParamLong(String pname, long pvalue) {
        this.pname = pname;
        this.pvalue = pvalue;
    }

    public String getPname() {
        return pname;
    }

    public long getPvalue() {
        return pvalue;
    }
}
