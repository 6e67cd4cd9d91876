package org.cytato.common.core.state;

import java.util.Calendar;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.CYTATOServiceContext;
import org.cytato.common.core.contexts.CYTATOStatefulPortTypeContext;
import org.globus.wsrf.ResourceException;
import org.globus.wsrf.ResourcePropertySet;

/**
 * Stand-in for a WS-resource of a stateful port type: its key, its port type, its resource
 * properties and its EPR. Its home makes it and calls initialise; store() writes it through the
 * persistence delegate deployed with the home.
 */
public abstract class GCUBEWSResource {

	private GCUBEWSResourceKey key;
	private CYTATOStatefulPortTypeContext portTypeContext;
	private final ResourcePropertySet propertySet = new ResourcePropertySet();

	/** Set by the home before the resource is initialised or loaded. */
	void bind(GCUBEWSResourceKey key, CYTATOStatefulPortTypeContext portTypeContext) {
		this.key = key;
		this.portTypeContext = portTypeContext;
	}

	/** Initialises a new resource from the arguments given to its home's create. */
	protected void initialise(Object... args) throws Exception {
	}

	public GCUBEWSResourceKey getID() {
		return key;
	}

	public CYTATOStatefulPortTypeContext getPorttypeContext() {
		return portTypeContext;
	}

	public CYTATOServiceContext getServiceContext() {
		return portTypeContext.getServiceContext();
	}

	public ResourcePropertySet getResourcePropertySet() {
		return propertySet;
	}

	/** The port type's address and this resource's key. */
	public EndpointReferenceType getEPR() {
		return new EndpointReferenceType(portTypeContext.getJNDIName(), key);
	}

	/** When the resource is to end by itself: never on this node, where it lives until removed (null). */
	public Calendar getTerminationTime() {
		return null;
	}

	/** Writes the resource through its home's persistence delegate. */
	public void store() throws ResourceException {
		portTypeContext.getWSHome().store(this);
	}
}
