package org.cytato.indexmanagement.geoindexupdater;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cytato.common.core.contexts.CYTATOStatefulPortTypeContext;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.common.core.contexts.StandInServiceContext;
import org.cytato.common.core.types.VOID;
import org.cytato.indexmanagement.geoindexupdater.stubs.CreateResource;
import org.cytato.indexmanagement.geoindexupdater.stubs.CreateResourceResponse;
import org.cytato.indexmanagement.geoindexupdater.stubs.Process;
import org.globus.wsrf.ResourceException;

/**
 * Stand-in for the GeoIndexUpdater service. Its factory (FACTORY) makes an updater resource for a
 * main index; the updater reads the rowsets of the XML result set a process request names and keeps
 * them, in the order read, under the main index's ID, where received gives them; it is destroyed
 * after the update if the request says so.
 */
public class GeoIndexUpdaterService {

	public static final String FACTORY = "cytato/indexmanagement/geoindexupdater/GeoIndexUpdaterFactory";
	public static final StandInServiceContext SERVICE = new StandInServiceContext("cytato/indexmanagement/geoindexupdater", "GeoIndexUpdater", "Index");
	static final CYTATOStatefulPortTypeContext UPDATER = SERVICE.portType("GeoIndexUpdater",
			"http://cytato-system.org/namespaces/indexmanagement/GeoIndexUpdaterService");
	private static final Map<String, List<String>> received = new ConcurrentHashMap<String, List<String>>();

	/** The factory's port type: a new updater's argument is its main index's ID. */
	public static class Factory {
		public CreateResourceResponse createResource(CreateResource request) throws ResourceException {
			return new CreateResourceResponse(StandInServiceContext.create(UPDATER, request.getMainIndexID()).getEPR());
		}
	}

	public static void deploy() {
		GHNContext.deploy(SERVICE, FACTORY, new Factory());
		SERVICE.deploy(UPDATER, StandInServiceContext.Resource.class, new GeoIndexUpdaterService());
	}

	/** The rowsets the updaters of the main index have read. */
	public static List<String> received(String mainIndexID) {
		return StandInServiceContext.kept(received, mainIndexID);
	}

	public VOID process(Process request) throws Exception {
		return StandInServiceContext.update(UPDATER, received, request.getResultSetLocation(), request.isDestroyAfterUpdate());
	}
}
