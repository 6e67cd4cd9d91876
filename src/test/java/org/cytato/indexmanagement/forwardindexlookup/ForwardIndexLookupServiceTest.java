/*
 * Tests the lookup service end to end on an in-process node, with the management service beside
 * it. Each test starts a fresh node through deploy, creates a manager resource with manager and a
 * lookup resource with lookup, then plays the updater: listDelta zips rowset XML built by insert
 * or remove, puts the zip into storage and lists it with the manager. The lookup merges deltas in
 * the background, so tests poll with await until its DocumentCount property or its stored state
 * file changes, and only then check answers through the port. Redeploying keeps the persistence
 * folders, so later nodes reload stored resources.
 */
package org.cytato.indexmanagement.forwardindexlookup;

import static org.cytato.indexmanagement.forwardindexmanagement.impl.ForwardIndexManagementServiceTest.delete;
import static org.junit.Assert.*;

import gr.uoa.di.madgik.grs.reader.ForwardReader;
import gr.uoa.di.madgik.grs.record.GenericRecord;
import gr.uoa.di.madgik.grs.record.field.StringField;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.CYTATOStatefulPortTypeContext;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.common.core.faults.CYTATOFault;
import org.cytato.common.core.informationsystem.client.queries.GCUBEGenericResourceQuery;
import org.cytato.common.core.porttypes.gcubeprovider.stubs.CYTATOProviderServiceAddressingLocator;
import org.cytato.common.scope.api.ScopeProvider;
import org.cytato.contentmanagement.blobstorage.service.IClient;
import org.cytato.contentmanager.storageclient.wrapper.AccessType;
import org.cytato.contentmanager.storageclient.wrapper.StorageClient;
import org.cytato.indexmanagement.forwardindexlookup.stubs.CreateResource;
import org.cytato.indexmanagement.forwardindexlookup.stubs.ForwardIndexLookupPortType;
import org.cytato.indexmanagement.forwardindexlookup.stubs.KeyCountType;
import org.cytato.indexmanagement.forwardindexlookup.stubs.service.ForwardIndexLookupFactoryServiceAddressingLocator;
import org.cytato.indexmanagement.forwardindexlookup.stubs.service.ForwardIndexLookupServiceAddressingLocator;
import org.cytato.indexmanagement.forwardindexmanagement.impl.ForwardIndexManagementContext;
import org.cytato.indexmanagement.forwardindexmanagement.impl.ForwardIndexManagementFactoryService;
import org.cytato.indexmanagement.forwardindexmanagement.impl.ForwardIndexManagementResource;
import org.cytato.indexmanagement.forwardindexmanagement.impl.ForwardIndexManagementResourceHome;
import org.cytato.indexmanagement.forwardindexmanagement.impl.ForwardIndexManagementResourcePersistenceDelegate;
import org.cytato.indexmanagement.forwardindexmanagement.impl.ForwardIndexManagementService;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.DestroyPartially;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.KeyDescriptionArray;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.KeyDescriptionType;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.StringArray;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.service.ForwardIndexManagementFactoryServiceAddressingLocator;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.service.ForwardIndexManagementServiceAddressingLocator;
import org.cytato.indexmanagement.storagehandling.DeltaListManagementService;
import org.cytato.indexmanagement.storagehandling.stubs.DeltaActionType;
import org.cytato.indexmanagement.storagehandling.stubs.DeltaFileInfoType;
import org.cytato.indexmanagement.storagehandling.stubs.service.DeltaListManagementServiceAddressingLocator;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.oasis.wsrf.lifetime.Destroy;

import static org.cytato.indexmanagement.forwardindexlookup.stubs.ResultType.*;

/**
 * The ForwardIndexLookup service and its delta replication, deployed in the node beside the
 * ForwardIndexManagement service; the updater's part is played by putting zipped deltas into
 * storage and listing them with the manager.
 */
public class ForwardIndexLookupServiceTest {

	/**
	 * Serves both as the name the factory is deployed under and as the address manager calls, so
	 * the two must agree.
	 */
	static final String MANAGEMENT_FACTORY = "cytato/indexmanagement/forwardindexmanagement/ForwardIndexManagementFactory";
	static final String LOOKUP_FACTORY = "cytato/indexmanagement/forwardindexlookup/ForwardIndexLookupFactory";
	/**
	 * Index 0 is title and index 1 is year, the order keyCount and the resource's key descriptions
	 * use. The index type IDs match the description files that clean writes.
	 */
	static final KeyDescriptionType[] KEYS = { new KeyDescriptionType("lookup-string", "title"), new KeyDescriptionType("lookup-int", "year") };

