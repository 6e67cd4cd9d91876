/*
 * Drives the incremental index updater end to end. clean empties the persistence and collection
 * folders and writes two XSLTs, deploy starts a new node with the host's services, and each test
 * creates indexes through the factory ports, asks the updater port to monitor them, then adds or
 * removes documents with MetadataView. The updater services record what they receive in per-index
 * lists, which await polls until the expected count arrives, and rowset builds the exact string
 * the Rowset XSLT should produce. The last two tests call MonitoredCollection and
 * ForwardIndexResourceHandler directly, to check the collection diff and the handling of failing
 * transformation endpoints.
 */
package org.cytato.indexmanagement.incrementalindexupdater;

import static org.cytato.indexmanagement.forwardindexmanagement.impl.ForwardIndexManagementServiceTest.delete;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.common.core.informationsystem.client.queries.GCUBEGenericResourceQuery;
import org.cytato.common.core.utils.handlers.CYTATOServiceClient;
import org.cytato.contentmanagement.gcubedocumentlibrary.views.MetadataView;
import org.cytato.datatransformation.datatransformationservice.DataTransformationService;
import org.cytato.datatransformation.datatransformationservice.stubs.TransformDataWithTransformationUnit;
import org.cytato.indexmanagement.example.HostExample;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.KeyDescriptionArray;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.KeyDescriptionType;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.service.ForwardIndexManagementFactoryServiceAddressingLocator;
import org.cytato.indexmanagement.forwardindexupdater.ForwardIndexUpdaterService;
import org.cytato.indexmanagement.fulltextindexmanagement.FullTextIndexManagementService;
import org.cytato.indexmanagement.fulltextindexupdater.FullTextIndexUpdaterService;
import org.cytato.indexmanagement.geoindexmanagement.stubs.service.GeoIndexManagementFactoryServiceAddressingLocator;
import org.cytato.indexmanagement.geoindexupdater.GeoIndexUpdaterService;
import org.cytato.indexmanagement.incrementalindexupdater.indexresourcehandlers.ForwardIndexResourceHandler;
import org.cytato.indexmanagement.incrementalindexupdater.indexresourcehandlers.IODesc;
import org.cytato.indexmanagement.incrementalindexupdater.indexresourcehandlers.MonitoredCollection;
import org.cytato.indexmanagement.incrementalindexupdater.stubs.*;
import org.cytato.indexmanagement.incrementalindexupdater.stubs.service.IncrementalIndexUpdaterServiceAddressingLocator;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The IncrementalIndexUpdater service as the host deploys it, with the index management services
 * and the outside services it calls, used through its port as a client would; the collections are
 * kept by the content stand-in and the XSLTs are generic resources.
 */
public class IncrementalIndexUpdaterServiceTest {

	static final String UPDATER = "cytato/indexmanagement/incrementalindexupdater/IncrementalIndexUpdater";
	static final String FORWARD_FACTORY = "cytato/indexmanagement/forwardindexmanagement/ForwardIndexManagementFactory";
	static final String GEO_FACTORY = "cytato/indexmanagement/geoindexmanagement/GeoIndexManagementFactory";
	/**
	 * Handler files and collection listings are looked up under this folder in the
	 * shared-collection test.
	 */
	static final File ROOT = ServiceContext.getContext().getPersistenceRoot();

	/** A Data Transformation Service failing for a reason other than its connection. */
	public static class BrokenTransformer {
		/**
		 * Throwing IllegalStateException, rather than failing to connect, makes this endpoint
		 * reachable yet failing.
		 */
		public Object transformDataWithTransformationUnit(TransformDataWithTransformationUnit request) {
			throw new IllegalStateException("broken");
		}
	}

	@BeforeClass
	public static void clean() throws Exception {
		delete(ROOT);
		// Deleting the parent of a collection's folder clears the collections left by earlier
		// runs.
		delete(MetadataView.folder("none").getParentFile());
		// Rowset writes the indexType parameter, the input's root element name and its id child
		// into one ROWSET; an unset xsl:param gives the empty string, so a transform that passes
		// no indexType yields type="".
		xslt("Rowset", "<xsl:param name=\"indexType\"/><xsl:template match=\"/*\"><ROWSET type=\"{$indexType}\" from=\"{name()}\"><ROW id=\"{id}\"/></ROWSET></xsl:template>");
		// ToES rewrites a document into an es root holding the same id, so running it before
		// Rowset changes the from attribute to es.
		xslt("ToES", "<xsl:template match=\"/*\"><es><id><xsl:value-of select=\"id\"/></id></es></xsl:template>");
	}

