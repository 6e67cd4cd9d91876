package org.cytato.common.core.resources;

import java.util.Map;

import org.apache.axis.message.addressing.EndpointReferenceType;

/**
 * Stand-in for the IS profile of a running instance of a service: its access point, giving the
 * endpoint of each of its port types by name.
 */
public class CYTATORunningInstance {

	/** The endpoints of the instance's port types. */
	public static class AccessPoint {
		private final Map<String, EndpointReferenceType> endpoints;

		AccessPoint(Map<String, EndpointReferenceType> endpoints) {
			this.endpoints = endpoints;
		}

		/** The endpoint of the named port type, or null. */
		public EndpointReferenceType getEndpoint(String name) {
			return endpoints.get(name);
		}
	}

	private final AccessPoint accessPoint;

	public CYTATORunningInstance(Map<String, EndpointReferenceType> endpoints) {
		this.accessPoint = new AccessPoint(endpoints);
	}

	public AccessPoint getAccessPoint() {
		return accessPoint;
	}
}
