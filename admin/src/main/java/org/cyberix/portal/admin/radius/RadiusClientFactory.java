/*
 * Apache Commons Pool uses this Spring component to create, wrap and close CyberixRadiusClient
 * instances. Every instance gets the same connection settings, read once from the auth-service
 * properties when the bean is built.
 */
package org.cyberix.portal.admin.radius;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("radiusFactory")
public class RadiusClientFactory extends BasePooledObjectFactory<CyberixRadiusClient> {
	protected InetAddress host;
	protected String secret;
	protected String protocol;
	protected int authPort;
	protected int retries;
	protected int timeout;

	public RadiusClientFactory(@Value("${auth-service.host}") String host,
		@Value("${auth-service.port}") int authPort,
		@Value("${auth-service.secret}") String secret,
		@Value("${auth-service.timeout}") Duration timeout,
		@Value("${auth-service.protocol}") String protocol,
		@Value("${auth-service.retries}") int retries) throws UnknownHostException {

		// The host name is resolved once here; an unresolvable name throws UnknownHostException
		// and fails creation of this bean.
		this.host = InetAddress.getByName(host);
		this.authPort = authPort;
		this.secret = secret;
		// Only whole seconds are kept: 2500 ms becomes 2 and 500 ms becomes 0.
		this.timeout = (int) timeout.getSeconds();
		this.protocol = protocol;
		this.retries = retries;
	}

	@Override
	public CyberixRadiusClient create() throws Exception {
		// Each pooled client repeats the local-address and MAC lookup in its own constructor.
		return new CyberixRadiusClient(this.host, this.secret, this.authPort, this.timeout, this.protocol, this.retries);
	}

	@Override
	public PooledObject<CyberixRadiusClient> wrap(CyberixRadiusClient client) {
		return new DefaultPooledObject<>(client);
	}

	@Override
	public void destroyObject(final PooledObject<CyberixRadiusClient> pooledObject) {
		// The client is closed when the pool discards it.
		pooledObject.getObject().close();
	}
}