	/** A new node on the same folder, with the services deployed as the host deploys them. */
	@Before
	public void deploy() throws Exception {
		// Set before each deploy; the 200 ms pause in the reload test counts on many checks
		// fitting into that time.
		System.setProperty(ServiceContext.CHECK_INTERVAL_PROPERTY, "20");
		GHNContext.undeployAll();
		HostExample.deploy();
	}

	static void xslt(String name, String templates) throws Exception {
		// Each stylesheet is stored as a file named after it, the name the indexing params below
		// pass as the XSLT.
		Files.write(new File(GCUBEGenericResourceQuery.folder(), name + ".xml").toPath(),
				("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">" + templates + "</xsl:stylesheet>").getBytes("UTF-8"));
	}

	static void add(String collection, String... ids) throws Exception {
		for (String id : ids)
			MetadataView.add(collection, id, "<doc><id>" + id + "</id></doc>");
	}

	static String rowset(String type, String from, String id) {
		// Tests compare whole strings, so this must match Rowset's output character for character.
		return "<ROWSET type=\"" + type + "\" from=\"" + from + "\"><ROW id=\"" + id + "\"/></ROWSET>";
	}

	static IncrementalIndexUpdaterPortType updater() {
		return new IncrementalIndexUpdaterServiceAddressingLocator().getIncrementalIndexUpdaterPortTypePort(new EndpointReferenceType(UPDATER));
	}

	/** A forward index of the collection; returns its ID. */
	static String forwardIndex(String collection) throws Exception {
		org.cytato.indexmanagement.forwardindexmanagement.stubs.CreateResource request = new org.cytato.indexmanagement.forwardindexmanagement.stubs.CreateResource();
		request.setCollectionID(new String[] { collection });
		request.setKeyDescription(new KeyDescriptionArray(new KeyDescriptionType[] { new KeyDescriptionType("KeyType", "id") }));
		return new ForwardIndexManagementFactoryServiceAddressingLocator().getForwardIndexManagementFactoryPortTypePort(
				new EndpointReferenceType(FORWARD_FACTORY)).createResource(request).getIndexID();
	}

	/** A geo index of the type GeoType on the collection; returns its ID. */
	static String geoIndex(String collection) throws Exception {
		org.cytato.indexmanagement.geoindexmanagement.stubs.CreateResource request = new org.cytato.indexmanagement.geoindexmanagement.stubs.CreateResource();
		request.setIndexTypeID("GeoType");
		request.setCollectionID(new String[] { collection });
		return new GeoIndexManagementFactoryServiceAddressingLocator().getGeoIndexManagementFactoryPortTypePort(
				new EndpointReferenceType(GEO_FACTORY)).createResource(request).getIndexID();
	}

	/** The list once it has reached the size, within 5 seconds. */
	static List<String> await(List<String> list, int size) throws Exception {
		// At most 250 polls 20 ms apart, about 5 seconds; the same list is returned, so a later
		// call can pass it back and wait for more entries.
		for (int i = 0; i < 250 && list.size() < size; i++)
			Thread.sleep(20);
		assertEquals(list.toString(), size, list.size());
		return list;
	}

	@Test
	public void aWatchedForwardIndexGetsRowsetsOfAddedDocumentsAndDeletesOfRemovedOnes() throws Exception {
		// d1 exists before monitoring starts, so it is not sent as an addition; only d2, added
		// afterwards, is expected first.
		add("fwd-c", "d1");
		String index = forwardIndex("fwd-c");
		updater().monitorForwardIndex(new ForwardIndexingParams(index, "Rowset"));
		add("fwd-c", "d2");
		List<String> received = await(ForwardIndexUpdaterService.received(index), 1);
		assertEquals(rowset("", "doc", "d2"), received.get(0));
		MetadataView.remove("fwd-c", "d1");
		// Removing d1, present since before monitoring, is expected to produce a delete rowset
		// naming its ID, so the starting documents count as known.
		assertEquals("<ROWSET><DELETE><TUPLE><ID>d1</ID></TUPLE></DELETE></ROWSET>", await(received, 2).get(1));
	}

	@Test
	public void aWatchedFullTextIndexGetsProcessAndDeleteOfItsDocuments() throws Exception {
		add("ft-mc", "d1");
		FullTextIndexManagementService.create("ft-m", new String[] { "ft-mc" }, "FTType");
		updater().monitorFullTextIndex(new FullTextIndexingParams("ft-m", "Rowset", false));
		add("ft-mc", "d2");
		// Full-text rowsets carry the index's type FTType, passed in as indexType.
		assertEquals(rowset("FTType", "doc", "d2"), await(FullTextIndexUpdaterService.processed("ft-m"), 1).get(0));
		MetadataView.remove("ft-mc", "d1");
		assertEquals("d1", await(FullTextIndexUpdaterService.deleted("ft-m"), 1).get(0));
	}

	@Test
	public void watchedGeoIndexesGetRowsetsThroughTheGeoOrTheCompositeTransformer() throws Exception {
		add("geo-c1", "g1");
		add("geo-c2", "g1");
		String plain = geoIndex("geo-c1");
		String composite = geoIndex("geo-c2");
		updater().monitorGeoIndex(new GeoIndexingParams(plain, "Rowset", null));
		updater().monitorGeoIndex(new GeoIndexingParams(composite, "Rowset", "ToES"));
		add("geo-c1", "g2");
		add("geo-c2", "g2");
		assertEquals(rowset("GeoType", "doc", "g2"), await(GeoIndexUpdaterService.received(plain), 1).get(0));
		// The composite index runs ToES before Rowset, hence from="es" instead of doc.
		assertEquals(rowset("GeoType", "es", "g2"), await(GeoIndexUpdaterService.received(composite), 1).get(0));
	}

	@Test
	public void watchedIndexesAreReloadedWhenDeployedAgainAndWatchedFromWhereTheyWereEachGettingTheChanges() throws Exception {
		add("reload-c", "d1");
		String index = forwardIndex("reload-c");
		String other = forwardIndex("reload-c");
		updater().monitorForwardIndex(new ForwardIndexingParams(index, "Rowset"));
		updater().monitorForwardIndex(new ForwardIndexingParams(other, "Rowset"));
		add("reload-c", "d2");
		List<String> received = await(ForwardIndexUpdaterService.received(index), 1);

		// d3 is added while no node is running, so it can reach the indexes only if the next node
		// resumes from the listing stored before the shutdown.
		GHNContext.undeployAll();
		add("reload-c", "d3");
		deploy();
		assertEquals(rowset("", "doc", "d3"), await(received, 2).get(1));
		// The second index gets d3 too, so every watched index is expected back after the reload,
		// not only the first.
		assertEquals(rowset("", "doc", "d3"), await(ForwardIndexUpdaterService.received(other), 2).get(1));
		// Many checks of the unchanged collection send nothing; the next change comes next.
		Thread.sleep(200);
		add("reload-c", "d4");
		assertEquals(rowset("", "doc", "d4"), await(received, 3).get(2));
	}

	@Test
	public void indexesOfOneCollectionEachGetItsChangesAndItsListingGoesWithTheLastOneStopped() throws Exception {
		add("shared-c", "d1");
		String forward = forwardIndex("shared-c");
		FullTextIndexManagementService.create("shared-ft", new String[] { "shared-c" }, "FTType");
		updater().monitorForwardIndex(new ForwardIndexingParams(forward, "Rowset"));
		updater().monitorFullTextIndex(new FullTextIndexingParams("shared-ft", "Rowset", false));
		add("shared-c", "d2");
		assertEquals(rowset("", "doc", "d2"), await(ForwardIndexUpdaterService.received(forward), 1).get(0));
		assertEquals(rowset("FTType", "doc", "d2"), await(FullTextIndexUpdaterService.processed("shared-ft"), 1).get(0));

		updater().stopMonitoring(forward);
		// Stopping one index removes its handler file but keeps the collection listing, because
		// the full-text index still watches that collection.
		assertFalse(new File(ROOT, "handlers/" + forward).exists());
		assertTrue(new File(ROOT, "mc_shared-c").isFile());
		MetadataView.remove("shared-c", "d1");
		assertEquals("d1", await(FullTextIndexUpdaterService.deleted("shared-ft"), 1).get(0));
		// The forward index still holds only d2, so the delete made after stopping reached the
		// full-text index alone.
		assertEquals(1, ForwardIndexUpdaterService.received(forward).size());

		updater().stopMonitoring("shared-ft");
		assertFalse(new File(ROOT, "mc_shared-c").exists());
	}

	@Test
	public void theCollectionDiffFindsTheAddedAndTheDeletedDocuments() throws Exception {
		add("diff-c", "a", "b", "d");
		MonitoredCollection collection = new MonitoredCollection(MonitoredCollection.CollectionType.METADATA_COLLECTION, "diff-c");
		// Records the present documents a, b and d as the baseline that the next check compares
		// against.
		collection.firstTimeInitialization(false);
		MetadataView.remove("diff-c", "a");
		MetadataView.remove("diff-c", "d");
		add("diff-c", "c", "e");
		ResourceModificationList modifications = collection.checkForModifications();
		// The lists are compared as strings, so the expected order is part of the check.
		assertEquals("[c, e]", moids(modifications.getAddedIDs()));
		assertEquals("[a, d]", moids(modifications.getDeletedIDs()));
		modifications = collection.checkForModifications();
		// A successful check moves the baseline forward, so the second check finds nothing.
		assertEquals(0, modifications.getAddedIDs().size() + modifications.getDeletedIDs().size());
		// a change that a check cannot look up in the IS is reported by the next check that can
		add("diff-c", "f");
		Thread.sleep(5);
		File away = new File(MetadataView.folder("diff-c").getPath() + "-away");
		assertTrue(MetadataView.folder("diff-c").renameTo(away));
		// With its folder renamed the collection cannot be read, and the check returns null
		// instead of a list.
		assertNull(collection.checkForModifications());
		assertTrue(away.renameTo(MetadataView.folder("diff-c")));
		// The restored collection reports f, so the failed check left the baseline as it was.
		assertEquals("[f]", moids(collection.checkForModifications().getAddedIDs()));
	}

	/**
	 * Keeps the list's order and renders the MOIDs as, for example, [a, b].
	 */
	static String moids(List<IODesc> ids) {
		String[] moids = new String[ids.size()];
		for (int i = 0; i < moids.length; i++)
			moids[i] = ids.get(i).getMOID();
		return Arrays.toString(moids);
	}

	@Test
	public void aHandlerPassesOverAFailingEndpointAndStopsAtAnUnrecoverableError() throws Exception {
		add("retry-c", "d1");
		String index = forwardIndex("retry-c");
		// The handler is built and initialised directly, bypassing the updater port, so its use of
		// the endpoint cache can be driven step by step.
		ForwardIndexResourceHandler handler = new ForwardIndexResourceHandler();
		handler.initialize(new ForwardIndexingParams(index, "Rowset"));
		ResourceModificationList added = new ResourceModificationList();
		added.addAddedID(new IODesc("d1", "d1"));
		CYTATOServiceClient cache = ServiceContext.getDTSRICache();
		EndpointReferenceType live = new EndpointReferenceType(DataTransformationService.JNDI_NAME);
		EndpointReferenceType gone = new EndpointReferenceType("nowhere/DataTransformationService");
		EndpointReferenceType broken = new EndpointReferenceType("broken/DataTransformationService");

		// Only the unreachable endpoint is left, so the transformation has to get past it.
		cache.remove(live);
		cache.add(gone);
		handler.onMonitoredResourceModified(added);
		assertEquals(Arrays.asList(rowset("", "doc", "d1")), ForwardIndexUpdaterService.received(index));
		// Afterwards the cache is expected to hold just the live endpoint: the unreachable one is
		// gone and live is back.
		assertEquals(Arrays.asList(live), cache.getEndpoints());

		// broken is now a deployed endpoint that answers with an error rather than failing to
		// connect.
		GHNContext.deploy(DataTransformationService.SERVICE, broken.getAddress(), new BrokenTransformer());
		cache.remove(live);
		cache.add(broken);
		try {
			handler.onMonitoredResourceModified(added);
			// No new rowset arrives and no exception escapes, so the handler stops at this error
			// instead of trying another endpoint.
			assertEquals(1, ForwardIndexUpdaterService.received(index).size());
		} finally {
			cache.remove(broken);
		}
	}
}
