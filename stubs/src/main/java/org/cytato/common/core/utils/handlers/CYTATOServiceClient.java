package org.cytato.common.core.utils.handlers;

import java.util.ArrayList;
import java.util.List;

import org.apache.axis.message.addressing.EndpointReferenceType;

/**
 * Stand-in for the client side a service handler works for: here its cache of the endpoints of
 * the target service's running instances that have served its calls, tried first, in order.
 */
public class CYTATOServiceClient {

	private final List<EndpointReferenceType> endpoints = new ArrayList<EndpointReferenceType>();

	public synchronized List<EndpointReferenceType> getEndpoints() {
		return new ArrayList<EndpointReferenceType>(endpoints);
	}

	/** Caches the endpoint, last, unless it is cached. */
	public synchronized void add(EndpointReferenceType endpoint) {
		if (!endpoints.contains(endpoint))
			endpoints.add(endpoint);
	}

	public synchronized void remove(EndpointReferenceType endpoint) {
		endpoints.remove(endpoint);
	}
}
