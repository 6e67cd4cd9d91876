package org.cytato.indexmanagement.incrementalindexupdater;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.cytato.common.core.contexts.CYTATOServiceContext;
import org.cytato.common.core.faults.CYTATOFault;
import org.cytato.common.core.faults.CYTATOUnrecoverableFault;
import org.cytato.common.core.porttypes.CYTATOPortType;
import org.cytato.common.core.types.VOID;
import org.cytato.common.core.utils.logging.CYTATOLog;
import org.cytato.indexmanagement.incrementalindexupdater.indexresourcehandlers.ForwardIndexResourceHandler;
import org.cytato.indexmanagement.incrementalindexupdater.indexresourcehandlers.FullTextIndexResourceHandler;
import org.cytato.indexmanagement.incrementalindexupdater.indexresourcehandlers.GeoIndexResourceHandler;
import org.cytato.indexmanagement.incrementalindexupdater.indexresourcehandlers.MonitoredResource;
import org.cytato.indexmanagement.incrementalindexupdater.indexresourcehandlers.MonitoredResourceHandler;
import org.cytato.indexmanagement.incrementalindexupdater.stubs.ForwardIndexingParams;
import org.cytato.indexmanagement.incrementalindexupdater.stubs.FullTextIndexingParams;
import org.cytato.indexmanagement.incrementalindexupdater.stubs.GeoIndexingParams;

/**
 * This class implements the IncrementalIndexUpdater port type: it keeps the watched indexes up to
 * date. For an index to watch, the handler of its type is built and initialized from the params,
 * its monitored resource initialized, and the handler stored (MonitoredResourceHandler.store) in the
 * file handlers/INDEX-ID under the service's persistence root. The indexes watching one resource (one
 * ID) share one monitored resource, initialized once and cleaned up when the last of them stops.
 * Every watched resource is checked once at the context's check interval and the modifications found
 * are handed to each of its handlers. When the service is deployed again (a new object of this class),
 * the stored handlers are loaded and their resources watched from their stored state.
 */
public class IncrementalIndexUpdaterService extends CYTATOPortType implements Closeable {

	private static CYTATOLog logger = new CYTATOLog(IncrementalIndexUpdaterService.class);

	/** A watched index: its handler and the resource it monitors, shared with the other indexes watching it. */
	private static class Watch {
		/**
		 * Several Watch objects may share one MonitoredResource instance, the one watchedResource
		 * found.
		 */
		final MonitoredResourceHandler handler;
		final MonitoredResource resource;

		Watch(MonitoredResourceHandler handler, MonitoredResource resource) {
			this.handler = handler;
			this.resource = resource;
		}
	}