	@BeforeClass
	public static void clean() throws Exception {
		// Both persistence roots are cleared so that resources stored by earlier runs are not
		// reloaded when the first node deploys.
		delete(ServiceContext.getContext().getPersistenceRoot());
		delete(org.cytato.indexmanagement.forwardindexmanagement.impl.ServiceContext.getContext().getPersistenceRoot());
		// Each file is named after a type ID in KEYS and placed where GCUBEGenericResourceQuery
		// reads, declaring title a STRING key and year an INT key.
		Files.write(new File(GCUBEGenericResourceQuery.folder(), "lookup-string.xml").toPath(), "<index-type><keyField type=\"STRING\"/></index-type>".getBytes());
		Files.write(new File(GCUBEGenericResourceQuery.folder(), "lookup-int.xml").toPath(), "<index-type><keyField type=\"INT\"/></index-type>".getBytes());
	}

	/** Leaves no stored lookup whose manager is gone for the nodes of later tests to reload. */
	@AfterClass
	public static void removeStoredLookups() {
		// Only the lookup folder is removed here; the managers' stored state stays until clean
		// runs again.
		GHNContext.undeployAll();
		delete(ServiceContext.getContext().getPersistenceRoot());
	}

	@Before
	public void node() {
		// Each test gets a fresh node with both services deployed.
		deploy(true);
	}

	/** A new node on the same folder with the management service and, if asked, the lookup service. */
	static void deploy(boolean withLookup) {
		// Dropping the previous node discards its in-memory resources but not their folders, so
		// the reload and gap tests see stored resources come back.
		GHNContext.undeployAll();
		GHNContext.deploy(org.cytato.indexmanagement.forwardindexmanagement.impl.ServiceContext.getContext(), MANAGEMENT_FACTORY, new ForwardIndexManagementFactoryService());
		CYTATOStatefulPortTypeContext m = ForwardIndexManagementContext.getPortTypeContext();
		// The delta-list service shares the port-type context m with the management service, so a
		// manager's EPR also answers the delta-list port that listDelta calls.
		GHNContext.deploy(m, new ForwardIndexManagementResourceHome(), ForwardIndexManagementResource.class, new ForwardIndexManagementResourcePersistenceDelegate(),
				new ForwardIndexManagementService(), new DeltaListManagementService(m));
		// With the lookup service left out, a delta can be listed that no lookup hears of.
		if (!withLookup)
			return;
		GHNContext.deploy(ServiceContext.getContext(), LOOKUP_FACTORY, new ForwardIndexLookupFactoryService());
		GHNContext.deploy(ForwardIndexLookupContext.getPortTypeContext(), new ForwardIndexLookupResourceHome(), ForwardIndexLookupResource.class,
				new ForwardIndexLookupResourcePersistenceDelegate(), new ForwardIndexLookupService());
	}

	/**
	 * Creates a manager for collections c1 and c2 with KEYS, adds the given fields, and returns an
	 * EPR used for both the management and delta-list ports.
	 */
	static EndpointReferenceType manager(String indexID, String... fields) throws Exception {
		org.cytato.indexmanagement.forwardindexmanagement.stubs.CreateResource request = new org.cytato.indexmanagement.forwardindexmanagement.stubs.CreateResource();
		request.setIndexID(indexID);
		request.setCollectionID(new String[] { "c1", "c2" });
		request.setKeyDescription(new KeyDescriptionArray(KEYS));
		EndpointReferenceType epr = new ForwardIndexManagementFactoryServiceAddressingLocator()
				.getForwardIndexManagementFactoryPortTypePort(new EndpointReferenceType(MANAGEMENT_FACTORY)).createResource(request).getEndpointReference();
		new ForwardIndexManagementServiceAddressingLocator().getForwardIndexManagementPortTypePort(epr).addFields(new StringArray(fields));
		return epr;
	}

