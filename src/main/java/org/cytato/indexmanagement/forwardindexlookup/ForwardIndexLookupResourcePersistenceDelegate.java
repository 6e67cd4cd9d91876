package org.cytato.indexmanagement.forwardindexlookup;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.cytato.common.core.persistence.GCUBEWSFilePersistenceDelegate;

/**
 * Delegate class for writing/reading instances of ForwardIndexLookupResource 
 * from secondary storage
 * Also links instances to stateful port type instance
 */
public class ForwardIndexLookupResourcePersistenceDelegate
             extends GCUBEWSFilePersistenceDelegate<ForwardIndexLookupResource>
{
	/**
	 * Hook for loading a ForwardIndexLookupResource instance from secondary storage
     * 
     * @param resource ForwardIndexLookupResource instance
     * @param ois ObjectInputStream of state file
     * @throws Exception on error
     */
    @Override
    protected void onLoad(ForwardIndexLookupResource resource, ObjectInputStream ois) throws Exception
    {
        // The base state is read first; resource.onLoad reads the fields that follow it, in the
        // order onStore writes them. firstLoad is always true from this path.
        super.onLoad(resource, ois);
        resource.onLoad(ois,true);
    } 
    
    /**
	 * Hook for storing an ForwardIndexLookupResource instance to secondary storage
     * 
     * @param resource ForwardIndexLookupResource instance
     * @param oos ObjectOutputStream for state file
     * @throws Exception on error
     */
    @Override
    protected void onStore(ForwardIndexLookupResource resource, ObjectOutputStream oos) throws Exception
    {
        // Base state must come before the resource fields, matching the read order in onLoad.
        super.onStore(resource, oos);
        resource.onStore(oos);
    }
}
