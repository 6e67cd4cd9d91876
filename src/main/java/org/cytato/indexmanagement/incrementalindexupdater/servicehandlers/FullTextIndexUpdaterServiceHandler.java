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
import org.cytato.indexmanagement.fulltextindexupdater.stubs.FullTextIndexUpdaterFactoryPortType;
import org.cytato.indexmanagement.fulltextindexupdater.stubs.service.FullTextIndexUpdaterFactoryServiceAddressingLocator;
import org.cytato.indexmanagement.incrementalindexupdater.ServiceContext;

/**
 * 
 * This is the parent class for all the service handler which require the 
 * FullTextIndexUpdater Factory Service to perform some operation.
 * 
 * All the service handlers in this package should extend this class.
 * 
 */
public abstract class FullTextIndexUpdaterServiceHandler extends CYTATOServiceHandler<CYTATOServiceClient>{

	/* Gathers required port types */

	/** 
	 * Return a client to the Full Text Index Updater Factory Service  
	 */
	protected FullTextIndexUpdaterFactoryPortType getFullTextIndexFactoryPortType(EndpointReferenceType epr) throws Exception  {
		try {
			FullTextIndexUpdaterFactoryPortType ftuf = null;
			FullTextIndexUpdaterFactoryServiceAddressingLocator ftuflocator = new FullTextIndexUpdaterFactoryServiceAddressingLocator();
			ftuf = ftuflocator.getFullTextIndexUpdaterFactoryPortTypePort(epr);
			// Wraps the stub in a proxy bound to this service's scope and context so every remote
			// call is made in that scope.
			ftuf = CYTATORemotePortTypeContext.getProxy(ftuf,ServiceContext.getContext().getRIScope(),  ServiceContext.getContext());
			return ftuf;
		}catch (Exception e) {
			logger.error("Failed to find a running instance of the Full Text Index Updater Factory Service." , e);
			// Any failure while building the stub or proxy is rethrown as a generic Exception with
			// the cause attached.
			throw new Exception("Failed to find a running instance of the Full Text Index Updater Factory Service." , e);
		}
	}

	/**
	 * Locates running instances of the Full Text Index Updater Factory Service
	 */
	protected List<EndpointReferenceType> findInstances() throws Exception{
		List<EndpointReferenceType> eprs = new ArrayList<EndpointReferenceType>();
		ISClient client = GHNContext.getImplementation(ISClient.class);
		GCUBERIQuery query = client.getQuery(GCUBERIQuery.class);
		// A running instance is selected only when both its service name and service class match.
		query.addAtomicConditions(new AtomicCondition("//ServiceName", "FullTextIndexUpdater"),
				new AtomicCondition("//ServiceClass", "Index"));
		List<CYTATORunningInstance> runninginstances = client.execute(query, ServiceContext.getContext().getRIScope());
		for (CYTATORunningInstance ri : runninginstances)
			eprs.add(ri.getAccessPoint().getEndpoint("cytato/indexmanagement/fulltextindexupdater/FullTextIndexUpdaterFactory"));
		return eprs;
	}

	/* Additional methods */
	protected String getTargetPortTypeName() {
		// Returns just the service name, unlike the full endpoint path used in findInstances.
		return "FullTextIndexUpdater";
	}
}
