package org.cytato.common.core.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cytato.common.core.contexts.CYTATOStatefulPortTypeContext;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.common.core.persistence.GCUBEWSFilePersistenceDelegate;
import org.cytato.common.core.utils.logging.CYTATOLog;
import org.globus.wsrf.ResourceException;
import org.globus.wsrf.ResourceKey;

/**
 * Stand-in for the home of the resources of a stateful port type. It is deployed with the
 * resource class and the persistence delegate, and then reloads every stored resource; it makes
 * new resources, finds the one a call addresses, stores them and removes them.
 */
public abstract class GCUBEWSHome {

	private static CYTATOLog logger = new CYTATOLog(GCUBEWSHome.class);

	private final Map<String, GCUBEWSResource> resources = new LinkedHashMap<String, GCUBEWSResource>();
	private Class<? extends GCUBEWSResource> resourceClass;
	private GCUBEWSFilePersistenceDelegate<GCUBEWSResource> delegate;

	public abstract CYTATOStatefulPortTypeContext getPortTypeContext();

	/**
	 * Takes the resource class and persistence delegate, then loads every stored resource; one that
	 * fails to load is logged and left out.
	 */
	@SuppressWarnings("unchecked")
	public void deploy(Class<? extends GCUBEWSResource> resourceClass, GCUBEWSFilePersistenceDelegate<?> delegate) {
		this.resourceClass = resourceClass;
		this.delegate = (GCUBEWSFilePersistenceDelegate<GCUBEWSResource>) delegate;
		for (String value : this.delegate.storedKeys(getPortTypeContext())) {
			GCUBEWSResourceKey key = getPortTypeContext().makeKey(value);
			try {
				GCUBEWSResource resource = newResource(key);
				this.delegate.load(resource);
			} catch (Exception e) {
				logger.error("Failed to load the resource " + value, e);
				forget(key);
			}
		}
	}

	/**
	 * Makes a resource with the key and initialises it with the arguments. It is in the home while
	 * it initialises, so calls made back to it meanwhile find it.
	 */
	public GCUBEWSResource create(GCUBEWSResourceKey key, Object... args) throws ResourceException {
		try {
			GCUBEWSResource resource = newResource(key);
			resource.initialise(args);
			return resource;
		} catch (Exception e) {
			forget(key);
			throw new ResourceException("Failed to create the resource " + key, e);
		}
	}

	/** The resource addressed by the current call. */
	public GCUBEWSResource find() throws ResourceException {
		GCUBEWSResourceKey key = GHNContext.getCallTarget();
		if (key == null)
			throw new ResourceException("The call addresses no resource");
		return find(key);
	}

	public synchronized GCUBEWSResource find(ResourceKey key) throws ResourceException {
		GCUBEWSResource resource = resources.get(String.valueOf(key.getValue()));
		if (resource == null)
			throw new ResourceException("No resource with key " + key.getValue());
		return resource;
	}

	/** The live resources, in the order they were made or loaded. */
	public synchronized Collection<GCUBEWSResource> getResources() {
		return new ArrayList<GCUBEWSResource>(resources.values());
	}

	/** Removes the resource and its stored state if onRemove agrees. */
	public void remove(ResourceKey key) throws ResourceException {
		GCUBEWSResource resource = find(key);
		if (!onRemove(resource))
			return;
		forget(resource.getID());
		delegate.remove(resource);
	}

	/** Called before a resource is removed; false keeps it. */
	protected boolean onRemove(GCUBEWSResource resource) throws ResourceException {
		return true;
	}

	void store(GCUBEWSResource resource) throws ResourceException {
		try {
			delegate.store(resource);
		} catch (Exception e) {
			throw new ResourceException("Failed to store the resource " + resource.getID(), e);
		}
	}

	private GCUBEWSResource newResource(GCUBEWSResourceKey key) throws Exception {
		GCUBEWSResource resource = resourceClass.newInstance();
		resource.bind(key, getPortTypeContext());
		synchronized (this) {
			resources.put(key.getValue(), resource);
		}
		return resource;
	}

	private synchronized void forget(GCUBEWSResourceKey key) {
		resources.remove(key.getValue());
	}
}
