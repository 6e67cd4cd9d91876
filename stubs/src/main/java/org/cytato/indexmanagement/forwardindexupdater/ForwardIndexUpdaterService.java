package org.cytato.indexmanagement.forwardindexupdater;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cytato.common.core.contexts.CYTATOStatefulPortTypeContext;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.common.core.contexts.StandInServiceContext;
import org.cytato.common.core.types.VOID;
import org.cytato.indexmanagement.forwardindexupdater.stubs.CreateResource;
import org.cytato.indexmanagement.forwardindexupdater.stubs.CreateResourceResponse;
import org.globus.wsrf.ResourceException;

/**
 * Stand-in for the ForwardIndexUpdater service. Its factory (FACTORY) makes an updater resource for
 * a main index; the updater reads the rowsets of each XML result set it is given and keeps them, in
 * the order read, under the main index's ID, where received gives them.
 */
public class ForwardIndexUpdaterService {

	public static final String FACTORY = "cytato/indexmanagement/forwardindexupdater/ForwardIndexUpdaterFactory";
	public static final StandInServiceContext SERVICE = new StandInServiceContext("cytato/indexmanagement/forwardindexupdater", "ForwardIndexUpdater",
			"Index");
	static final CYTATOStatefulPortTypeContext UPDATER = SERVICE.portType("ForwardIndexUpdater",
			"http://cytato-system.org/namespaces/indexmanagement/ForwardIndexUpdaterService");
	private static final Map<String, List<String>> received = new ConcurrentHashMap<String, List<String>>();

	/** The factory's port type: a new updater's argument is its main index's ID. */
	public static class Factory {
		public CreateResourceResponse createResource(CreateResource request) throws ResourceException {
			return new CreateResourceResponse(StandInServiceContext.create(UPDATER, request.getMainIndexID()).getEPR());
		}
	}

	public static void deploy() {
		GHNContext.deploy(SERVICE, FACTORY, new Factory());
		SERVICE.deploy(UPDATER, StandInServiceContext.Resource.class, new ForwardIndexUpdaterService());
	}

	/** The rowsets the updaters of the main index have read. */
	public static List<String> received(String mainIndexID) {
		return StandInServiceContext.kept(received, mainIndexID);
	}

	public VOID processResultSet(String resultSetLocator) throws Exception {
		return StandInServiceContext.update(UPDATER, received, resultSetLocator, false);
	}
}
