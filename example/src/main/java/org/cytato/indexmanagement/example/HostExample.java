package org.cytato.indexmanagement.example;

import java.util.Arrays;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.CYTATOStatefulPortTypeContext;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.common.core.types.VOID;
import org.cytato.indexmanagement.forwardindexmanagement.impl.ForwardIndexManagementContext;
import org.cytato.indexmanagement.forwardindexmanagement.impl.ForwardIndexManagementFactoryService;
import org.cytato.indexmanagement.forwardindexmanagement.impl.ForwardIndexManagementResource;
import org.cytato.indexmanagement.forwardindexmanagement.impl.ForwardIndexManagementResourceHome;
import org.cytato.indexmanagement.forwardindexmanagement.impl.ForwardIndexManagementResourcePersistenceDelegate;
import org.cytato.indexmanagement.forwardindexmanagement.impl.ForwardIndexManagementService;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.CreateResource;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.CreateResourceResponse;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.ForwardIndexManagementPortType;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.GetIndexInformation;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.GetIndexInformationResponse;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.KeyDescriptionArray;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.KeyDescriptionType;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.service.ForwardIndexManagementFactoryServiceAddressingLocator;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.service.ForwardIndexManagementServiceAddressingLocator;
import org.cytato.indexmanagement.geoindexmanagement.GeoIndexManagementFactoryService;
import org.cytato.indexmanagement.geoindexmanagement.GeoIndexManagementResource;
import org.cytato.indexmanagement.geoindexmanagement.GeoIndexManagementResourceHome;
import org.cytato.indexmanagement.geoindexmanagement.GeoIndexManagementResourcePersistenceDelegate;
import org.cytato.indexmanagement.geoindexmanagement.GeoIndexManagementService;
import org.cytato.indexmanagement.geoindexmanagement.StatefulContext;
import org.cytato.indexmanagement.geoindexmanagement.stubs.GeoIndexManagementPortType;
import org.cytato.indexmanagement.geoindexmanagement.stubs.service.GeoIndexManagementFactoryServiceAddressingLocator;
import org.cytato.indexmanagement.geoindexmanagement.stubs.service.GeoIndexManagementServiceAddressingLocator;
import org.cytato.indexmanagement.storagehandling.DeltaListManagementService;
import org.cytato.indexmanagement.storagehandling.stubs.DeltaActionType;
import org.cytato.indexmanagement.storagehandling.stubs.DeltaFileInfoType;
import org.cytato.indexmanagement.storagehandling.stubs.DeltaListManagementPortType;
import org.cytato.indexmanagement.storagehandling.stubs.service.DeltaListManagementServiceAddressingLocator;

/**
 * The host's part: deploys the project's services into the node stand-in, as the container would
 * from their deployment files, then calls each deployed service's main job once as a client would,
 * through EPRs and locators, printing what comes back.
 */
public class HostExample {

	static final String FORWARD_FACTORY = "cytato/indexmanagement/forwardindexmanagement/ForwardIndexManagementFactory";
	static final String GEO_FACTORY = "cytato/indexmanagement/geoindexmanagement/GeoIndexManagementFactory";

	public static void main(String[] args) throws Exception {
		deploy();
		forwardIndexManagement();
		geoIndexManagement();
	}

	/** Deploys every service; the stored resources of an earlier run are reloaded. */
	static void deploy() throws Exception {
		GHNContext.deploy(org.cytato.indexmanagement.forwardindexmanagement.impl.ServiceContext.getContext(), FORWARD_FACTORY,
				new ForwardIndexManagementFactoryService());
		CYTATOStatefulPortTypeContext forward = ForwardIndexManagementContext.getPortTypeContext();
		EndpointReferenceType epr = GHNContext.deploy(forward, new ForwardIndexManagementResourceHome(), ForwardIndexManagementResource.class,
				new ForwardIndexManagementResourcePersistenceDelegate(), new ForwardIndexManagementService(), new DeltaListManagementService(forward));
		System.out.println("deployed " + epr + " (" + forward.getWSHome().getResources().size() + " stored resources reloaded)");

		GHNContext.deploy(org.cytato.indexmanagement.geoindexmanagement.ServiceContext.getContext(), GEO_FACTORY, new GeoIndexManagementFactoryService());
		CYTATOStatefulPortTypeContext geo = StatefulContext.getPortTypeContext();
		epr = GHNContext.deploy(geo, new GeoIndexManagementResourceHome(), GeoIndexManagementResource.class,
				new GeoIndexManagementResourcePersistenceDelegate(), new GeoIndexManagementService(), new DeltaListManagementService(geo));
		System.out.println("deployed " + epr + " (" + geo.getWSHome().getResources().size() + " stored resources reloaded)");
	}

