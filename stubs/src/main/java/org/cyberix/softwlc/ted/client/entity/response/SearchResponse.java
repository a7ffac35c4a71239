package org.cyberix.softwlc.ted.client.entity.response;

/**
 * Stand-in for the maker's TED (hotel PMS) client library (module stubs): the guest found (its
 * login), or the PMS code and message saying why none was.
 */
public class SearchResponse {

    private final String login;
    private final int swCode;
    private final String swMessage;

    public SearchResponse(String login, int swCode, String swMessage) {
        this.login = login;
        this.swCode = swCode;
        this.swMessage = swMessage;
    }

    public String getLogin() {
        return login;
    }

    public int getSwCode() {
        return swCode;
    }

    public String getSwMessage() {
        return swMessage;
    }
}
