package org.cytato.indexmanagement.incrementalindexupdater.indexresourcehandlers;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.common.core.faults.CYTATORetrySameFault;
import org.cytato.common.core.informationsystem.client.ISClient;
import org.cytato.common.core.informationsystem.client.RPDocument;
import org.cytato.common.core.informationsystem.client.queries.WSResourceQuery;
import org.cytato.common.core.utils.logging.CYTATOLog;
import org.cytato.indexmanagement.incrementalindexupdater.ResourceModificationList;
import org.cytato.indexmanagement.incrementalindexupdater.ServiceContext;
import org.cytato.indexmanagement.incrementalindexupdater.stubs.TypeOfIndex;

/** MonitoredResourceHandler
 *	This is the parent of all the index resource handlers.
 *
 * 	An index resource handler is responsible for finding and monitoring an index update 
 * 	resource from the Information System; it also notifies index update resource to perform
 * 	update when changes in their collections are detected.
 * 
 *	Each index type has its own resource handler implementation:
 * 	ForwardIndexResourceHandler (Forward Index)
 *	GeoIndexResourceHandler (Geo Index)
 *	FullTextIndexResourceHandler (Full Text Index)
 * 
 */
public abstract class MonitoredResourceHandler {
	static CYTATOLog logger = new CYTATOLog(MonitoredResourceHandler.class);

	/* IS DESCRIBED BY: */
	protected String indexID;
	/**
	 * Read and written as a single object in the persisted state, so the array type must stay
	 * String[] for load to cast it back.
	 */
	protected String[] collectionID;
	protected String typeOfIndex;
	protected String transformationXSLTID;

	/* GETTERS */
	public String getIndexID() {
		return indexID;
	}
	public String[] getCollectionID() {
		return collectionID;
	}

	public String getTransformationXSLTID() {
		return transformationXSLTID;
	}

	public String getTypeOfIndex() {
		return typeOfIndex;
	}

	/**
	 * Should be implemented to perform resource initialization
	 * It may download the remote resource and map its properties to the internal ones
	 * @param params the indexing parameters of the index (ForwardIndexingParams, FullTextIndexingParams or GeoIndexingParams)
	 */
	public abstract void initialize(Object params) throws Exception;

	/**
	 * Should be implemented to perform parameter addition using the specified output stream
	 * @param oos the output stream
	 */
	protected abstract void storeState(ObjectOutputStream oos) throws Exception;

	/**
	 * Should be implemented to read parameters or state from the specified input stream
	 * @param ois the input stream
	 */
	protected abstract void loadState(ObjectInputStream ois) throws Exception;

	/**
	 * Should be used to persist the resource handler.
	 * @param oos the output stream.
	 */
	public void store(ObjectOutputStream oos) throws Exception {
		//write fixed data 
		oos.writeObject(this.typeOfIndex);
		// The write order here (type, index ID, collection IDs, XSLT ID, then subclass state) is
		// the read order load expects; reordering or inserting a field breaks every previously
		// stored stream.
		oos.writeObject(this.indexID);
		oos.writeObject(this.collectionID);
		oos.writeObject(this.transformationXSLTID);
		/*write monitored resource handler specific data*/ 
		storeState(oos);
	}

	/**
	 * Should be used to initialize the resource handler.
	 * @param ois the input stream.
	 * @return return the initialized resource handler.
	 */
	public static MonitoredResourceHandler load(ObjectInputStream ois) throws Exception {
		// The type string written first by store selects the concrete subclass; an unrecognised
		// type leaves this null, so the assignment below fails with a NullPointerException.
		MonitoredResourceHandler handler=null;
		/*read data*/
		String type = (String) ois.readObject();
		/*initialize the specified the proper monitored resource handler*/
		if(type.equals(TypeOfIndex.INDEX_FULLTEXT.toString()))
			handler = new FullTextIndexResourceHandler();
		else if(type.equals(TypeOfIndex.INDEX_GEO.toString()))
			handler = new GeoIndexResourceHandler();
		else if(type.equals(TypeOfIndex.INDEX_FORWARD.toString()))
			handler = new ForwardIndexResourceHandler();
		
		/*get the index resouce handler type*/
		handler.typeOfIndex = type;
		/*read the other prooerties*/
		handler.indexID = (String) ois.readObject();
		// The cast relies on store having written a String[]; a null array reads back as null.
		handler.collectionID = (String[]) ois.readObject();
		handler.transformationXSLTID = (String) ois.readObject();

		// Subclass state is read last, after the common fields, matching where storeState is
		// called in store.
		handler.loadState(ois);
		return handler;
	}

	/**
	 * Gets the resource that is handling the Information System representation of the index 
	 * resource.
	 */
	public abstract MonitoredResource getMonitoredResource();

	/**
	 * Should be implemented to notify update resources of changes in indexed resources 
	 * @param modifications  changes their collections
	 */
	public abstract void onMonitoredResourceModified(ResourceModificationList modifications);

	/** 
	 * Locates a running instance of the index lookup service, which contains the resource representing 
	 * the index resource.
	 * 
	 * @return The endpoint reference of the service architecture resource. 
	 */
	protected EndpointReferenceType findIndexManagerResource(String namespace) throws Exception {

		// Builds an XQuery condition matching a resource whose IndexID element, in the given
		// namespace, equals this handler's indexID. Both values are inserted verbatim, so a quote
		// in either changes the query; namespace must not be null because it is trimmed.
		String filter = "$result/child::*[local-name()='IndexID' and namespace-uri(.)='" + namespace.trim() + "']/string() eq '" + indexID + "'";
		ISClient client = GHNContext.getImplementation(ISClient.class);
		WSResourceQuery gquery = client.getQuery(WSResourceQuery.class);
		gquery.addGenericCondition(filter);
		Iterator<RPDocument> iterator = client.execute(gquery, ServiceContext.getContext().getRIScope()).iterator();

		// Only the first matching document is used; any further matches are ignored.
		if (iterator.hasNext()) {
			RPDocument d = iterator.next();
			return d.getEndpoint();
		} 

		// No match is reported as a retry-same fault, so callers may try the lookup again later
		// rather than treat it as permanent.
		logger.error("Cannot locate the index management resource with indexID: " + indexID);
		throw new CYTATORetrySameFault("Cannot locate the index management resource with indexID: " + indexID);
	}
}
