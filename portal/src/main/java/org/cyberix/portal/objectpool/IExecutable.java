package org.cyberix.portal.objectpool;

/**
 * Callback that ObjectFactory runs after validation. The second argument is an Object[] holding
 * the factory's parameter map.
 */
public interface IExecutable<T extends IPoolable> {
	/**
	 * <p>
	 * Execute actions after objects validation.
	 * 
	 * @param object
	 *            original object to execute with
	 * @param asList
	 *            execute parameters
	 * @return execution result
	 */
	Object execute(T object, Object asList) throws RuntimeException;
}
