package org.apache.axis.message.addressing;

import java.io.Serializable;

import org.cytato.common.core.state.GCUBEWSResourceKey;

/**
 * Stand-in for the WS-Addressing endpoint reference: the address of a deployed port type (its
 * JNDI name on the node) and, for a stateful port type, the key of the addressed resource.
 */
public class EndpointReferenceType implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String address;
	private final GCUBEWSResourceKey resourceKey;

	public EndpointReferenceType(String address) {
		this(address, null);
	}

	public EndpointReferenceType(String address, GCUBEWSResourceKey resourceKey) {
		this.address = address;
		this.resourceKey = resourceKey;
	}

	public String getAddress() {
		return address;
	}

	/** The key of the addressed resource, or null for a stateless port type. */
	public GCUBEWSResourceKey getResourceKey() {
		return resourceKey;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof EndpointReferenceType))
			return false;
		EndpointReferenceType e = (EndpointReferenceType) o;
		return address.equals(e.address) && (resourceKey == null ? e.resourceKey == null : resourceKey.equals(e.resourceKey));
	}

	@Override
	public int hashCode() {
		return address.hashCode() * 31 + (resourceKey == null ? 0 : resourceKey.hashCode());
	}

	@Override
	public String toString() {
		return address + (resourceKey == null ? "" : " [" + resourceKey.getValue() + "]");
	}
}
