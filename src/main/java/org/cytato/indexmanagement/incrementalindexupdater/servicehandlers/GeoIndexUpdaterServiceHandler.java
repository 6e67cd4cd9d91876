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
import org.cytato.indexmanagement.geoindexupdater.stubs.GeoIndexUpdaterFactoryPortType;
import org.cytato.indexmanagement.geoindexupdater.stubs.service.GeoIndexUpdaterFactoryServiceAddressingLocator;
import org.cytato.indexmanagement.incrementalindexupdater.ServiceContext;

/**
 * 
 * This is the parent class for all the service handler which require the 
 * GeoIndexUpdater Factory Service to perform some operation.
 * 
 * All the service handlers in this package should extend this class. 
 * 
 */
public abstract class GeoIndexUpdaterServiceHandler extends CYTATOServiceHandler<CYTATOServiceClient> {

	/* Gathers required port types */

	/** 
	 * Return a client to the Geo Index Updater Factory Service  
	 */
	protected GeoIndexUpdaterFactoryPortType getGeoIndexFactoryPortType( EndpointReferenceType epr) throws Exception {
		try {
			GeoIndexUpdaterFactoryPortType guf = null;
			GeoIndexUpdaterFactoryServiceAddressingLocator guflocator = new GeoIndexUpdaterFactoryServiceAddressingLocator();
			guf = guflocator.getGeoIndexUpdaterFactoryPortTypePort(epr);
			// The stub is wrapped in a proxy carrying this service's scope and context; callers
			// should use the proxy for remote calls.
			guf = CYTATORemotePortTypeContext.getProxy(guf, ServiceContext.getContext().getRIScope(),  ServiceContext.getContext());
			return guf;		
		}catch (Exception e) {
			logger.error("Failed to find a running instance of the Geo Index Updater Factory Service." , e);
			// Failures in stub or proxy creation are rethrown as a generic Exception preserving
			// the cause.
			throw new Exception("Failed to find a running instance of the Geo Index Updater Factory Service." , e);
		}
	}

	/**
	 * Locates running instances of the Geo Index Updater Factory Service
	 */
	protected List<EndpointReferenceType> findInstances() throws Exception{
		List<EndpointReferenceType> eprs = new ArrayList<EndpointReferenceType>();
		ISClient client = GHNContext.getImplementation(ISClient.class);
		GCUBERIQuery query = client.getQuery(GCUBERIQuery.class);
		// Both the service name and service class must match for an instance to be selected.
		query.addAtomicConditions(new AtomicCondition("//ServiceName", "GeoIndexUpdater"),
				new AtomicCondition("//ServiceClass", "Index"));
		List<CYTATORunningInstance> runninginstances = client.execute(query, ServiceContext.getContext().getRIScope());
		for (CYTATORunningInstance ri : runninginstances)
			eprs.add(ri.getAccessPoint().getEndpoint("cytato/indexmanagement/geoindexupdater/GeoIndexUpdaterFactory"));
		return eprs;
	}

	/* Additional methods */
	protected String getTargetPortTypeName() {
		// Only the service name is returned, not the endpoint path used when locating instances.
		return "GeoIndexUpdater";
	}
}