	/**
	 * Called with no keys, the request holds only the index ID, and the lookup must take its keys,
	 * fields and collections from an existing manager. Called with keys, it also names collection
	 * c1, so it can be created before any manager exists.
	 */
	static EndpointReferenceType lookup(String indexID, KeyDescriptionType... keys) throws Exception {
		CreateResource request = new CreateResource();
		request.setIndexID(indexID);
		if (keys.length > 0) {
			request.setKeyDescription(new KeyDescriptionArray(keys));
			request.setCollectionID(new String[] { "c1" });
		}
		return new ForwardIndexLookupFactoryServiceAddressingLocator().getForwardIndexLookupFactoryPortTypePort(new EndpointReferenceType(LOOKUP_FACTORY))
				.createResource(request).getEndpointReference();
	}

	static ForwardIndexLookupPortType port(EndpointReferenceType epr) {
		return new ForwardIndexLookupServiceAddressingLocator().getForwardIndexLookupPortTypePort(epr);
	}

	/**
	 * Finds the live resource in the node's home by the EPR's key, so tests can read its
	 * properties directly rather than through the port.
	 */
	static ForwardIndexLookupResource resource(EndpointReferenceType epr) throws Exception {
		return (ForwardIndexLookupResource) ForwardIndexLookupContext.getPortTypeContext().getWSHome().find(epr.getResourceKey());
	}

	/** The updater's part: zips a delta folder of rowsets, puts it into storage and lists it with the manager. */
	static String delta(EndpointReferenceType manager, DeltaActionType action, String... rowsets) throws Exception {
		return listDelta(manager, action, "delta/", rowsets);
	}

