/*
 * Exercises the deployed geo index management service end to end. Each test gets a freshly
 * deployed node through deploy, creates resources through the factory port with create, and reads
 * or changes them through the port and deltas helpers, which build stubs from an EPR. Every node
 * uses one persistence folder, which clean wipes once per class, so stored resources outlive a
 * redeploy. Recorder subscribes to a notification topic and queues what arrives, so a test can
 * read notifications in order and check that none are left over.
 */
package org.cytato.indexmanagement.geoindexmanagement;

import static org.cytato.indexmanagement.forwardindexmanagement.impl.ForwardIndexManagementServiceTest.delete;
import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.namespace.QName;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.common.core.informationsystem.notifier.ISNotifier;
import org.cytato.common.core.types.VOID;
import org.cytato.indexmanagement.common.IndexManagementWSResource;
import org.cytato.indexmanagement.geoindexmanagement.stubs.*;
import org.cytato.indexmanagement.geoindexmanagement.stubs.service.GeoIndexManagementFactoryServiceAddressingLocator;
import org.cytato.indexmanagement.geoindexmanagement.stubs.service.GeoIndexManagementServiceAddressingLocator;
import org.cytato.indexmanagement.storagehandling.DeltaListManagementService;
import org.cytato.indexmanagement.storagehandling.stubs.*;
import org.cytato.indexmanagement.storagehandling.stubs.service.DeltaListManagementServiceAddressingLocator;
import org.globus.wsrf.encoding.ObjectDeserializer;
import org.globus.wsrf.encoding.ObjectSerializer;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The GeoIndexManagement service as deployed in the node, called through EPRs and locators.
 */
public class GeoIndexManagementServiceTest {

	/**
	 * Serves both as the deployment name and as the factory EPR's address, so create reaches what
	 * deploy set up.
	 */
	static final String FACTORY = "cytato/indexmanagement/geoindexmanagement/GeoIndexManagementFactory";
	static final String NS = GeoIndexManagementQNames.NS;

	/** Keeps the notifications of a topic. */
	static class Recorder extends ISNotifier.BaseNotificationConsumer {
		final QName topic;
		/**
		 * The blocking queue lets next wait up to 5 seconds for a notification that has not
		 * arrived yet.
		 */
		final BlockingQueue<ISNotifier.NotificationEvent> events = new LinkedBlockingQueue<ISNotifier.NotificationEvent>();

		Recorder(QName topic) throws Exception {
			this.topic = topic;
			// Registration happens in the constructor, so a Recorder must be made before the
			// action whose notifications it is meant to catch.
			GHNContext.getImplementation(ISNotifier.class).registerToISNotification(topic, this);
		}

		protected void onNewNotification(ISNotifier.NotificationEvent event) {
			events.add(event);
		}

		<T> T next(Class<T> type) throws Exception {
			// poll returns null on timeout, which the assertion turns into a failure naming the
			// topic; otherwise the payload is deserialized into the requested type.
			ISNotifier.NotificationEvent event = events.poll(5, TimeUnit.SECONDS);
			assertNotNull("no notification on " + topic, event);
			return type.cast(ObjectDeserializer.toObject(event.getPayload().getMessageObject(), type));
		}

		/** Sends a probe and reads it back: the notifications sent before it have all come. */
		void assertNoMore() throws Exception {
			// If any unread notification sits in the queue ahead of the probe, next reads that one
			// instead and the assertion fails.
			GHNContext.getImplementation(ISNotifier.class).send(topic, ObjectSerializer.toElement("probe", topic));
			assertEquals("probe", next(String.class));
		}
	}

	@BeforeClass
	public static void clean() {
		// Wiping the root once per class keeps resources stored by earlier runs from being
		// reloaded, while state stored by earlier tests in this class is kept.
		delete(ServiceContext.getContext().getPersistenceRoot());
	}

	/** A new node on the same folder with the service deployed, as the host deploys it. */
	@Before
	public void deploy() throws Exception {
		// Undeploying first drops the previous node's instances, so the new ones see only what was
		// stored in the folder.
		GHNContext.undeployAll();
		GHNContext.deploy(ServiceContext.getContext(), FACTORY, new GeoIndexManagementFactoryService());
		GHNContext.deploy(StatefulContext.getPortTypeContext(), new GeoIndexManagementResourceHome(), GeoIndexManagementResource.class,
				new GeoIndexManagementResourcePersistenceDelegate(), new GeoIndexManagementService(),
				new DeltaListManagementService(StatefulContext.getPortTypeContext()));
	}

