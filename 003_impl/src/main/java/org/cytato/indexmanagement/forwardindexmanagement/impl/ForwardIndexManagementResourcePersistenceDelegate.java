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
	protected void onLoad(ForwardIndexManagementResource moriResource, ObjectInputStream ois) 
		throws Exception 
	{
		super.onLoad(moriResource, ois);
		// Always passes firstLoad as true. The resource's fields are read after the base
		// delegate's, mirroring onStore.
		moriResource.onLoad(ois, true);
	}
	
	@Override
	protected void onStore(ForwardIndexManagementResource moriResource, ObjectOutputStream oos) 
		throws Exception 
	{
		super.onStore(moriResource, oos);
		// Writes the resource's fields after the base delegate's data, in the order onLoad
		// expects.
		moriResource.onStore(oos);
	}
	
}
