/*
 * Plugs the forward index resource into file persistence. The base delegate reads or writes its
 * part of the stream first, then the resource handles its own fields, so both directions must keep
 * the same order.
 */
package org.cytato.indexmanagement.forwardindexmanagement.impl;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.cytato.common.core.persistence.GCUBEWSFilePersistenceDelegate;

/**
 * 
 * Custom implementation of {@link GCUBEWSFilePersistenceDelegate}.
 * 
 */
public class ForwardIndexManagementResourcePersistenceDelegate extends GCUBEWSFilePersistenceDelegate<ForwardIndexManagementResource> {

	@Override
	protected void onLoad(ForwardIndexManagementResource resource, ObjectInputStream ois) 
		throws Exception 
	{
		super.onLoad(resource, ois);
		// Always passes true as firstLoad to the resource.
		resource.onLoad(ois, true);
	}
	
	@Override
	protected void onStore(ForwardIndexManagementResource resource, ObjectOutputStream oos) 
		throws Exception 
	{
		super.onStore(resource, oos);
		resource.onStore(oos);
	}
	
}
