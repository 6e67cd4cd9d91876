package org.cytato.indexmanagement.fulltextindexupdater;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cytato.common.core.contexts.CYTATOStatefulPortTypeContext;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.common.core.contexts.StandInServiceContext;
import org.cytato.common.core.types.VOID;
import org.cytato.indexmanagement.fulltextindexupdater.stubs.CreateResource;
import org.cytato.indexmanagement.fulltextindexupdater.stubs.CreateResourceResponse;
import org.cytato.indexmanagement.fulltextindexupdater.stubs.DeleteDocuments;
import org.cytato.indexmanagement.fulltextindexupdater.stubs.Process;
import org.globus.wsrf.ResourceException;

/**
 * Stand-in for the FullTextIndexUpdater service. Its factory (FACTORY) makes an updater resource for
 * a main index; the updater reads the rowsets of the XML result set a process request names, and
 * the IDs a deleteDocuments request gives, and keeps them, in the order read, under the main index's
 * ID, where processed and deleted give them; after a process it is destroyed if the request says so.
 */
public class FullTextIndexUpdaterService {

	public static final String FACTORY = "cytato/indexmanagement/fulltextindexupdater/FullTextIndexUpdaterFactory";
	public static final StandInServiceContext SERVICE = new StandInServiceContext("cytato/indexmanagement/fulltextindexupdater", "FullTextIndexUpdater",
			"Index");
	static final CYTATOStatefulPortTypeContext UPDATER = SERVICE.portType("FullTextIndexUpdater",
			"http://cytato-system.org/namespaces/indexmanagement/FullTextIndexUpdaterService");
	private static final Map<String, List<String>> processed = new ConcurrentHashMap<String, List<String>>();
	private static final Map<String, List<String>> deleted = new ConcurrentHashMap<String, List<String>>();

	/** The factory's port type: a new updater's argument is its main index's ID. */
	public static class Factory {
		public CreateResourceResponse createResource(CreateResource request) throws ResourceException {
			return new CreateResourceResponse(StandInServiceContext.create(UPDATER, request.getMainIndexID()).getEPR());
		}
	}

	public static void deploy() {
		GHNContext.deploy(SERVICE, FACTORY, new Factory());
		SERVICE.deploy(UPDATER, StandInServiceContext.Resource.class, new FullTextIndexUpdaterService());
	}

	/** The rowsets the updaters of the main index have read. */
	public static List<String> processed(String mainIndexID) {
		return StandInServiceContext.kept(processed, mainIndexID);
	}

	/** The IDs of the documents the updaters of the main index were asked to delete. */
	public static List<String> deleted(String mainIndexID) {
		return StandInServiceContext.kept(deleted, mainIndexID);
	}

	public VOID process(Process request) throws Exception {
		return StandInServiceContext.update(UPDATER, processed, request.getResultSetLocation(), request.isDestroyAfterUpdate());
	}

	public VOID deleteDocuments(DeleteDocuments request) throws Exception {
		StandInServiceContext.Resource updater = (StandInServiceContext.Resource) UPDATER.getWSHome().find();
		deleted((String) updater.getArg(0)).addAll(Arrays.asList(request.getDocument()));
		return new VOID();
	}
}