	/** A delta whose rowsets lie in the folder, or at the zip's root for "". */
	static String listDelta(EndpointReferenceType manager, DeltaActionType action, String folder, String... rowsets) throws Exception {
		// The zip is only a temporary upload file and is deleted once storage holds a copy.
		File zip = File.createTempFile("delta", ".zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// The folder entry is written only for a nonempty folder; with "" each rowset sits at the
		// zip's root.
		if (!folder.isEmpty())
			out.putNextEntry(new ZipEntry(folder));
		for (int i = 0; i < rowsets.length; i++) {
			// With folder "delta/" and two rowsets, the entries are delta/, delta/rowset0.xml and
			// delta/rowset1.xml.
			out.putNextEntry(new ZipEntry(folder + "rowset" + i + ".xml"));
			out.write(rowsets[i].getBytes("UTF-8"));
		}
		out.close();
		// The scope is set to the lookup service's scope before the storage client is built.
		ScopeProvider.instance.set(ServiceContext.getContext().getScope().toString());
		IClient storage = new StorageClient("Index", "StorageHandler", "delta", AccessType.SHARED).getClient();
		// The storage ID returned by put is the ID that gets listed, and the reload test deletes
		// the stored copy by it.
		String id = storage.put(true).LFile(zip.getPath()).RFile("deltas/" + zip.getName());
		zip.delete();
		// The document count given is the number of rowset files, not tuples:
		// insert("d1","a","1","d2","b","2") as one rowset counts as 1. The assertion fails if the
		// manager refuses the delta.
		assertTrue(new DeltaListManagementServiceAddressingLocator().getDeltaListManagementPortTypePort(manager)
				.addDeltaFile(new DeltaFileInfoType(id, action, rowsets.length)));
		return id;
	}

	/**
	 * Takes flat ID, title, year triples, so the length must be a multiple of three. For example,
	 * insert("d1","alpha","2001") gives one TUPLE with ID d1, title and year keys, and a title
	 * FIELD alpha. Values go in unescaped.
	 */
	static String insert(String... idTitleYear) {
		StringBuilder s = new StringBuilder("<ROWSET><INSERT>");
		for (int i = 0; i < idTitleYear.length; i += 3)
			s.append("<TUPLE><ID>" + idTitleYear[i] + "</ID><KEY><KEYNAME>title</KEYNAME><KEYVALUE>" + idTitleYear[i + 1] + "</KEYVALUE></KEY><KEY><KEYNAME>year</KEYNAME><KEYVALUE>"
					+ idTitleYear[i + 2] + "</KEYVALUE></KEY><VALUE><FIELD name=\"title\">" + idTitleYear[i + 1] + "</FIELD></VALUE></TUPLE>");
		return s.append("</INSERT></ROWSET>").toString();
	}

	/**
	 * Each ID becomes its own TUPLE inside one DELETE.
	 */
	static String remove(String... ids) {
		StringBuilder s = new StringBuilder("<ROWSET><DELETE>");
		for (String id : ids)
			s.append("<TUPLE><ID>" + id + "</ID></TUPLE>");
		return s.append("</DELETE></ROWSET>").toString();
	}

	static void await(String what, Callable<Boolean> condition) throws Exception {
		// Checks the condition every 20 ms and fails after 10 s; a condition already true returns
		// at once, and any exception from the condition is thrown straight through.
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20))
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
	}

	static Object documents(EndpointReferenceType epr) throws Exception {
		// When the property has no value yet, this returns null, which never equals n, so
		// awaitDocuments keeps polling.
		List<Object> count = resource(epr).getResourcePropertySet().get("DocumentCount").getValues();
		return count.isEmpty() ? null : count.get(0);
	}

	static void awaitDocuments(EndpointReferenceType epr, int n) throws Exception {
		await(n + " documents", () -> Integer.valueOf(n).equals(documents(epr)));
	}

	/** Waits until the lookup's worker has stored its state after a merge. */
	static void awaitStored(EndpointReferenceType epr, long lengthBefore) throws Exception {
		// Callers take the length right after the lookup is created, so a longer file means the
		// state was written again after the merge.
		await("the stored state", () -> state(epr).length() > lengthBefore);
	}

	static File state(EndpointReferenceType epr) {
		// The lookup's state file is named by its resource key under the lookup root; the removal
		// test expects it to be gone once the lookup is removed.
		return new File(ServiceContext.getContext().getPersistenceRoot(), "ForwardIndexLookup/" + epr.getResourceKey().getValue());
	}

	static List<String> all(String regex, String text) {
		List<String> found = new ArrayList<String>();
		// Collects group 1 of every match in order; the reluctant .*? makes each match stop at its
		// own closing tag.
		for (Matcher m = Pattern.compile(regex).matcher(text); m.find();)
			found.add(m.group(1));
		return found;
	}

	static List<String> ids(String results) {
		return all("<ID>(.*?)</ID>", results);
	}

	static List<String> keys(String results) {
		return all("<key>(.*?)</key>", results);
	}

	/** The records of a query's result set: ObjectID|title. */
	static List<String> query(EndpointReferenceType epr, String query) throws Exception {
		// The port returns a result-set URI. Each get waits up to 5 s, and a null ends the loop.
		ForwardReader<GenericRecord> reader = new ForwardReader<GenericRecord>(new URI(port(epr).query(query)));
		List<String> out = new ArrayList<String>();
		for (GenericRecord r; (r = reader.get(5, TimeUnit.SECONDS)) != null;)
			out.add(((StringField) r.getField(0)).getPayload() + "|" + ((StringField) r.getField(1)).getPayload());
		return out;
	}

	static int keyCount(EndpointReferenceType epr, int i) throws Exception {
		// i follows the key description order, so 0 counts title and 1 counts year.
		return resource(epr).getKeyCount()[i].getCount();
	}

	@Test
	public void createResourceTakesKeysFieldsAndCollectionsFromTheManager() throws Exception {
		// The lookup is created with the index ID alone, so everything checked below must come
		// from this manager.
		manager("lk-create", "p:title", "s:year");
		EndpointReferenceType epr = lookup("lk-create");
		ForwardIndexLookupResource r = resource(epr);
		assertEquals("lk-create", r.getIndexID());
		assertEquals(2, r.getKeyDescription().length);
		assertEquals("title", r.getKeyDescription()[0].getKeyName());
		assertEquals("lookup-int", r.getKeyDescription()[1].getIndexTypeID());
		for (KeyCountType count : r.getKeyCount())
			assertEquals(0, count.getCount());
		assertEquals(0, port(epr).getCount("year"));
		assertArrayEquals(new String[] { "p:title", "s:year" }, r.getFields());
		assertArrayEquals(new String[] { "c1", "c2" }, r.getCollectionID());
		try {
			// lk-none has no manager and no keys were given, so creation must fault.
			lookup("lk-none");
			fail("a lookup of an index without a manager and without its keys");
		} catch (CYTATOFault expected) {
		}
	}

	@Test
	public void anAdditionReachesTheLookupWhoseLookupsCountAndQueryAnswerFromIt() throws Exception {
		EndpointReferenceType manager = manager("lk-add", "p:title");
		EndpointReferenceType epr = lookup("lk-add");
		// Two rowset files carrying three documents, so the wait is for 3.
		delta(manager, DeltaActionType.Addition, insert("d1", "alpha", "2001", "d2", "beta", "2005"), insert("d3", "gamma", "2010"));
		awaitDocuments(epr, 3);
		ForwardIndexLookupPortType p = port(epr);
		// keysOnly returns only the key, keysData adds the document's ID and fields, and dataOnly
		// the data alone.
		assertEquals("<results><result><key>2005</key></result></results>", p.getEQ("year", "2005", keysOnly));
		assertEquals("<results><result><key>beta</key><data><ID>d2</ID><FIELD name=\"title\">beta</FIELD></data></result></results>", p.getEQ("title", "beta", keysData));
		// getGE on 2005 returns d2 and d3 in ascending order.
		assertEquals(Arrays.asList("d2", "d3"), ids(p.getGE("year", "2005", dataOnly)));
		// With false, getAll returns keys in descending order: gamma, beta, alpha.
		assertEquals(Arrays.asList("gamma", "beta", "alpha"), keys(p.getAll("title", false, keysOnly)));
		assertEquals(Arrays.asList("d1", "d2", "d3"), ids(p.getAll("year", true, dataOnly)));
		assertEquals(3, p.getCount("title"));
		assertEquals(3, keyCount(epr, 1));
		// Only years 2005 and 2010 exceed 2003, so d1 is left out.
		assertEquals(Arrays.asList("d2|beta", "d3|gamma"), query(epr, "year > \"2003\""));
		try {
			p.getCount("author");
			fail("a count of an unknown key");
		} catch (CYTATOFault expected) {
		}
	}

	@Test
	public void aDeletionRemovesItsDocuments() throws Exception {
		EndpointReferenceType manager = manager("lk-del");
		EndpointReferenceType epr = lookup("lk-del");
		// rowsets at the zip's root each keep their file
		listDelta(manager, DeltaActionType.Addition, "", insert("d1", "alpha", "2001"), insert("d2", "beta", "2005"), insert("d3", "gamma", "2010"));
		// Removes two of the three, leaving 1 document.
		delta(manager, DeltaActionType.Deletion, remove("d2", "d3"));
		awaitDocuments(epr, 1);
		assertEquals(Arrays.asList("d1"), ids(port(epr).getAll("year", true, dataOnly)));
		assertEquals(1, port(epr).getCount("title"));
	}

	@Test
	public void aLateLookupCatchesUpInOrderAndAnEarlyOneConnectsWhenItsManagerIsCreated() throws Exception {
		EndpointReferenceType manager = manager("lk-late", "p:title");
		// d1 is listed twice and d2 is deleted later, so only merging in list order yields a
		// single document d1 titled new.
		delta(manager, DeltaActionType.Addition, insert("d1", "old", "2001", "d2", "beta", "2005"));
		delta(manager, DeltaActionType.Addition, insert("d1", "new", "2002"));
		delta(manager, DeltaActionType.Deletion, remove("d2"));
		// The lookup is created after all three deltas are listed, so it has to catch up from the
		// manager's list.
		EndpointReferenceType late = lookup("lk-late");
		awaitDocuments(late, 1);
		assertEquals(Arrays.asList("d1|new"), query(late, "year > \"2000\""));

		// Created with KEYS before any lk-early manager exists; the manager created next must then
		// feed it deltas.
		EndpointReferenceType early = lookup("lk-early", KEYS);
		EndpointReferenceType created = manager("lk-early", "p:title");
		delta(created, DeltaActionType.Addition, insert("d9", "omega", "1999"));
		awaitDocuments(early, 1);
		assertEquals(Arrays.asList("d9|omega"), query(early, "title = \"omega\""));
	}

	@Test
	public void aLookupIsReloadedWithItsDataCountsAndMergedListAndGoesOnMerging() throws Exception {
		EndpointReferenceType manager = manager("lk-reload", "p:title");
		EndpointReferenceType epr = lookup("lk-reload");
		// The length is read before any merge so that awaitStored can detect the write that
		// follows it.
		long stored = state(epr).length();
		String first = delta(manager, DeltaActionType.Addition, insert("d1", "alpha", "2001", "d2", "beta", "2005"));
		awaitDocuments(epr, 2);
		awaitStored(epr, stored);

		// The redeployed node reloads the lookup from its file, and the checks run without
		// waiting, so the reload alone must restore data and counts.
		deploy(true);
		assertEquals(2, documents(epr));
		assertEquals(2, keyCount(epr, 0));
		assertEquals(Arrays.asList("d1", "d2"), ids(port(epr).getAll("title", true, dataOnly)));
		// The merged list came back too: the first delta, gone from storage now, is not merged again.
		assertTrue(new File(GHNContext.getNodeDir(), "storage/cytato/Index/StorageHandler/" + first).delete());
		// Only d2 should remain, so a count of 1 shows this delta merged without the first one
		// being fetched again.
		delta(manager, DeltaActionType.Deletion, remove("d1"));
		awaitDocuments(epr, 1);
		assertEquals(Arrays.asList("d2|beta"), query(epr, "year > \"2000\""));
	}

	@Test
	public void theIndexRemovalNotificationRemovesTheLookup() throws Exception {
		EndpointReferenceType manager = manager("lk-remove");
		EndpointReferenceType epr = lookup("lk-remove");
		assertTrue(state(epr).exists());
		// Fully destroying the manager removes the index, and the lookup is expected to remove
		// itself in turn.
		new CYTATOProviderServiceAddressingLocator().getCYTATOProviderPort(manager).destroy(new Destroy());
		// Polls the home until no resource has the lookup's key.
		await("the removal", () -> ForwardIndexLookupContext.getPortTypeContext().getWSHome().getResources().stream()
				.noneMatch(r -> r.getID().equals(epr.getResourceKey())));
		assertFalse(state(epr).exists());
		try {
			port(epr).getCount("title");
			fail("the removed lookup answered");
		} catch (CYTATOFault expected) {
		}
	}

	@Test
	public void aGapInTheNotificationsIsFilledFromTheManager() throws Exception {
		EndpointReferenceType manager = manager("lk-gap");
		EndpointReferenceType epr = lookup("lk-gap");
		long stored = state(epr).length();
		delta(manager, DeltaActionType.Addition, insert("d1", "alpha", "2001"));
		awaitDocuments(epr, 1);
		awaitStored(epr, stored);
		// While the lookup service is down, a delta is listed without the lookup hearing of it.
		deploy(false);
		delta(manager, DeltaActionType.Addition, insert("d2", "beta", "2002"));
		// Right after the restart the count is still 1, so the delta listed during the outage has
		// not been merged yet.
		deploy(true);
		assertEquals(1, documents(epr));
		// Merging this delta must also bring in the skipped d2, giving 3 documents in ID order d1,
		// d2, d3.
		delta(manager, DeltaActionType.Addition, insert("d3", "gamma", "2003"));
		awaitDocuments(epr, 3);
		assertEquals(Arrays.asList("d1", "d2", "d3"), ids(port(epr).getAll("year", true, dataOnly)));
	}

	@Test
	public void aDivergingManagerListClearsTheLookupWhichRebuildsFromIt() throws Exception {
		EndpointReferenceType first = manager("lk-div");
		EndpointReferenceType epr = lookup("lk-div");
		delta(first, DeltaActionType.Addition, insert("d1", "alpha", "2001", "d2", "beta", "2002"));
		awaitDocuments(epr, 2);
		// The manager goes, leaving the index; a new manager of the index starts an empty list.
		new ForwardIndexManagementServiceAddressingLocator().getForwardIndexManagementPortTypePort(first).destroyPartially(new DestroyPartially());
		// A new manager of the same index starts an empty list, which the lookup must detect,
		// clearing itself to 0 documents.
		EndpointReferenceType second = manager("lk-div");
		awaitDocuments(epr, 0);
		// Cleared, the lookup answers with an empty results element.
		assertEquals("<results></results>", port(epr).getAll("title", true, keysOnly));
		delta(second, DeltaActionType.Addition, insert("d3", "gamma", "2003"));
		awaitDocuments(epr, 1);
		assertEquals(Arrays.asList("d3"), ids(port(epr).getAll("title", true, dataOnly)));
	}
}
