/*
 * Serves the delta list operations for whichever management resource a call addresses. Each
 * operation finds that resource, waits until it has finished initialising, and hands the call to
 * the DeltaListManagementHandler the resource owns. Any exception on the way is logged and
 * rethrown as a CYTATOUnrecoverableFault carrying the exception's text, so callers see no other
 * failure type; this covers the lookup, the wait, a cast and the handler itself.
 */
package org.cytato.indexmanagement.storagehandling;

import org.cytato.common.core.contexts.CYTATOStatefulPortTypeContext;
import org.cytato.common.core.faults.CYTATOFault;
import org.cytato.common.core.faults.CYTATOUnrecoverableFault;
import org.cytato.common.core.types.VOID;
import org.cytato.common.core.utils.logging.CYTATOLog;
import org.cytato.indexmanagement.common.IndexWSResource;
import org.cytato.indexmanagement.storagehandling.stubs.DeltaFileInfoType;
import org.cytato.indexmanagement.storagehandling.stubs.DeltaListManagementPortType;

/**
 * The delta list port type, deployed beside a management port type on its address: each call
 * works on the handler of the management resource the call addresses, once that resource has
 * finished initialising.
 */
public class DeltaListManagementService implements DeltaListManagementPortType {

	private static CYTATOLog logger = new CYTATOLog(DeltaListManagementService.class);

	/**
	 * The management port type's context; getHandler finds the called resource through its home.
	 */
	private final CYTATOStatefulPortTypeContext context;

	/**
	 * @param context the context of the management port type whose resources own the lists
	 */
	public DeltaListManagementService(CYTATOStatefulPortTypeContext context) {
		this.context = context;
	}

	/**
	 * A delta the resource refuses comes back as false, not as a fault. A fault means an
	 * exception, for example one from store, which can come after the delta was already listed and
	 * announced.
	 */
	public boolean addDeltaFile(DeltaFileInfoType deltaFileInfo) throws CYTATOFault {
		try {
			return getHandler().addDeltaFile(deltaFileInfo);
		} catch (Exception e) {
			logger.error("Failed to add the delta " + deltaFileInfo, e);
			throw new CYTATOUnrecoverableFault("Failed to add the delta " + deltaFileInfo + ": " + e);
		}
	}

	public DeltaFileInfoType[] getDeltaFileList(VOID request) throws CYTATOFault {
		try {
			return getHandler().getDeltaFileList();
		} catch (Exception e) {
			logger.error("Failed to read the delta list", e);
			throw new CYTATOUnrecoverableFault("Failed to read the delta list: " + e);
		}
	}

	/**
	 * An index outside the list makes the handler's list lookup throw, and that reaches the caller
	 * as a fault.
	 */
	public DeltaFileInfoType getDeltaFileInfo(int deltaFileIdx) throws CYTATOFault {
		try {
			return getHandler().getDeltaFileInfo(deltaFileIdx);
		} catch (Exception e) {
			logger.error("Failed to read delta #" + deltaFileIdx, e);
			throw new CYTATOUnrecoverableFault("Failed to read delta #" + deltaFileIdx + ": " + e);
		}
	}

	public String getDeltaCollectionID(VOID request) throws CYTATOFault {
		try {
			return getHandler().getDeltaCollectionID();
		} catch (Exception e) {
			logger.error("Failed to read the delta collection ID", e);
			throw new CYTATOUnrecoverableFault("Failed to read the delta collection ID: " + e);
		}
	}

	public String connectLookup(VOID request) throws CYTATOFault {
		try {
			return getHandler().connectLookup();
		} catch (Exception e) {
			logger.error("Failed to connect the lookup", e);
			throw new CYTATOUnrecoverableFault("Failed to connect the lookup: " + e);
		}
	}

	/**
	 * Both casts assume the found resource is an IndexWSResource that also implements
	 * DeltaListManager; a resource of any other kind throws ClassCastException here, which callers
	 * receive as a fault.
	 */
	private DeltaListManagementHandler getHandler() throws Exception {
		IndexWSResource resource = (IndexWSResource) context.getWSHome().find();
		resource.waitUntilInitialized();
		return ((DeltaListManager) resource).getIndexManagerHandler();
	}
}
