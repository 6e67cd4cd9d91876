/*
 * Tests the management service and its delta list on an in-process node, calling them only through
 * factory and port EPRs. deploy starts a fresh node on the same persistence folder, choosing the
 * resource class, so tests can check reloading and swap in a refusing resource. Recorder
 * subscribes to notifier topics built by topic and hands notifications out in arrival order, and
 * managersOf finds managers by their published IndexID. delete is shared with the lookup tests to
 * clear node folders.
 */
package org.cytato.indexmanagement.forwardindexmanagement.impl;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.namespace.QName;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.CYTATOStatefulPortTypeContext;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.common.core.faults.CYTATOUnrecoverableFault;
import org.cytato.common.core.informationsystem.notifier.ISNotifier;
import org.cytato.common.core.porttypes.gcubeprovider.stubs.CYTATOProviderServiceAddressingLocator;
import org.cytato.common.core.state.GCUBEWSResource;
import org.cytato.common.core.types.VOID;
import org.cytato.indexmanagement.forwardindexlookup.ForwardIndexLookupFactoryService;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.*;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.service.ForwardIndexManagementFactoryServiceAddressingLocator;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.service.ForwardIndexManagementServiceAddressingLocator;
import org.cytato.indexmanagement.storagehandling.DeltaListManagementHandler;
import org.cytato.indexmanagement.storagehandling.DeltaListManagementService;
import org.cytato.indexmanagement.storagehandling.stubs.*;
import org.cytato.indexmanagement.storagehandling.stubs.service.DeltaListManagementServiceAddressingLocator;
import org.globus.wsrf.encoding.ObjectDeserializer;
import org.globus.wsrf.encoding.ObjectSerializer;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.oasis.wsrf.lifetime.Destroy;

/**
 * The ForwardIndexManagement service as deployed in the node, called through EPRs and locators.
 */
public class ForwardIndexManagementServiceTest {

	/**
	 * Has the same value as the lookup test's MANAGEMENT_FACTORY.
	 */
	static final String FACTORY = "cytato/indexmanagement/forwardindexmanagement/ForwardIndexManagementFactory";
	/**
	 * The port type namespace, used for both notification topics and property queries.
	 */
	static final String NS = ForwardIndexManagementContext.getPortTypeContext().getNamespace();

	/** Refuses deltas of no documents, to show the handler's refusal. */
	public static class RefusingResource extends ForwardIndexManagementResource {
		/**
		 * Refuses only deltas that declare zero documents; the ordering test deploys it in place
		 * of the plain resource.
		 */
		@Override
		public boolean isDeltaValid(DeltaFileInfoType delta) {
			return delta.getDocumentCount() > 0;
		}
	}

	/** Keeps the notifications it gets. */
	static class Recorder extends ISNotifier.BaseNotificationConsumer {
		/**
		 * Unbounded, so notifications that arrive before next is called wait here.
		 */
		final BlockingQueue<ISNotifier.NotificationEvent> events = new LinkedBlockingQueue<ISNotifier.NotificationEvent>();

		/**
		 * One consumer is registered for every topic, so events from all topics share one queue in
		 * arrival order.
		 */
		Recorder(QName... topics) throws Exception {
			for (QName topic : topics)
				GHNContext.getImplementation(ISNotifier.class).registerToISNotification(topic, this);
		}

		protected void onNewNotification(ISNotifier.NotificationEvent event) {
			events.add(event);
		}

		/** The next notification, which must be on the topic, decoded as the type. */
		<T> T next(QName topic, Class<T> type) throws Exception {
			// Waits up to 5 s, and the assertion fails if nothing came.
			ISNotifier.NotificationEvent event = events.poll(5, TimeUnit.SECONDS);
			assertNotNull("no notification on " + topic, event);
			assertEquals(topic, event.getTopic());
			// The payload is decoded as the given type, so the caller must know what was sent on
			// that topic.
			return type.cast(ObjectDeserializer.toObject(event.getPayload().getMessageObject(), type));
		}
	}

	@BeforeClass
	public static void clean() {
		// Clears only the management root; the lookup test's clean clears both.
		delete(ServiceContext.getContext().getPersistenceRoot());
	}

	@Before
	public void node() {
		deploy(ForwardIndexManagementResource.class);
	}

	/** A new node on the same folder with the service deployed, its resources of this class. */
	static void deploy(Class<? extends GCUBEWSResource> resourceClass) {
		GHNContext.undeployAll();
		GHNContext.deploy(ServiceContext.getContext(), FACTORY, new ForwardIndexManagementFactoryService());
		CYTATOStatefulPortTypeContext ctx = ForwardIndexManagementContext.getPortTypeContext();
		GHNContext.deploy(ctx, new ForwardIndexManagementResourceHome(), resourceClass,
				new ForwardIndexManagementResourcePersistenceDelegate(), new ForwardIndexManagementService(), new DeltaListManagementService(ctx));
	}

