/*
 * Qualified names, all in one service namespace, for the properties of a geo index management
 * resource and for its property document and reference elements.
 */
package org.cytato.indexmanagement.geoindexmanagement;

import javax.xml.namespace.QName;

public interface GeoIndexManagementQNames {
	
	/**
	 * Also returned by StatefulContext.getNamespace, which the resource passes to its parent on
	 * initialise.
	 */
	public static final String NS =   "http://cytato-system.org/namespaces/indexmanagement/GeoIndexManagementService";
	
	
	public static final QName RP_INDEX_ID = new QName(NS, "IndexID");
	
	public static final QName RP_COLLECTION_ID = new QName(NS, "CollectionID");
	
	public static final QName RP_GEOGRAPHICAL_SYSTEM = new QName(NS, "GeographicalSystem");
	
	public static final QName RP_UNIT_OF_MEASUREMENT = new QName(NS, "UnitOfMeasurement");
	
	public static final QName RP_NUMBER_OF_DECIMALS = new QName(NS, "NumberOfDecimals");
	
	public static final QName RP_INDEX_TYPE_ID = new QName(NS, "IndexTypeID");
	
	public static final QName RP_INDEX_TYPE = new QName(NS, "IndexType");

	
	/**
	 * Names the element that holds all the resource properties listed above.
	 */
	public static final QName RESOURCE_PROPERTIES = new QName(NS, "GeoIndexManagementResourceProperties");
	
	public static final QName RESOURCE_REFERENCE = new QName(NS, "GeoIndexManagementResourceReference");
	
}