	/** The watched indexes by ID; their checks and changes hold its lock. */
	private final Map<String, Watch> watches = new LinkedHashMap<String, Watch>();
	/**
	 * A single daemon thread, so checks never overlap and do not keep the JVM alive.
	 */
	private final ScheduledExecutorService checker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "IncrementalIndexUpdater");
			t.setDaemon(true);
			return t;
		}
	});

	/** Loads the stored handlers and starts checking. */
	public IncrementalIndexUpdaterService() {
		// listFiles returns null when the folder cannot be read, and then nothing is loaded.
		File[] stored = handlersFolder().listFiles();
		if (stored != null)
			for (File file : stored)
				try {
					ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
					try {
						// Loaded handlers are not stored again, because their file already exists.
						watch(MonitoredResourceHandler.load(ois), true);
					} finally {
						ois.close();
					}
				} catch (Exception e) {
					// A file that fails to load is logged and left in place. The remaining files
					// still load.
					logger.error("Failed to load the stored handler " + file, e);
				}
		// In milliseconds, and it must be positive or scheduling throws IllegalArgumentException.
		// With 60000, the first check runs a minute after construction and each later one a minute
		// after the previous ends.
		long interval = ServiceContext.getContext().getCheckInterval();
		checker.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				check();
			}
		}, interval, interval, TimeUnit.MILLISECONDS);
	}

	public VOID monitorForwardIndex(ForwardIndexingParams params) throws CYTATOFault {
		return monitor(new ForwardIndexResourceHandler(), params);
	}

	public VOID monitorFullTextIndex(FullTextIndexingParams params) throws CYTATOFault {
		return monitor(new FullTextIndexResourceHandler(), params);
	}

	public VOID monitorGeoIndex(GeoIndexingParams params) throws CYTATOFault {
		return monitor(new GeoIndexResourceHandler(), params);
	}

	/** Stops watching the index and removes its stored handler and its resource's stored state. */
	public VOID stopMonitoring(String indexID) throws CYTATOFault {
		synchronized (watches) {
			// Removed first, so that watchedResource below sees only other indexes' watches.
			Watch watch = watches.remove(indexID);
			if (watch == null)
				throw new CYTATOUnrecoverableFault("The index " + indexID + " is not watched");
			// Cleaned up only when no other index still watches the same resource.
			if (watchedResource(watch.resource) == null)
				watch.resource.cleanUp();
			// The file carries the same name that watch stored it under.
			new File(handlersFolder(), indexID).delete();
		}
		return new VOID();
	}

	private VOID monitor(MonitoredResourceHandler handler, Object params) throws CYTATOFault {
		try {
			// initialize runs outside the lock. Only watch takes it.
			handler.initialize(params);
			watch(handler, false);
		} catch (CYTATOFault e) {
			throw e;
		} catch (Exception e) {
			logger.error("Failed to watch the index " + handler.getIndexID(), e);
			throw new CYTATOUnrecoverableFault("Failed to watch the index " + handler.getIndexID() + ": " + e);
		}
		return new VOID();
	}

	/**
	 * Watches the handler's monitored resource, the one already watched for another index if any,
	 * else initialized (from its stored state if loaded); a new handler is stored.
	 */
	private void watch(MonitoredResourceHandler handler, boolean loaded) throws Exception {
		// Taken before the lock. Equality with the watched resources decides whether it is shared.
		MonitoredResource resource = handler.getMonitoredResource();
		synchronized (watches) {
			MonitoredResource watched = watchedResource(resource);
			// Only the first index on a resource initializes it. Later ones drop their own
			// instance for the shared one.
			if (watched == null)
				resource.firstTimeInitialization(loaded);
			else
				resource = watched;
			if (!loaded) {
				// The file is named by the index ID, so watching the same ID again overwrites both
				// its file and its map entry.
				ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(handlersFolder(), handler.getIndexID())));
				try {
					handler.store(oos);
				} finally {
					oos.close();
				}
			}
			// Put last, so an exception above leaves the index unwatched.
			watches.put(handler.getIndexID(), new Watch(handler, resource));
		}
	}

	/** The watched resource equal to this one (of the same ID), or null. */
	private MonitoredResource watchedResource(MonitoredResource resource) {
		// A linear scan by equals. The first match is the shared instance.
		for (Watch watch : watches.values())
			if (watch.resource.equals(resource))
				return watch.resource;
		return null;
	}

	/** Checks every watched resource once, handing the modifications found to each of its handlers. */
	private void check() {
		synchronized (watches) {
			// Grouped by resource, so each shared resource is checked once per run, in the order
			// the watches were added.
			Map<MonitoredResource, List<MonitoredResourceHandler>> handlers = new LinkedHashMap<MonitoredResource, List<MonitoredResourceHandler>>();
			for (Watch watch : watches.values()) {
				if (!handlers.containsKey(watch.resource))
					handlers.put(watch.resource, new ArrayList<MonitoredResourceHandler>());
				handlers.get(watch.resource).add(watch.handler);
			}
			for (Map.Entry<MonitoredResource, List<MonitoredResourceHandler>> entry : handlers.entrySet())
				try {
					// A null result means there is nothing to hand on.
					ResourceModificationList modifications = entry.getKey().checkForModifications();
					if (modifications != null)
						for (MonitoredResourceHandler handler : entry.getValue())
							handler.onMonitoredResourceModified(modifications);
				} catch (Exception e) {
					// A failure is logged and the other resources are still checked. A handler
					// that throws skips the remaining handlers of that resource for this run.
					logger.error("Failed to check " + entry.getKey().getID(), e);
				}
		}
	}

	/** Stops checking, after the check under way if any. */
	public void close() {
		checker.shutdown();
		try {
			// Waits at most one minute. A check still running after that is not stopped.
			checker.awaitTermination(1, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can see it.
			Thread.currentThread().interrupt();
		}
	}

	private static File handlersFolder() {
		File folder = new File(ServiceContext.getContext().getPersistenceRoot(), "handlers");
		// Created if missing on every call.
		folder.mkdirs();
		return folder;
	}

	protected CYTATOServiceContext getServiceContext() {
		return ServiceContext.getContext();
	}
}
