package org.cytato.datatransformation.datatransformationservice.stubs.service;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.datatransformation.datatransformationservice.stubs.DataTransformationServicePortType;

/**
 * Stand-in for the locator of the Data Transformation Service's port, reached through the node's
 * transport.
 */
public class DataTransformationServiceAddressingLocator {

	public DataTransformationServicePortType getDataTransformationServicePortTypePort(EndpointReferenceType epr) {
		return GHNContext.getPort(DataTransformationServicePortType.class, epr);
	}
}
