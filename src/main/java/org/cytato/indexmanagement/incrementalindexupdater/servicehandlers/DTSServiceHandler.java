/*
 * Base for handlers that need the data transformation service. findInstances asks the Information
 * System for running instances in the current scope and collects one endpoint from each, and
 * getDTSPortType turns such an endpoint into a client proxy bound to the service context.
 * Subclasses report the output they expect through getDTSOutput.
 */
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
import org.cytato.datatransformation.datatransformationservice.stubs.DataTransformationServicePortType;
import org.cytato.datatransformation.datatransformationservice.stubs.service.DataTransformationServiceAddressingLocator;
import org.cytato.indexmanagement.incrementalindexupdater.ServiceContext;

/**
 * 
 * This is the parent class for all the service handler which require the 
 * DataTransformationService to perform some operation.
 * 
 */
public abstract class DTSServiceHandler extends CYTATOServiceHandler<CYTATOServiceClient> {

	/* Gathers required port types */

	/** 
	 * Return a client to the gDTS Service
	 */
	protected DataTransformationServicePortType getDTSPortType(EndpointReferenceType epr) throws Exception {
		try {
			DataTransformationServicePortType dts = null;
			DataTransformationServiceAddressingLocator dtslocator = new DataTransformationServiceAddressingLocator();
			dts = dtslocator.getDataTransformationServicePortTypePort(epr);
			// The raw stub is replaced by a proxy built for the service's scope and context, so
			// callers only ever receive the proxy.
			dts = CYTATORemotePortTypeContext.getProxy(dts,ServiceContext.getContext().getRIScope(), ServiceContext.getContext());
			return dts;				
		}catch (Exception e) {
			logger.error("Failed to find a running instance of the gDTS Service." , e);
			// Any failure, from the locator or from the proxy step, is logged and rethrown with
			// its cause under one message, so callers cannot tell which step failed from the
			// message alone.
			throw new Exception("Failed to find a running instance of the gDTS Service." , e);

		}
	}

	/**
	 * Locates running instances of the gDTS data transformation service.
	 */
	protected List<EndpointReferenceType> findInstances() throws Exception{
		List<EndpointReferenceType> eprs = new ArrayList<EndpointReferenceType>();
		ISClient client = GHNContext.getImplementation(ISClient.class);
		GCUBERIQuery query = client.getQuery(GCUBERIQuery.class);
		query.addAtomicConditions(new AtomicCondition("//ServiceName", "DataTransformationService"),
				new AtomicCondition("//ServiceClass", "DataTransformation"));
		// If no instance matches, the result is an empty list rather than an exception.
		List<CYTATORunningInstance> runninginstances = client.execute(query, ServiceContext.getContext().getRIScope());
		for (CYTATORunningInstance ri : runninginstances)
			eprs.add(ri.getAccessPoint().getEndpoint("cytato/datatransformation/DataTransformationService"));
		// The list keeps the order of the query result.
		return eprs;
	}

	/*The notion of the target gDTS output as reported by the caller*/
	public abstract String getDTSOutput();

	/* Additional methods */
	protected String getTargetPortTypeName() {
		return "datatransformation/DataTransformationService";
	};

}