	/** Creates a forward index, reads its information and lists a delta as an updater would. */
	static void forwardIndexManagement() throws Exception {
		CreateResource request = new CreateResource();
		request.setCollectionID(new String[] { "example-collection" });
		request.setKeyDescription(new KeyDescriptionArray(new KeyDescriptionType[] { new KeyDescriptionType("DateKeyType", "date") }));
		request.setContentType("text/xml");
		CreateResourceResponse created = new ForwardIndexManagementFactoryServiceAddressingLocator()
				.getForwardIndexManagementFactoryPortTypePort(new EndpointReferenceType(FORWARD_FACTORY)).createResource(request);
		System.out.println("ForwardIndexManagement created index " + created.getIndexID() + " at " + created.getEndpointReference());

		ForwardIndexManagementPortType index = new ForwardIndexManagementServiceAddressingLocator()
				.getForwardIndexManagementPortTypePort(created.getEndpointReference());
		GetIndexInformationResponse info = index.getIndexInformation(new GetIndexInformation());
		System.out.println("  collections " + Arrays.toString(info.getCollectionID().getArray()) + ", content type "
				+ info.getContentType() + ", key " + info.getKeyDescription().getArray()[0].getKeyName() + " of type "
				+ info.getKeyDescription().getArray()[0].getIndexTypeID());

		DeltaListManagementPortType deltas = new DeltaListManagementServiceAddressingLocator()
				.getDeltaListManagementPortTypePort(created.getEndpointReference());
		deltas.addDeltaFile(new DeltaFileInfoType("example-delta", DeltaActionType.Addition, 1));
		System.out.println("  delta list " + Arrays.toString(deltas.getDeltaFileList(new VOID())) + " in collection "
				+ deltas.getDeltaCollectionID(new VOID()));
	}

	/** Creates a geo index and reads its information back. */
	static void geoIndexManagement() throws Exception {
		org.cytato.indexmanagement.geoindexmanagement.stubs.CreateResource request = new org.cytato.indexmanagement.geoindexmanagement.stubs.CreateResource();
		request.setIndexTypeID("ExampleGeoType");
		request.setCollectionID(new String[] { "example-collection" });
		request.setGeographicalSystem("WGS84");
		request.setUnitOfMeasurement("degrees");
		request.setNumberOfDecimals(6);
		org.cytato.indexmanagement.geoindexmanagement.stubs.CreateResourceResponse created = new GeoIndexManagementFactoryServiceAddressingLocator()
				.getGeoIndexManagementFactoryPortTypePort(new EndpointReferenceType(GEO_FACTORY)).createResource(request);
		System.out.println("GeoIndexManagement created index " + created.getIndexID() + " at " + created.getEndpointReference());

		GeoIndexManagementPortType index = new GeoIndexManagementServiceAddressingLocator().getGeoIndexManagementPortTypePort(created.getEndpointReference());
		org.cytato.indexmanagement.geoindexmanagement.stubs.GetIndexInformationResponse info = index.getIndexInformation(new VOID());
		System.out.println("  type " + info.getIndexTypeName() + ", collections " + Arrays.toString(info.getCollectionID().getArray()) + ", "
				+ info.getGeographicalSystem() + " in " + info.getUnitOfMeasurement() + " with " + info.getNumberOfDecimals() + " decimals");
	}
}
