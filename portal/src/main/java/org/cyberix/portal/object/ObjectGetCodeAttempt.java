/*
 * Mutable record of one attempt state: a next-attempt Instant and an attempt count, both set by
 * the constructor, plus an error flag. It has only plain getters and setters with no checks, so
 * callers keep the values consistent.
 */
package org.cyberix.portal.object;

import java.time.Instant;

public class ObjectGetCodeAttempt {

    private Instant timeNextAttempt;

    private int numOfAttempts;

    /**
     * Starts false and is not a constructor argument, so only setError changes it.
     */
    private boolean error = false;

    public ObjectGetCodeAttempt(Instant timeNextAttempt, int numOfAttempts) {
        this.timeNextAttempt = timeNextAttempt;
        this.numOfAttempts = numOfAttempts;
    }

    public Instant getTimeNextAttempt() {
        return timeNextAttempt;
    }

    public void setTimeNextAttempt(Instant timeNextAttempt) {
        this.timeNextAttempt = timeNextAttempt;
    }

    public int getNumOfAttempts() {
        return numOfAttempts;
    }

    public void setNumOfAttempts(int numOfAttempts) {
        this.numOfAttempts = numOfAttempts;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }
}
