package org.cytato.indexmanagement.fulltextindexmanagement;

import javax.xml.namespace.QName;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.CYTATOStatefulPortTypeContext;
import org.cytato.common.core.contexts.StandInServiceContext;
import org.cytato.common.core.state.GCUBEWSResource;
import org.cytato.common.core.types.VOID;
import org.cytato.indexmanagement.fulltextindexmanagement.stubs.GetIndexInformationResponse;
import org.cytato.indexmanagement.fulltextindexmanagement.stubs.StringArray;
import org.globus.wsrf.ResourceProperty;
import org.globus.wsrf.ResourcePropertySet;

/**
 * Stand-in for the FullTextIndexManagement service: a full-text index is a resource of its port type
 * (PORT_TYPE, kept in memory) whose properties IndexID, CollectionID and IndexTypeName, in namespace
 * NS, are those it was made with (create), and which answers getIndexInformation from them.
 */
public class FullTextIndexManagementService {

	public static final String NS = "http://cytato-system.org/namespaces/indexmanagement/FullTextIndexManagementService";
	public static final StandInServiceContext SERVICE = new StandInServiceContext("cytato/indexmanagement/fulltextindexmanagement",
			"FullTextIndexManagement", "Index");
	public static final CYTATOStatefulPortTypeContext PORT_TYPE = SERVICE.portType("FullTextIndexManagement", NS);

	/** A full-text index: its properties, from the arguments index ID, collection IDs and index type name. */
	public static class Resource extends GCUBEWSResource {
		@Override
		protected void initialise(Object... args) {
			String[] names = { "IndexID", "CollectionID", "IndexTypeName" };
			for (int i = 0; i < names.length; i++) {
				ResourceProperty property = new ResourceProperty(new QName(NS, names[i]));
				for (Object value : args[i] instanceof String[] ? (String[]) args[i] : new Object[] { args[i] })
					property.add(value);
				getResourcePropertySet().add(property);
			}
		}
	}

	public static EndpointReferenceType deploy() {
		return SERVICE.deploy(PORT_TYPE, Resource.class, new FullTextIndexManagementService());
	}

	/** Makes the resource of a full-text index; returns its EPR. */
	public static EndpointReferenceType create(String indexID, String[] collectionIDs, String indexTypeName) throws Exception {
		return StandInServiceContext.create(PORT_TYPE, indexID, collectionIDs, indexTypeName).getEPR();
	}

	public GetIndexInformationResponse getIndexInformation(VOID request) throws Exception {
		ResourcePropertySet properties = PORT_TYPE.getWSHome().find().getResourcePropertySet();
		String[] collectionIDs = properties.get("CollectionID").getValues().toArray(new String[0]);
		return new GetIndexInformationResponse(new StringArray(collectionIDs), (String) properties.get("IndexTypeName").get(0));
	}
}
