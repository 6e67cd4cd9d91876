package org.cytato.common.core.contexts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.persistence.GCUBEWSFilePersistenceDelegate;
import org.cytato.common.searchservice.searchlibrary.resultset.elements.ResultElementGeneric;
import org.cytato.common.searchservice.searchlibrary.rsclient.elements.RSLocator;
import org.cytato.common.searchservice.searchlibrary.rsreader.RSXMLReader;
import org.cytato.common.core.state.GCUBEWSHome;
import org.cytato.common.core.state.GCUBEWSResource;
import org.cytato.common.core.types.VOID;
import org.globus.wsrf.ResourceException;

/**
 * Not a stand-in for a node class: plumbing shared by the stand-ins of the outside services (the
 * Data Transformation Service, the index updaters, FullTextIndexManagement). It is the context of
 * such a service, made from its JNDI name and the name and class the IS gives for its running
 * instances; it makes the contexts of its stateful port types and deploys them with a home whose
 * resources are kept in memory only, and it reads and keeps what the index updaters are sent.
 */
public class StandInServiceContext extends CYTATOServiceContext {

	/** A resource of a stand-in's port type: the arguments it was made with. */
	public static class Resource extends GCUBEWSResource {
		private Object[] args;

		@Override
		protected void initialise(Object... args) {
			this.args = args;
		}

		public Object getArg(int i) {
			return args[i];
		}
	}

	private final String jndiName;
	private final String name;
	private final String serviceClass;

	public StandInServiceContext(String jndiName, String name, String serviceClass) {
		this.jndiName = jndiName;
		this.name = name;
		this.serviceClass = serviceClass;
	}

	@Override
	protected String getJNDIName() {
		return jndiName;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getServiceClass() {
		return serviceClass;
	}

	/** The context of the service's stateful port type JNDI-NAME/portType, in the namespace. */
	public CYTATOStatefulPortTypeContext portType(final String portType, final String namespace) {
		return new CYTATOStatefulPortTypeContext() {
			public String getJNDIName() {
				return jndiName + "/" + portType;
			}

			public String getNamespace() {
				return namespace;
			}

			public CYTATOServiceContext getServiceContext() {
				return StandInServiceContext.this;
			}
		};
	}

	/** Deploys the stateful port type with a home for resources of the class, and the objects serving its calls. */
	public EndpointReferenceType deploy(final CYTATOStatefulPortTypeContext context, Class<? extends GCUBEWSResource> resourceClass,
			Object... portTypes) {
		return GHNContext.deploy(context, new GCUBEWSHome() {
			public CYTATOStatefulPortTypeContext getPortTypeContext() {
				return context;
			}
		}, resourceClass, new GCUBEWSFilePersistenceDelegate<GCUBEWSResource>(), portTypes);
	}

	/** Makes a resource of the port type, with a new key, from the arguments. */
	public static GCUBEWSResource create(CYTATOStatefulPortTypeContext context, Object... args) throws ResourceException {
		return context.getWSHome().create(context.makeKey(UUID.randomUUID().toString()), args);
	}

	/** The payloads (rowsets) of the XML result set at the locator, in order. */
	private static List<String> payloads(String locator) throws Exception {
		List<String> payloads = new ArrayList<String>();
		for (ResultElementGeneric element : RSXMLReader.getRSXMLReader(new RSLocator(locator)).getResults())
			payloads.add(element.getPayload());
		return payloads;
	}

	/** The list kept in the map under the key, made empty if missing. */
	public static List<String> kept(Map<String, List<String>> lists, String key) {
		lists.putIfAbsent(key, new CopyOnWriteArrayList<String>());
		return lists.get(key);
	}

	/**
	 * An index updater's update: adds the payloads of the XML result set at the locator to the list
	 * kept under the main index ID of the updater the call addresses, then removes that updater if
	 * destroy is set.
	 */
	public static VOID update(CYTATOStatefulPortTypeContext updaters, Map<String, List<String>> lists, String locator, boolean destroy)
			throws Exception {
		Resource updater = (Resource) updaters.getWSHome().find();
		kept(lists, (String) updater.getArg(0)).addAll(payloads(locator));
		if (destroy)
			updaters.getWSHome().remove(updater.getID());
		return new VOID();
	}
}
