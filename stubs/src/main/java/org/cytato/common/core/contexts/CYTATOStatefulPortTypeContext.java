package org.cytato.common.core.contexts;

import javax.xml.namespace.QName;

import org.cytato.common.core.state.GCUBEWSHome;
import org.cytato.common.core.state.GCUBEWSResourceKey;

/**
 * Stand-in for the context of a stateful port type: its JNDI name (its address on the node), its
 * namespace, its service, the keys of its resources and the home deployed for it.
 */
public abstract class CYTATOStatefulPortTypeContext {

	public abstract String getJNDIName();

	public abstract String getNamespace();

	public abstract CYTATOServiceContext getServiceContext();

	/** A key for a resource of this port type. */
	public GCUBEWSResourceKey makeKey(String value) {
		return new GCUBEWSResourceKey(new QName(getNamespace(), "ResourceKey"), value);
	}

	/** The home deployed for this port type. */
	public GCUBEWSHome getWSHome() {
		return GHNContext.getHome(getJNDIName());
	}
}
