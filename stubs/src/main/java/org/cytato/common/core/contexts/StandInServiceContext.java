package org.cytato.common.core.contexts;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.persistence.GCUBEWSFilePersistenceDelegate;
import org.cytato.common.searchservice.searchlibrary.resultset.elements.ResultElementGeneric;
import org.cytato.common.searchservice.searchlibrary.rsclient.elements.RSLocator;
import org.cytato.common.searchservice.searchlibrary.rsreader.RSXMLReader;
import org.cytato.common.core.state.GCUBEWSHome;
import org.cytato.common.core.state.GCUBEWSResource;
import org.globus.wsrf.ResourceException;

/**
 * Helper of the stand-ins for the outside services (the Data Transformation Service, the index
 * updaters, FullTextIndexManagement): the context of such a service, made from its JNDI name and
 * the name and class the IS gives for its running instances, the contexts of its stateful port
 * types, and their deployment with a home whose resources are kept in memory only.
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
	public static List<String> payloads(String locator) throws Exception {
		List<String> payloads = new ArrayList<String>();
		for (ResultElementGeneric element : RSXMLReader.getRSXMLReader(new RSLocator(locator)).getResults())
			payloads.add(element.getPayload());
		return payloads;
	}
}
