package org.cyberix.softwlc.pcrf.client.model;

/**
 * Stand-in for the maker's PCRF client library (module stubs): a named text parameter.
 */
public class ParamPair {

    private String pname;
    private String pvalue;

    public ParamPair pname(String pname) {
        this.pname = pname;
        return this;
    }

    public ParamPair pvalue(String pvalue) {
        this.pvalue = pvalue;
        return this;
    }

    public String getPname() {
        return pname;
    }

    public String getPvalue() {
        return pvalue;
    }
}
