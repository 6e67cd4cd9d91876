package org.cytato.indexmanagement.incrementalindexupdater.servicehandlers;

import java.util.ArrayList;
import java.util.List;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.CYTATORemotePortTypeContext;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.common.core.informationsystem.client.AtomicCondition;
import org.cytato.common.core.informationsystem.client.ISClient;
import org.cytato.common.core.informationsystem.client.queries.GCUBERIQuery;
import org.cytato.common.core.resources.CYTATORunningInstance;
import org.cytato.common.core.utils.handlers.CYTATOServiceClient;
import org.cytato.common.core.utils.handlers.CYTATOServiceHandler;
import org.cytato.indexmanagement.forwardindexupdater.stubs.ForwardIndexUpdaterFactoryPortType;
import org.cytato.indexmanagement.forwardindexupdater.stubs.service.ForwardIndexUpdaterFactoryServiceAddressingLocator;
import org.cytato.indexmanagement.incrementalindexupdater.ServiceContext;

/**
 * This is the parent class for all the service handler which require the 
 * ForwardIndexUpdater Factory Service to perform some operation.
 * 
 * All the service handlers in this package should extend this class. 
 * 
 */
public abstract class ForwardIndexUpdaterServiceHandler extends CYTATOServiceHandler<CYTATOServiceClient>{

	/* Gathers required port types */

	/**
	 * Return a client to the Forward Index Updater Factory Service 
	 */
	protected ForwardIndexUpdaterFactoryPortType getForwardIndexFactoryPortType(EndpointReferenceType epr) throws Exception {
		try {
			ForwardIndexUpdaterFactoryPortType fwuf = null;
			ForwardIndexUpdaterFactoryServiceAddressingLocator fwuflocator = new ForwardIndexUpdaterFactoryServiceAddressingLocator();
			fwuf = fwuflocator.getForwardIndexUpdaterFactoryPortTypePort(epr);
			// The stub is wrapped in a proxy tied to this service's scope and context; remote
			// calls should go through the returned proxy.
			fwuf = CYTATORemotePortTypeContext.getProxy(fwuf,ServiceContext.getContext().getRIScope(),  ServiceContext.getContext());
			return fwuf;		
		}catch (Exception e) {
			logger.error("Failed to find a running instance of the Forward Index Updater Factory Service." , e);
			// Failures while building the stub or proxy surface as a generic Exception that keeps
			// the original cause.
			throw new Exception("Failed to find a running instance of the Forward Index Updater Factory Service." , e);
		}
	}

	/**
	 * Locates running instances of the Forward Index Updater Factory Service
	 */
	protected List<EndpointReferenceType> findInstances() throws Exception{
		List<EndpointReferenceType> eprs = new ArrayList<EndpointReferenceType>();
		ISClient client = GHNContext.getImplementation(ISClient.class);
		GCUBERIQuery query = client.getQuery(GCUBERIQuery.class);
		// An instance must match both the service name and the service class to be selected.
		query.addAtomicConditions(new AtomicCondition("//ServiceName", "ForwardIndexUpdater"),
				new AtomicCondition("//ServiceClass", "Index"));
		List<CYTATORunningInstance> runninginstances = client.execute(query, ServiceContext.getContext().getRIScope());
		for (CYTATORunningInstance ri : runninginstances)
			eprs.add(ri.getAccessPoint().getEndpoint("cytato/indexmanagement/forwardindexupdater/ForwardIndexUpdaterFactory"));
		return eprs;
	}

	/* Additional methods */
	protected String getTargetPortTypeName() {
		// Only the service name is returned here, not the full port type path used when collecting
		// endpoints above.
		return "ForwardIndexUpdater";
	}

}
