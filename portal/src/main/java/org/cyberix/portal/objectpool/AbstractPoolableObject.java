/*
 * Holds pool state in two volatile flags: start() and stop() only flip started, while destroyed is
 * left to subclasses to set. An object is free only when it is neither started nor destroyed.
 */
package org.cyberix.portal.objectpool;

/**
 * Keeps the pool state of an {@link IPoolable}; subclasses create, check and release the resource.
 */
public abstract class AbstractPoolableObject implements IPoolable {

    private static final long serialVersionUID = 1L;

    protected volatile boolean destroyed;
    protected volatile boolean started;
    private String sessionName;

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void start() {
        started = true;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void stop() {
        started = false;
    }

    @Override
    public boolean isStopped() {
        // This is just the negation of started, so a destroyed object that was stopped still
        // reports stopped.
        return !started;
    }

    @Override
    public boolean isFree() {
        return !started && !destroyed;
    }

    @Override
    public String getSessionName() {
        return sessionName;
    }

    @Override
    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }
}