	/**
	 * Each key gets the index type "type_" plus its name, so "date" becomes type_date.
	 */
	static CreateResourceResponse create(String indexID, String... keys) throws Exception {
		CreateResource request = new CreateResource();
		request.setIndexID(indexID);
		request.setCollectionID(new String[] { "c1", "c2" });
		KeyDescriptionType[] keyDescriptions = new KeyDescriptionType[keys.length];
		for (int i = 0; i < keys.length; i++)
			keyDescriptions[i] = new KeyDescriptionType("type_" + keys[i], keys[i]);
		request.setKeyDescription(new KeyDescriptionArray(keyDescriptions));
		request.setContentType("text/xml");
		return new ForwardIndexManagementFactoryServiceAddressingLocator()
				.getForwardIndexManagementFactoryPortTypePort(new EndpointReferenceType(FACTORY)).createResource(request);
	}

	static ForwardIndexManagementPortType port(EndpointReferenceType epr) {
		return new ForwardIndexManagementServiceAddressingLocator().getForwardIndexManagementPortTypePort(epr);
	}

	static DeltaListManagementPortType deltas(EndpointReferenceType epr) {
		return new DeltaListManagementServiceAddressingLocator().getDeltaListManagementPortTypePort(epr);
	}

	/**
	 * Finds resources whose IndexID property equals indexID in the given namespace and the
	 * service's scope; an empty list means none.
	 */
	static List<EndpointReferenceType> managersOf(String indexID, String namespace) throws Exception {
		return ForwardIndexLookupFactoryService.getWSResourceEPRsFromPropValuesAndNamespace(
				Collections.singletonList(new String[] { "IndexID", indexID }), namespace, ServiceContext.getContext().getScope());
	}

	/**
	 * Topics are built per event, namespace and index ID, so each index has its own topics.
	 */
	static QName topic(String event, String indexID) {
		return DeltaListManagementHandler.getTopic(event, NS, indexID);
	}

	@Test
	public void createResourceReturnsItsEPRAndIndexIDAndPublishesItsProperties() throws Exception {
		CreateResourceResponse named = create("fwd-create", "title");
		assertEquals("fwd-create", named.getIndexID());
		// With no index ID given, the response's ID equals the resource key.
		CreateResourceResponse unnamed = create(null, "title");
		assertEquals(unnamed.getEndpointReference().getResourceKey().getValue(), unnamed.getIndexID());

		assertEquals(Arrays.asList(named.getEndpointReference()), managersOf("fwd-create", NS));
		assertEquals(Arrays.asList(unnamed.getEndpointReference()), managersOf(unnamed.getIndexID(), NS));
		// The same index in another namespace matches nothing.
		assertTrue(managersOf("fwd-create", "http://other/namespace").isEmpty());
	}

	@Test
	public void getIndexInformationReturnsTheIndexAndTheCollectionsAndFieldsAdded() throws Exception {
		EndpointReferenceType epr = create("fwd-info", "title", "date").getEndpointReference();
		GetIndexInformationResponse info = port(epr).getIndexInformation(new GetIndexInformation());
		assertEquals("fwd-info", info.getIndexID());
		assertArrayEquals(new String[] { "c1", "c2" }, info.getCollectionID().getArray());
		// A new index starts with no fields.
		assertEquals(0, info.getFields().getArray().length);
		assertEquals("text/xml", info.getContentType());
		assertEquals("date", info.getKeyDescription().getArray()[1].getKeyName());
		assertEquals("type_date", info.getKeyDescription().getArray()[1].getIndexTypeID());

		port(epr).addCollections(new StringArray(new String[] { "c3" }));
		port(epr).addFields(new StringArray(new String[] { "title", "author" }));
		info = port(epr).getIndexInformation(new GetIndexInformation());
		assertArrayEquals(new String[] { "c1", "c2", "c3" }, info.getCollectionID().getArray());
		assertArrayEquals(new String[] { "title", "author" }, info.getFields().getArray());
	}

	@Test
	public void aStoredResourceIsReloadedByTheNextNodeWithKeysContentTypeAndDeltaList() throws Exception {
		EndpointReferenceType epr = create("fwd-reload", "title", "date").getEndpointReference();
		// Listed once before the node is replaced, so the reload must bring back the list.
		DeltaFileInfoType delta = new DeltaFileInfoType("delta-1", DeltaActionType.Addition, 4);
		assertTrue(deltas(epr).addDeltaFile(delta));

		deploy(ForwardIndexManagementResource.class);
		GetIndexInformationResponse info = port(epr).getIndexInformation(new GetIndexInformation());
		assertEquals("text/xml", info.getContentType());
		assertEquals(2, info.getKeyDescription().getArray().length);
		assertEquals("title", info.getKeyDescription().getArray()[0].getKeyName());
		assertEquals("type_date", info.getKeyDescription().getArray()[1].getIndexTypeID());
		assertArrayEquals(new DeltaFileInfoType[] { delta }, deltas(epr).getDeltaFileList(new VOID()));
		// For index fwd-reload with keys title and date, the ID is
		// state_fwd_fwd-reload_title_date.
		assertEquals("state_fwd_fwd-reload_title_date", deltas(epr).getDeltaCollectionID(new VOID()));
		assertEquals(Arrays.asList(epr), managersOf("fwd-reload", NS));
	}

