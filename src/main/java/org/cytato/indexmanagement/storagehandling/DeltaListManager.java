package org.cytato.indexmanagement.storagehandling;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.indexmanagement.common.IndexException;
import org.cytato.indexmanagement.common.IndexWSResource;
import org.cytato.indexmanagement.storagehandling.stubs.DeltaFileInfoType;
import org.globus.wsrf.ResourceException;

/**
 * A management resource that owns an index's delta list through a DeltaListManagementHandler,
 * and what the handler reads of it.
 */
public interface DeltaListManager {

	/**
	 * DeltaListManagementService calls this only after the resource has finished initialising.
	 */
	DeltaListManagementHandler getIndexManagerHandler();

	/** Whether the index takes this delta into its list. */
	boolean isDeltaValid(DeltaFileInfoType deltaFileInfo) throws IndexException;

	String getIndexID();

	/** The namespace of the management port type, under which the list's topics are named. */
	String getNamespace();

	/**
	 * The delta list port is served beside the management port type at this same EPR.
	 */
	EndpointReferenceType getEPR();

	IndexWSResource.DestructionMode getDestructionMode();

	void store() throws ResourceException;
}
