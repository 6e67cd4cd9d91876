package org.cytato.indexmanagement.incrementalindexupdater;

import org.cytato.common.core.contexts.CYTATOServiceContext;
import org.cytato.common.core.scope.CYTATOScope;
import org.cytato.common.core.utils.handlers.CYTATOServiceClient;

/**
 * Service context for the IncrementalIndexUpdater service: the scope in which running instances are
 * looked up, the caches of the running instances of the services it calls, and the interval between
 * two checks of the watched resources.
 */
public class ServiceContext extends CYTATOServiceContext {

	/** The system property giving the interval between two checks, in milliseconds. */
	public static final String CHECK_INTERVAL_PROPERTY = "cytato.incrementalindexupdater.interval";

	/**
	 * The only instance; the constructor is private, so every caller shares this context and its
	 * caches.
	 */
	private static ServiceContext singleton = new ServiceContext();

	/**
	 * One cache of running instances per called service, static and shared by every resource
	 * handler that uses this context.
	 */
	private static final CYTATOServiceClient dtsRICache = new CYTATOServiceClient();
	private static final CYTATOServiceClient ftiUpdaterRICache = new CYTATOServiceClient();
	private static final CYTATOServiceClient fwiUpdaterRICache = new CYTATOServiceClient();
	private static final CYTATOServiceClient geoIUpdaterRICache = new CYTATOServiceClient();

	private ServiceContext() {
	}

	public static ServiceContext getContext() {
		return singleton;
	}

	protected String getJNDIName() {
		return "cytato/indexmanagement/incrementalindexupdater";
	}

	/** The scope in which the running instances of other services are looked up. */
	public CYTATOScope getRIScope() {
		return getScope();
	}

	/** The interval between two checks, in milliseconds: the system property, else a minute. */
	public long getCheckInterval() {
		// Read on every call, so a changed property applies to the next check. For example,
		// "30000" gives 30 seconds. A non-numeric value throws NumberFormatException.
		return Long.parseLong(System.getProperty(CHECK_INTERVAL_PROPERTY, "60000"));
	}

	public static CYTATOServiceClient getDTSRICache() {
		return dtsRICache;
	}

	public static CYTATOServiceClient getFTIUpdaterRICache() {
		return ftiUpdaterRICache;
	}

	public static CYTATOServiceClient getFWIUpdaterRICache() {
		return fwiUpdaterRICache;
	}

	public static CYTATOServiceClient getGeoIUpdaterRICache() {
		return geoIUpdaterRICache;
	}
}