	/**
	 * Every resource is created with the same type, collections c1 and c2, WGS84, degrees and 6
	 * decimals, which the information tests read back; indexID may be null.
	 */
	static CreateResourceResponse create(String indexID) throws Exception {
		CreateResource request = new CreateResource();
		request.setIndexID(indexID);
		request.setIndexTypeID("GeoType");
		request.setCollectionID(new String[] { "c1", "c2" });
		request.setGeographicalSystem("WGS84");
		request.setUnitOfMeasurement("degrees");
		request.setNumberOfDecimals(6);
		return new GeoIndexManagementFactoryServiceAddressingLocator()
				.getGeoIndexManagementFactoryPortTypePort(new EndpointReferenceType(FACTORY)).createResource(request);
	}

	static GeoIndexManagementPortType port(EndpointReferenceType epr) {
		return new GeoIndexManagementServiceAddressingLocator().getGeoIndexManagementPortTypePort(epr);
	}

	static DeltaListManagementPortType deltas(EndpointReferenceType epr) {
		return new DeltaListManagementServiceAddressingLocator().getDeltaListManagementPortTypePort(epr);
	}

	@Test
	public void createResourceReturnsItsEPRAndIndexID() throws Exception {
		CreateResourceResponse named = create("geo-create");
		assertEquals("geo-create", named.getIndexID());
		CreateResourceResponse unnamed = create(null);
		// With no ID given, the expected index ID is the key of the returned EPR.
		assertEquals(unnamed.getEndpointReference().getResourceKey().getValue(), unnamed.getIndexID());
		assertFalse(named.getEndpointReference().equals(unnamed.getEndpointReference()));
	}

	@Test
	public void getIndexInformationReturnsTheIndexAndTheTypeNameAndFieldsChange() throws Exception {
		EndpointReferenceType epr = create("geo-info").getEndpointReference();
		GetIndexInformationResponse info = port(epr).getIndexInformation(new VOID());
		assertEquals("geo-info", info.getIndexID());
		assertEquals("GeoType", info.getIndexTypeName());
		assertArrayEquals(new String[] { "c1", "c2" }, info.getCollectionID().getArray());
		// No fields are given at creation, so the list starts empty; addFields is then expected to
		// keep the order given.
		assertEquals(0, info.getFields().getArray().length);
		assertEquals("WGS84", info.getGeographicalSystem());
		assertEquals("degrees", info.getUnitOfMeasurement());
		assertEquals(Integer.valueOf(6), info.getNumberOfDecimals());

		port(epr).setIndexTypeName("OtherGeoType");
		assertEquals("OtherGeoType", port(epr).getIndexTypeName(new VOID()));
		port(epr).addFields(new StringArray(new String[] { "title", "date" }));
		assertArrayEquals(new String[] { "title", "date" }, port(epr).getIndexInformation(new VOID()).getFields().getArray());
	}

	@Test
	public void addCollectionIDAddsItAndAnnouncesOnlyThatChange() throws Exception {
		// The topic is built from the namespace and this index's ID, and the Recorder exists
		// before create, so a notification about the creation itself would be caught and break the
		// checks below.
		Recorder consumer = new Recorder(IndexManagementWSResource.getSharedStateChangeTopic(NS, "geo-shared"));
		EndpointReferenceType epr = create("geo-shared").getEndpointReference();
		port(epr).addCollectionID("c3");
		assertArrayEquals(new String[] { "c1", "c2", "c3" }, port(epr).getIndexInformation(new VOID()).getCollectionID().getArray());

		// The first notification is this change: the collections given at creation were announced by none.
		RPChangeType[] changes = consumer.next(SharedStateChangeNotificationMessageWrapperType.class)
				.getSharedStateChangeNotificationMessage().getChangedRPs();
		assertEquals(1, changes.length);
		assertEquals(new QName(NS, "CollectionID"), changes[0].getRPName());
		// The new value holds only the added ID, not the whole list of three.
		assertEquals("c3", changes[0].getNewValue());
		consumer.assertNoMore();
	}

	@Test
	public void aStoredResourceIsReloadedByTheNextNodeWithItsGeoPropertiesAndDeltaList() throws Exception {
		EndpointReferenceType epr = create("geo-reload").getEndpointReference();
		DeltaFileInfoType delta = new DeltaFileInfoType("geo-delta-1", DeltaActionType.Addition, 2);
		assertTrue(deltas(epr).addDeltaFile(delta));
		port(epr).setIndexTypeName("OtherGeoType");

		// Calling deploy again in mid-test replaces every instance, so the values below can come
		// only from what the previous node stored.
		deploy();
		GetIndexInformationResponse info = port(epr).getIndexInformation(new VOID());
		assertEquals("OtherGeoType", info.getIndexTypeName());
		assertEquals("WGS84", info.getGeographicalSystem());
		assertEquals("degrees", info.getUnitOfMeasurement());
		assertEquals(Integer.valueOf(6), info.getNumberOfDecimals());
		assertArrayEquals(new DeltaFileInfoType[] { delta }, deltas(epr).getDeltaFileList(new VOID()));
		// The delta collection ID is expected to be built from the index ID.
		assertEquals("state_geo_geo-reload", deltas(epr).getDeltaCollectionID(new VOID()));
	}
}