	@Test
	public void anUpdatersValidDeltasAreListedInOrderAndAnnouncedToConsumers() throws Exception {
		deploy(RefusingResource.class);
		// The recorder subscribes before the resource is created so that the creation notification
		// is not missed.
		Recorder creation = new Recorder(topic(DeltaListManagementHandler.MANAGER_CREATION, "fwd-deltas"));
		EndpointReferenceType epr = create("fwd-deltas", "title").getEndpointReference();
		assertEquals(epr, creation.next(topic(DeltaListManagementHandler.MANAGER_CREATION, "fwd-deltas"),
				DeltaListManagerCreatedNotificationMessageType.class).getEndpointReference());

		QName additions = topic(DeltaListManagementHandler.ADDITION, "fwd-deltas");
		QName deletions = topic(DeltaListManagementHandler.DELETION, "fwd-deltas");
		Recorder consumer = new Recorder(additions, deletions);
		DeltaFileInfoType added = new DeltaFileInfoType("delta-add", DeltaActionType.Addition, 3);
		DeltaFileInfoType deleted = new DeltaFileInfoType("delta-del", DeltaActionType.Deletion, 1);
		assertTrue(deltas(epr).addDeltaFile(added));
		assertTrue(deltas(epr).addDeltaFile(deleted));
		// RefusingResource refuses a delta of 0 documents, so addDeltaFile returns false.
		assertFalse(deltas(epr).addDeltaFile(new DeltaFileInfoType("delta-empty", DeltaActionType.Addition, 0)));

		assertArrayEquals(new DeltaFileInfoType[] { added, deleted }, deltas(epr).getDeltaFileList(new VOID()));
		// The refused delta is not in the list, so index 1 is the deletion.
		assertEquals(deleted, deltas(epr).getDeltaFileInfo(1));
		UpdateNotificationMessageType first = consumer.next(additions, UpdateNotificationMessageType.class);
		// Indexes count from 0 in listing order.
		assertEquals(0, first.getDeltaFileIdx());
		assertEquals(added, first.getDeltaFileInfo());
		UpdateNotificationMessageType second = consumer.next(deletions, UpdateNotificationMessageType.class);
		assertEquals(1, second.getDeltaFileIdx());
		assertEquals(deleted, second.getDeltaFileInfo());
		// Notifications arrive in the order sent: a probe sent now comes next, so none was sent for the refused delta.
		GHNContext.getImplementation(ISNotifier.class).send(additions, ObjectSerializer.toElement("probe", additions));
		assertEquals("probe", consumer.next(additions, String.class));
	}

	@Test
	public void destroyPartiallyRemovesTheResourceButNotTheIndexWhichDestroyRemoves() throws Exception {
		EndpointReferenceType partial = create("fwd-partial", "title").getEndpointReference();
		EndpointReferenceType full = create("fwd-full", "title").getEndpointReference();
		// Both removal topics feed one recorder so that the order of their notifications can be
		// checked.
		Recorder removals = new Recorder(topic(DeltaListManagementHandler.INDEX_REMOVAL, "fwd-partial"),
				topic(DeltaListManagementHandler.INDEX_REMOVAL, "fwd-full"));

		port(partial).destroyPartially(new DestroyPartially());
		// After a partial destroy the EPR no longer resolves, which shows up as an unrecoverable
		// fault.
		try {
			port(partial).getIndexInformation(new GetIndexInformation());
			fail("the EPR still resolves");
		} catch (CYTATOUnrecoverableFault expected) {
		}
		assertTrue(managersOf("fwd-partial", NS).isEmpty());

		// Destroying through the provider port removes the index as well, which announces its
		// removal.
		new CYTATOProviderServiceAddressingLocator().getCYTATOProviderPort(full).destroy(new Destroy());
		// The full removal's notification is the first: the partial one announced none, leaving the lookups' index files.
		assertEquals("fwd-full", removals.next(topic(DeltaListManagementHandler.INDEX_REMOVAL, "fwd-full"), String.class));
		// A fresh node on the same folder must reload neither manager.
		deploy(ForwardIndexManagementResource.class);
		assertTrue(managersOf("fwd-partial", NS).isEmpty());
		assertTrue(managersOf("fwd-full", NS).isEmpty());
	}

	/** Deletes the file, or the folder with all it holds; the other service tests clean their node folders with it. */
	public static void delete(File file) {
		// listFiles returns null for a plain file or a missing path, which ends the recursion;
		// children are deleted first because a folder must be empty before it can be deleted.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}
}
