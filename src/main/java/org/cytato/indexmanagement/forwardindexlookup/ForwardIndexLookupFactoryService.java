package org.cytato.indexmanagement.forwardindexlookup;

import java.util.ArrayList;
import java.util.List;

import org.apache.axis.components.uuid.UUIDGen;
import org.apache.axis.components.uuid.UUIDGenFactory;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.CYTATOServiceContext;
import org.cytato.common.core.contexts.CYTATOStatefulPortTypeContext;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.common.core.faults.CYTATOFault;
import org.cytato.common.core.faults.CYTATORetryEquivalentFault;
import org.cytato.common.core.informationsystem.client.ISClient;
import org.cytato.common.core.informationsystem.client.RPDocument;
import org.cytato.common.core.informationsystem.client.queries.WSResourceQuery;
import org.cytato.common.core.porttypes.CYTATOPortType;
import org.cytato.common.core.scope.CYTATOScope;
import org.cytato.common.core.state.GCUBEWSResourceKey;
import org.cytato.common.core.utils.logging.CYTATOLog;
import org.cytato.indexmanagement.common.IndexWSResource;
import org.cytato.indexmanagement.forwardindexlookup.stubs.CreateResource;
import org.cytato.indexmanagement.forwardindexlookup.stubs.CreateResourceResponse;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.GetIndexInformation;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.GetIndexInformationResponse;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.KeyDescriptionType;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.service.ForwardIndexManagementServiceAddressingLocator;

/**
 * This class implements the ForwardIndexLookup factory: a new lookup of an index takes the index's
 * key descriptions, collection IDs and fields from the index's management resource, found through
 * the IS, unless the request gives the key descriptions and collection IDs itself.
 */
public class ForwardIndexLookupFactoryService extends CYTATOPortType {

	private static CYTATOLog logger = new CYTATOLog(ForwardIndexLookupFactoryService.class);
	/**
	 * One generator is shared by every call; each UUID it gives seeds a new resource key.
	 */
	private static final UUIDGen uuidGen = UUIDGenFactory.getUUIDGen();

	/**
	 * ForwardIndexLookupResource also uses this namespace to find the manager of its index.
	 */
	static final String MANAGEMENT_NAMESPACE = "http://cytato-system.org/namespaces/indexmanagement/ForwardIndexManagementService";

	/**
	 * Creates a lookup of the request's index; it replicates the index from the whole delta list
	 * of the index's manager.
	 */
	public CreateResourceResponse createResource(CreateResource params) throws CYTATOFault {
		String indexID = params.getIndexID();
		try {
			KeyDescriptionType[] keyDescription;
			String[] collectionID, fields = null;
			// Whether the request has key descriptions picks the source; if it has them, its
			// collection IDs are used as given, even when null.
			if (params.getKeyDescription() == null) {
				List<String[]> props = new ArrayList<String[]>();
				props.add(new String[] { IndexWSResource.RP_INDEX_ID, indexID });
				List<EndpointReferenceType> managers = getWSResourceEPRsFromPropValuesAndNamespace(props, MANAGEMENT_NAMESPACE, getServiceContext().getScope());
				// An empty answer fails at once; this lookup has no retry, unlike the one in the
				// resource.
				if (managers.isEmpty())
					throw new Exception("No management resource of index " + indexID + " was found");
				// If several managers match, only the first one found is asked.
				GetIndexInformationResponse info = new ForwardIndexManagementServiceAddressingLocator()
						.getForwardIndexManagementPortTypePort(managers.get(0)).getIndexInformation(new GetIndexInformation());
				keyDescription = info.getKeyDescription().getArray();
				// The manager's collection ID and field wrappers must not be null, or the call
				// fails and surfaces as the fault below.
				collectionID = info.getCollectionID().getArray();
				fields = info.getFields().getArray();
			} else {
				keyDescription = params.getKeyDescription().getArray();
				collectionID = params.getCollectionID();
			}
			CYTATOStatefulPortTypeContext ptctx = ForwardIndexLookupContext.getPortTypeContext();
			// A fresh UUID per call, so every request creates a new resource and never reuses an
			// old one.
			GCUBEWSResourceKey key = ptctx.makeKey(uuidGen.nextUUID());
			// The positions read by ForwardIndexLookupResource.initialise: key, index ID, collection
			// IDs, key descriptions, head EPR and head flag (one partition), delta start and end.
			ForwardIndexLookupResource resource = (ForwardIndexLookupResource) ptctx.getWSHome().create(key,
					new Object[] { key, indexID, collectionID, keyDescription, null, Boolean.TRUE, 0, null });
			// Fields are set here only when they came from the manager; otherwise they wait for
			// updateColIDsAndFields on load or merge.
			if (fields != null)
				resource.setFields(fields);
			resource.store();
			CreateResourceResponse response = new CreateResourceResponse();
			response.setEndpointReference(resource.getEPR());
			return response;
		} catch (Exception e) {
			logger.error(" *** Failed to create forward index lookup resource.", e);
			// Every failure, including no manager found, reaches the caller as a retry-equivalent
			// fault holding only the message text.
			throw new CYTATORetryEquivalentFault(" *** Failed to create forward index lookup resource *** " + e);
		}
	}

	/**
	 * The EPRs of the WS-resources whose properties in the namespace hold the values: each of
	 * props is a property name and its value.
	 */
	public static List<EndpointReferenceType> getWSResourceEPRsFromPropValuesAndNamespace(List<String[]> props, String namespace, CYTATOScope scope) throws Exception {
		ISClient client = GHNContext.getImplementation(ISClient.class);
		WSResourceQuery query = client.getQuery(WSResourceQuery.class);
		StringBuilder filter = new StringBuilder();
		// Each pair becomes one condition, and all are joined with "and", so a resource must match
		// every pair. Example: the pair (p, x) gives $result/child::*[local-name()='p' and
		// namespace-uri(.)='ns']/string() eq 'x'.
		for (String[] prop : props)
			filter.append(filter.length() == 0 ? "" : " and ").append("$result/child::*[local-name()='").append(prop[0])
					.append("' and namespace-uri(.)='").append(namespace).append("']/string() eq '").append(prop[1]).append("'");
		query.addGenericCondition(filter.toString());
		List<EndpointReferenceType> eprs = new ArrayList<EndpointReferenceType>();
		// The EPRs keep the order the IS returns them in; callers use the first one.
		for (RPDocument document : client.execute(query, scope))
			eprs.add(document.getEndpoint());
		return eprs;
	}

	protected CYTATOServiceContext getServiceContext() {
		return ServiceContext.getContext();
	}
}
