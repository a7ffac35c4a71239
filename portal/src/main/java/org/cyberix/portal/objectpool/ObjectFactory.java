/*
 * Apache Commons Pool2 factory that builds, checks and tears down pooled objects of one class.
 * create makes an instance through its no-argument constructor, copies the optional parameter map
 * onto it as bean properties, then calls initialize. The pool's activate, passivate and destroy
 * hooks are forwarded to start, stop and destroy on the object. Validation asks the object itself
 * and then runs an optional callback for the valid or the invalid outcome, passing it the same
 * parameter map.
 */
package org.cyberix.portal.objectpool;

import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Фабрика для пулов объектов, реализующий интерфейс {@link IPoolable}. 
 * 
 * @see IPoolable
 */
public class ObjectFactory<T extends IPoolable> extends BasePooledObjectFactory<T>{
	private static final Logger logger = LogManager.getFormatterLogger(ObjectFactory.class);
	
	private Class<T> poolableClass = null;
	private IExecutable<T> validExecutable = null;
	private IExecutable<T> invalidExecutable = null;
	/**
	 * A null map means no properties are set on new instances, and both callbacks then receive
	 * null as their parameter argument.
	 */
	private Map<String, Object> poolableClassParameters = null;

	public ObjectFactory(Class<T> poolableClass) {
		this.poolableClass = poolableClass;
	}

	public ObjectFactory(Class<T> poolableClass, Map<String, Object> poolableClassParameters) {
		this.poolableClass = poolableClass;
		this.poolableClassParameters = poolableClassParameters;
	}

	@Override
	public T create() throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("Making object of "+poolableClass+" class");
		}
		// The class needs an accessible no-argument constructor; otherwise reflection throws and
		// create fails.
		T poolable = poolableClass.getDeclaredConstructor().newInstance();
		if (poolableClassParameters != null) {
			for (String field : poolableClassParameters.keySet()) {
				 // Each key is set by property name through BeanUtils, which converts the value to
				 // the property's type, in the map's own key order.
				 BeanUtils.setProperty(poolable, field, poolableClassParameters.get(field));
			}
		}
		// initialize runs only after every property is set, so it can rely on those values.
		poolable.initialize();
		
		if (logger.isDebugEnabled()) {
			logger.debug("Making object of "+poolableClass+" class done "+poolable);
		}
		return poolable;
	}

	@Override
	public PooledObject<T> wrap(T t) {
		return new DefaultPooledObject<>(t);
	}
	
	@Override
	public void destroyObject(PooledObject<T> p) throws Exception {
		IPoolable poolable = p.getObject();
		poolable.destroy();
	}
	
	@Override
	public void activateObject(PooledObject<T> p) throws Exception {
		IPoolable poolable = p.getObject();
		// Pool2 calls this when an object is lent out, so it is started before each use.
		poolable.start();
	}
	
	@Override
	public void passivateObject(PooledObject<T> p) throws Exception {
		IPoolable poolable = p.getObject();
		// Pool2 calls this when an object is given back, so it is stopped between uses.
		poolable.stop();
	}
	
	@Override
	public boolean validateObject(PooledObject<T> p) {
		T poolable = p.getObject();
		if (logger.isDebugEnabled()) {
			logger.debug("object "+poolable);
		}
		
		if (poolable != null) {
			// The callbacks run after validate has decided, and they cannot change the returned
			// result.
			boolean valid = poolable.validate();
			
			if (valid) {
				if (validExecutable != null) {
					validExecutable.execute(poolable, poolableClassParameters);
				}
			}
			else {
				logger.debug("object "+poolable.getClass()+" is not valid invalidExecutable="+invalidExecutable);
				if (invalidExecutable != null) {
					invalidExecutable.execute(poolable, poolableClassParameters);
				}
			}
			

			return valid;
		}
		
		// A null pooled object counts as invalid, and no callback runs for it.
		return false;
	}

	public IExecutable<T> getValidExecutable() {
		return validExecutable;
	}

	public void setValidExecutable(IExecutable<T> validExecutable) {
		this.validExecutable = validExecutable;
	}

	public IExecutable<T> getInvalidExecutable() {
		return invalidExecutable;
	}

	public void setInvalidExecutable(IExecutable<T> invalidExecutable) {
		this.invalidExecutable = invalidExecutable;
	}

}
