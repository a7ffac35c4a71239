package org.cyberix.portal.objectpool;

import java.io.Serializable;

import org.cyberix.portal.exception.CyberixException;

/**
 * Pool lifecycle for one object. initialize runs once after construction. start runs on each
 * borrow and stop on each return. validate runs when the pool checks the object, and destroy runs
 * before removal.
 */
public interface IPoolable extends Serializable {
	/**
	 * <p>
	 * Initialize the object.
	 * Called in {@link ObjectFactory#create()} after object creation.
	 * 
	 * @exception CyberixException
	 *                if there is a problem initializing this object.
	 */
	void initialize() throws CyberixException;

	/**
	 * <p>
	 * Destroy the object. Called
	 * in {@link ObjectFactory#destroyObject(org.apache.commons.pool2.PooledObject)}
	 * before object removal from the pool.
	 */
	void destroy();

	boolean isDestroyed();

	/**
	 * <p>
	 * Stop the object. Called in
	 * {@link ObjectFactory#passivateObject(org.apache.commons.pool2.PooledObject)}
	 * when the object is returned to the pool.
	 */
	void stop();

	boolean isStopped();

	boolean isFree();

	/**
	 * <p>
	 * Start the object. Called in
	 * {@link ObjectFactory#activateObject(org.apache.commons.pool2.PooledObject)}
	 * to obtain objects from the pool.
	 */
	void start();

	boolean isStarted();

	/**
	 * <p>
	 * Check is the object valid.
	 * Called in
	 * {@link ObjectFactory#validateObject(org.apache.commons.pool2.PooledObject)}
	 * when the pool validates the object.
	 * 
	 * @return true/false
	 */
	boolean validate();

	String getSessionName();

	void setSessionName(String sessionName);
}
