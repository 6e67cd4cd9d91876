/*
 * File persistence for geo index management resources. The parent reads or writes its part of the
 * stream first, then the resource handles its own fields and handler state.
 */
package org.cytato.indexmanagement.geoindexmanagement;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.cytato.common.core.persistence.GCUBEWSFilePersistenceDelegate;

/**
 * A persister/loader for the GeoIndexManagement resource, which uses boiler-plate
 * persistence mechanisms provided by its parent.
 */
public class GeoIndexManagementResourcePersistenceDelegate extends GCUBEWSFilePersistenceDelegate<GeoIndexManagementResource>
{
	@Override
	protected void onLoad(GeoIndexManagementResource resource, ObjectInputStream ois) throws Exception
	{
		super.onLoad(resource, ois);
		
		// Every load through this delegate passes firstLoad as true.
		resource.onLoad(ois, true);
	}
	
	@Override
	protected void onStore(GeoIndexManagementResource resource, ObjectOutputStream oos) throws Exception
	{
		// Must mirror onLoad: the stream is read back in the order it was written.
		super.onStore(resource, oos);
		
		resource.onStore(oos);
	}

}
