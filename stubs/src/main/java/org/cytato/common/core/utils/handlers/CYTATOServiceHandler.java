package org.cytato.common.core.utils.handlers;

import java.util.ArrayList;
import java.util.List;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.faults.CYTATOUnrecoverableException;
import org.cytato.common.core.utils.logging.CYTATOLog;

/**
 * Stand-in for the handler of an interaction with any running instance of a target service. run()
 * calls interact on the endpoints its client has cached, then on those findInstances() gives that
 * were not tried yet; the first endpoint that interacts without failing ends the run and stays
 * cached. A plain Exception passes on to the next endpoint (dropping it from the cache); a
 * CYTATOUnrecoverableException stops the run and is thrown. If no endpoint serves, run throws.
 */
public abstract class CYTATOServiceHandler<CLIENT extends CYTATOServiceClient> {

	protected CYTATOLog logger = new CYTATOLog(getClass());

	private CLIENT handled;

	/** The client whose endpoint cache the handler uses. */
	public void setHandled(CLIENT handled) {
		this.handled = handled;
	}

	/** Interacts with the instance at the endpoint. */
	protected abstract void interact(EndpointReferenceType endpoint) throws Exception;

	/** The endpoints of the target service's running instances. */
	protected abstract List<EndpointReferenceType> findInstances() throws Exception;

	/** The name of the target port type, for the log. */
	protected abstract String getTargetPortTypeName();

	public void run() throws Exception {
		List<EndpointReferenceType> tried = new ArrayList<EndpointReferenceType>();
		for (int round = 0; round < 2; round++)
			for (EndpointReferenceType endpoint : round == 0 ? handled.getEndpoints() : findInstances()) {
				if (tried.contains(endpoint))
					continue;
				tried.add(endpoint);
				try {
					interact(endpoint);
					handled.add(endpoint);
					return;
				} catch (CYTATOUnrecoverableException e) {
					throw e;
				} catch (Exception e) {
					logger.warn("The instance of " + getTargetPortTypeName() + " at " + endpoint + " failed; trying the next", e);
					handled.remove(endpoint);
				}
			}
		throw new Exception("No running instance of " + getTargetPortTypeName() + " served the call (tried " + tried + ")");
	}
}
