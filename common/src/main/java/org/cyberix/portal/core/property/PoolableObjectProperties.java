package org.cyberix.portal.core.property;

/**
 * Settings of the client pools that ReconfigurablePool builds for a module. The definitions of a
 * module whose clients are pooled extend this class, so these fields are registered in that
 * module as well.
 */
public class PoolableObjectProperties {

    /** Максимальное количество клиентов в пуле.*/
    public static final Property<Integer> POOL_SIZE = new Property<>("pool.size.max", Codecs.INTEGER, 10);

    /** Максимальное время ожидания клиента из пула, мс.*/
    public static final Property<Integer> MAX_WAIT = new Property<>("pool.wait.max", Codecs.INTEGER, 30_000);

    protected PoolableObjectProperties() {
        throw new UnsupportedOperationException();
    }
}
