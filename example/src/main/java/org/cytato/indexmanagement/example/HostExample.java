/*
 * Deploys the index services into the node through GHNContext, then drives them as a remote client
 * would. Each call goes through an EndpointReferenceType and the matching addressing locator's
 * port. deploy runs first, because every later step looks up the factory and service names it
 * registered. The forward index made by forwardIndexManagement is shared: its response feeds
 * forwardIndexLookup and its ID feeds incrementalIndexUpdater, so main keeps that order. Data also
 * passes between steps outside the calls: XML files written into the generic-resource query folder
 * give a key type and an XSLT, and storage holds the zipped delta that putDelta uploads and the
 * lookup replicates.
 */
package org.cytato.indexmanagement.example;

import gr.uoa.di.madgik.grs.reader.ForwardReader;
import gr.uoa.di.madgik.grs.record.GenericRecord;
import gr.uoa.di.madgik.grs.record.field.StringField;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.CYTATOStatefulPortTypeContext;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.common.core.informationsystem.client.queries.GCUBEGenericResourceQuery;
import org.cytato.common.core.types.VOID;
import org.cytato.common.scope.api.ScopeProvider;
import org.cytato.contentmanagement.gcubedocumentlibrary.views.MetadataView;
import org.cytato.contentmanager.storageclient.wrapper.AccessType;
import org.cytato.contentmanager.storageclient.wrapper.StorageClient;
import org.cytato.datatransformation.datatransformationservice.DataTransformationService;
import org.cytato.indexmanagement.forwardindexlookup.ForwardIndexLookupContext;
import org.cytato.indexmanagement.forwardindexlookup.ForwardIndexLookupFactoryService;
import org.cytato.indexmanagement.forwardindexlookup.ForwardIndexLookupResource;
import org.cytato.indexmanagement.forwardindexlookup.ForwardIndexLookupResourceHome;
import org.cytato.indexmanagement.forwardindexlookup.ForwardIndexLookupResourcePersistenceDelegate;
import org.cytato.indexmanagement.forwardindexlookup.ForwardIndexLookupService;
import org.cytato.indexmanagement.forwardindexlookup.stubs.ForwardIndexLookupPortType;
import org.cytato.indexmanagement.forwardindexlookup.stubs.service.ForwardIndexLookupFactoryServiceAddressingLocator;
import org.cytato.indexmanagement.forwardindexlookup.stubs.service.ForwardIndexLookupServiceAddressingLocator;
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
import org.cytato.indexmanagement.forwardindexmanagement.stubs.StringArray;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.service.ForwardIndexManagementFactoryServiceAddressingLocator;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.service.ForwardIndexManagementServiceAddressingLocator;
import org.cytato.indexmanagement.forwardindexupdater.ForwardIndexUpdaterService;
import org.cytato.indexmanagement.fulltextindexmanagement.FullTextIndexManagementService;
import org.cytato.indexmanagement.fulltextindexupdater.FullTextIndexUpdaterService;
import org.cytato.indexmanagement.geoindexmanagement.GeoIndexManagementFactoryService;
import org.cytato.indexmanagement.geoindexmanagement.GeoIndexManagementResource;
import org.cytato.indexmanagement.geoindexmanagement.GeoIndexManagementResourceHome;
import org.cytato.indexmanagement.geoindexmanagement.GeoIndexManagementResourcePersistenceDelegate;
import org.cytato.indexmanagement.geoindexmanagement.GeoIndexManagementService;
import org.cytato.indexmanagement.geoindexmanagement.StatefulContext;
import org.cytato.indexmanagement.geoindexmanagement.stubs.GeoIndexManagementPortType;
import org.cytato.indexmanagement.geoindexmanagement.stubs.service.GeoIndexManagementFactoryServiceAddressingLocator;
import org.cytato.indexmanagement.geoindexmanagement.stubs.service.GeoIndexManagementServiceAddressingLocator;
import org.cytato.indexmanagement.geoindexupdater.GeoIndexUpdaterService;
import org.cytato.indexmanagement.incrementalindexupdater.IncrementalIndexUpdaterService;
import org.cytato.indexmanagement.incrementalindexupdater.stubs.ForwardIndexingParams;
import org.cytato.indexmanagement.incrementalindexupdater.stubs.IncrementalIndexUpdaterPortType;
import org.cytato.indexmanagement.incrementalindexupdater.stubs.service.IncrementalIndexUpdaterServiceAddressingLocator;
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

	/**
	 * Each name is used twice: once to deploy the factory or service and once as the address of
	 * the EPR the client calls. Both uses must match exactly.
	 */
	static final String FORWARD_FACTORY = "cytato/indexmanagement/forwardindexmanagement/ForwardIndexManagementFactory";
	static final String GEO_FACTORY = "cytato/indexmanagement/geoindexmanagement/GeoIndexManagementFactory";
	static final String LOOKUP_FACTORY = "cytato/indexmanagement/forwardindexlookup/ForwardIndexLookupFactory";
	static final String UPDATER = "cytato/indexmanagement/incrementalindexupdater/IncrementalIndexUpdater";

	public static void main(String[] args) throws Exception {
		// The property is set before anything is deployed, so the updater's context sees the
		// interval of 100 from its start.
		System.setProperty(org.cytato.indexmanagement.incrementalindexupdater.ServiceContext.CHECK_INTERVAL_PROPERTY, "100");
		deploy();
		// The response is kept because both its EPR and its index ID are needed by later steps.
		CreateResourceResponse forwardIndex = forwardIndexManagement();
		forwardIndexLookup(forwardIndex);
		geoIndexManagement();
		incrementalIndexUpdater(forwardIndex.getIndexID());
		// The node stops, and with it the lookups' replication threads and the updater's checks.
		System.exit(0);
	}

	/** Deploys every service; the stored resources of an earlier run are reloaded. */
	public static void deploy() throws Exception {
		// The factory is deployed under its name. The stateful context then gets the resource
		// home, resource class, persistence delegate and two services. DeltaListManagementService
		// is bound to the same context, so one EPR reaches both the index port and the delta list
		// port.
		GHNContext.deploy(org.cytato.indexmanagement.forwardindexmanagement.impl.ServiceContext.getContext(), FORWARD_FACTORY,
				new ForwardIndexManagementFactoryService());
		CYTATOStatefulPortTypeContext forward = ForwardIndexManagementContext.getPortTypeContext();
		EndpointReferenceType epr = GHNContext.deploy(forward, new ForwardIndexManagementResourceHome(), ForwardIndexManagementResource.class,
				new ForwardIndexManagementResourcePersistenceDelegate(), new ForwardIndexManagementService(), new DeltaListManagementService(forward));
		// Resources stored by an earlier run are reloaded at deploy, so this count is zero on a
		// first run.
		System.out.println("deployed " + epr + " (" + forward.getWSHome().getResources().size() + " stored resources reloaded)");

		// The geo index follows the same two steps: a factory under GEO_FACTORY, then a stateful
		// context serving the geo index service and its delta list service.
		GHNContext.deploy(org.cytato.indexmanagement.geoindexmanagement.ServiceContext.getContext(), GEO_FACTORY, new GeoIndexManagementFactoryService());
		CYTATOStatefulPortTypeContext geo = StatefulContext.getPortTypeContext();
		epr = GHNContext.deploy(geo, new GeoIndexManagementResourceHome(), GeoIndexManagementResource.class,
				new GeoIndexManagementResourcePersistenceDelegate(), new GeoIndexManagementService(), new DeltaListManagementService(geo));
		System.out.println("deployed " + epr + " (" + geo.getWSHome().getResources().size() + " stored resources reloaded)");
		// The lookups read their key's type from the IS.
		Files.write(new File(GCUBEGenericResourceQuery.folder(), "DateKeyType.xml").toPath(),
				"<index-type><keyField type=\"DATE\" format=\"yyyy-MM-dd\"/></index-type>".getBytes("UTF-8"));
		// The file written just above is named DateKeyType, the type the forward index's key
		// description refers to. It declares a DATE key in yyyy-MM-dd form, which fits tuple dates
		// such as 2009-03-01.
		GHNContext.deploy(org.cytato.indexmanagement.forwardindexlookup.ServiceContext.getContext(), LOOKUP_FACTORY, new ForwardIndexLookupFactoryService());
		epr = GHNContext.deploy(ForwardIndexLookupContext.getPortTypeContext(), new ForwardIndexLookupResourceHome(), ForwardIndexLookupResource.class,
				new ForwardIndexLookupResourcePersistenceDelegate(), new ForwardIndexLookupService());
		System.out.println("deployed " + epr + " (" + ForwardIndexLookupContext.getPortTypeContext().getWSHome().getResources().size() + " stored resources reloaded)");

		// These services deploy themselves through their static deploy methods rather than through
		// GHNContext here.
		FullTextIndexManagementService.deploy();
		DataTransformationService.deploy();
		ForwardIndexUpdaterService.deploy();
		FullTextIndexUpdaterService.deploy();
		GeoIndexUpdaterService.deploy();
		// The updater is deployed after the services it calls.
		GHNContext.deploy(org.cytato.indexmanagement.incrementalindexupdater.ServiceContext.getContext(), UPDATER, new IncrementalIndexUpdaterService());
		System.out.println("deployed " + UPDATER + " and the outside services it calls");
	}

	/** Creates a forward index, reads its information and lists a delta as an updater would; returns what the factory answered. */
	public static CreateResourceResponse forwardIndexManagement() throws Exception {
		// The request names one collection and one key, date, whose type is DateKeyType, the file
		// written during deploy.
		CreateResource request = new CreateResource();
		request.setCollectionID(new String[] { "example-collection" });
		request.setKeyDescription(new KeyDescriptionArray(new KeyDescriptionType[] { new KeyDescriptionType("DateKeyType", "date") }));
		request.setContentType("text/xml");
		// The client reaches the factory with a new EPR built from the same name it was deployed
		// under.
		CreateResourceResponse created = new ForwardIndexManagementFactoryServiceAddressingLocator()
				.getForwardIndexManagementFactoryPortTypePort(new EndpointReferenceType(FORWARD_FACTORY)).createResource(request);
		System.out.println("ForwardIndexManagement created index " + created.getIndexID() + " at " + created.getEndpointReference());

		// The index service is reached at the EPR the factory returned, not at a fixed name.
		ForwardIndexManagementPortType index = new ForwardIndexManagementServiceAddressingLocator()
				.getForwardIndexManagementPortTypePort(created.getEndpointReference());
		GetIndexInformationResponse info = index.getIndexInformation(new GetIndexInformation());
		// The request described one key, so the code reads only element [0] of the returned key
		// description.
		System.out.println("  collections " + Arrays.toString(info.getCollectionID().getArray()) + ", content type "
				+ info.getContentType() + ", key " + info.getKeyDescription().getArray()[0].getKeyName() + " of type "
				+ info.getKeyDescription().getArray()[0].getIndexTypeID());

		// This is the same EPR as the index port, which works because both services were deployed
		// on one context.
		DeltaListManagementPortType deltas = new DeltaListManagementServiceAddressingLocator()
				.getDeltaListManagementPortTypePort(created.getEndpointReference());
		// putDelta runs first, so the zip is in storage before its ID is added to the list as an
		// Addition.
		deltas.addDeltaFile(new DeltaFileInfoType(putDelta(), DeltaActionType.Addition, 2));
		System.out.println("  delta list " + Arrays.toString(deltas.getDeltaFileList(new VOID())) + " in collection "
				+ deltas.getDeltaCollectionID(new VOID()));
		return created;
	}

	/** Puts a zipped delta folder into storage as an updater would; returns its ID. */
	static String putDelta() throws Exception {
		// The zip is a temporary file. Its name also forms the remote path under deltas/.
		File zip = File.createTempFile("example-delta", ".zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// The rowset sits in a folder named delta inside the zip, in the ROWSET/INSERT/TUPLE shape
		// that tuple() builds.
		out.putNextEntry(new ZipEntry("delta/rowset.xml"));
		// The two documents differ in date: doc-1 is 2009-03-01 and doc-2 is 2011-07-15.
		out.write(("<ROWSET><INSERT>" + tuple("doc-1", "2009-03-01", "Spring report") + tuple("doc-2", "2011-07-15", "Summer report")
				+ "</INSERT></ROWSET>").getBytes("UTF-8"));
		out.close();
		// The scope comes from the lookup's service context and is set on ScopeProvider before the
		// storage client is built.
		ScopeProvider.instance.set(org.cytato.indexmanagement.forwardindexlookup.ServiceContext.getContext().getScope().toString());
		// The put returns the stored file's ID, which becomes the delta file's reference in the
		// list.
		String id = new StorageClient("Index", "StorageHandler", "delta", AccessType.SHARED).getClient().put(true).LFile(zip.getPath()).RFile("deltas/" + zip.getName());
		// The local zip is deleted once uploaded; the storage ID is the only reference left.
		zip.delete();
		return id;
	}

	static String tuple(String id, String date, String title) {
		// The values are concatenated without escaping, so an ID, date or title containing < or &
		// would break the rowset. The shown values contain neither.
		return "<TUPLE><ID>" + id + "</ID><KEY><KEYNAME>date</KEYNAME><KEYVALUE>" + date + "</KEYVALUE></KEY><VALUE><FIELD name=\"title\">" + title + "</FIELD></VALUE></TUPLE>";
	}

	/** Creates a lookup of the index, which replicates the index's deltas, and makes one query. */
	public static void forwardIndexLookup(CreateResourceResponse index) throws Exception {
		// The field p:title is added to the index before any lookup exists.
		new ForwardIndexManagementServiceAddressingLocator().getForwardIndexManagementPortTypePort(index.getEndpointReference()).addFields(new StringArray(new String[] { "p:title" }));
		// The lookup's CreateResource shares its simple name with the forward management stub
		// imported above, hence the full name.
		org.cytato.indexmanagement.forwardindexlookup.stubs.CreateResource request = new org.cytato.indexmanagement.forwardindexlookup.stubs.CreateResource();
		request.setIndexID(index.getIndexID());
		EndpointReferenceType epr = new ForwardIndexLookupFactoryServiceAddressingLocator()
				.getForwardIndexLookupFactoryPortTypePort(new EndpointReferenceType(LOOKUP_FACTORY)).createResource(request).getEndpointReference();
		ForwardIndexLookupPortType lookup = new ForwardIndexLookupServiceAddressingLocator().getForwardIndexLookupPortTypePort(epr);
		// This waits at most 200 × 50 ms = 10 s for both date keys of the delta to be replicated.
		// Past that it goes on and prints whatever count it has.
		for (int i = 0; i < 200 && lookup.getCount("date") < 2; i++)
			Thread.sleep(50);
		System.out.println("ForwardIndexLookup created at " + epr + ", " + lookup.getCount("date") + " date keys replicated");
		// Of the delta's two documents, only doc-2 (2011-07-15) lies after 2010-01-01, so one
		// record is expected.
		String query = "date > \"2010-01-01\"";
		// query returns the result set's locator as a string, made into a URI for the reader.
		ForwardReader<GenericRecord> reader = new ForwardReader<GenericRecord>(new URI(lookup.query(query)));
		// Each record is printed as field 0, then field 1 in quotes. The loop ends when get
		// returns null, at the end of the set or after 5 seconds without a record.
		for (GenericRecord r; (r = reader.get(5, TimeUnit.SECONDS)) != null;)
			System.out.println("  query " + query + ": " + ((StringField) r.getField(0)).getPayload() + " \"" + ((StringField) r.getField(1)).getPayload() + "\"");
	}

	/** Creates a geo index and reads its information back. */
	public static void geoIndexManagement() throws Exception {
		// The request sets the index type, collection, geographical system, unit and number of
		// decimals, and all of them are printed back from the index information.
		org.cytato.indexmanagement.geoindexmanagement.stubs.CreateResource request = new org.cytato.indexmanagement.geoindexmanagement.stubs.CreateResource();
		request.setIndexTypeID("ExampleGeoType");
		request.setCollectionID(new String[] { "example-collection" });
		request.setGeographicalSystem("WGS84");
		request.setUnitOfMeasurement("degrees");
		request.setNumberOfDecimals(6);
		// As with the forward index, the factory is reached by a new EPR built from its deployed
		// name.
		org.cytato.indexmanagement.geoindexmanagement.stubs.CreateResourceResponse created = new GeoIndexManagementFactoryServiceAddressingLocator()
				.getGeoIndexManagementFactoryPortTypePort(new EndpointReferenceType(GEO_FACTORY)).createResource(request);
		System.out.println("GeoIndexManagement created index " + created.getIndexID() + " at " + created.getEndpointReference());

		GeoIndexManagementPortType index = new GeoIndexManagementServiceAddressingLocator().getGeoIndexManagementPortTypePort(created.getEndpointReference());
		// The geo service takes VOID for its index information, where the forward service takes a
		// GetIndexInformation request.
		org.cytato.indexmanagement.geoindexmanagement.stubs.GetIndexInformationResponse info = index.getIndexInformation(new VOID());
		System.out.println("  type " + info.getIndexTypeName() + ", collections " + Arrays.toString(info.getCollectionID().getArray()) + ", "
				+ info.getGeographicalSystem() + " in " + info.getUnitOfMeasurement() + " with " + info.getNumberOfDecimals() + " decimals");
	}

	/**
	 * Has the IncrementalIndexUpdater watch the forward index: a document added to its collection
	 * reaches the forward index updater as the rowset the index's XSLT (a generic resource) makes.
	 */
	public static void incrementalIndexUpdater(String indexID) throws Exception {
		// The stylesheet, stored under the name ExampleForwardRowset, turns an article element
		// into one INSERT tuple. @id becomes the ID, date the date key and title the title field,
		// the same shape as tuple().
		Files.write(new File(GCUBEGenericResourceQuery.folder(), "ExampleForwardRowset.xml").toPath(),
				("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:template match=\"/article\">"
						+ "<ROWSET><INSERT><TUPLE><ID><xsl:value-of select=\"@id\"/></ID><KEY><KEYNAME>date</KEYNAME><KEYVALUE><xsl:value-of select=\"date\"/>"
						+ "</KEYVALUE></KEY><VALUE><FIELD name=\"title\"><xsl:value-of select=\"title\"/></FIELD></VALUE></TUPLE></INSERT></ROWSET>"
						+ "</xsl:template></xsl:stylesheet>").getBytes("UTF-8"));
		// These collection changes happen before monitoring starts: doc1 is added and doc2 is
		// removed.
		MetadataView.add("example-collection", "doc1", "<article id=\"doc1\"><title>Inverted files</title><date>2006-01-01</date></article>");
		MetadataView.remove("example-collection", "doc2");
		IncrementalIndexUpdaterPortType updater = new IncrementalIndexUpdaterServiceAddressingLocator()
				.getIncrementalIndexUpdaterPortTypePort(new EndpointReferenceType(UPDATER));
		// The name given here is the one the stylesheet file was written under.
		updater.monitorForwardIndex(new ForwardIndexingParams(indexID, "ExampleForwardRowset"));
		// doc2 is added only after monitoring has started.
		MetadataView.add("example-collection", "doc2", "<article id=\"doc2\"><title>Spatial access methods</title><date>1998-06-01</date></article>");
		// The loop below checks this same list object repeatedly, for at most 100 × 50 ms = 5 s.
		// It can only see new rowsets if received returns a list that fills in as rowsets arrive.
		List<String> rowsets = ForwardIndexUpdaterService.received(indexID);
		for (int i = 0; i < 100 && rowsets.isEmpty(); i++)
			Thread.sleep(50);
		System.out.println("IncrementalIndexUpdater watched index " + indexID + "; the forward index updater got " + rowsets);
		// Monitoring is stopped with the same index ID it was started with.
		updater.stopMonitoring(indexID);
	}
}
