package org.cytato.indexmanagement.storagehandling;

import org.cytato.common.core.contexts.CYTATOStatefulPortTypeContext;
import org.cytato.common.core.faults.CYTATOFault;
import org.cytato.common.core.faults.CYTATOUnrecoverableFault;
import org.cytato.common.core.types.VOID;
import org.cytato.indexmanagement.common.IndexWSResource;
import org.cytato.indexmanagement.storagehandling.stubs.DeltaFileInfoType;
import org.cytato.indexmanagement.storagehandling.stubs.DeltaListManagementPortType;

/**
 * The delta list port type, deployed beside a management port type on its address: each call
 * works on the handler of the management resource the call addresses, once that resource has
 * finished initialising.
 */
public class DeltaListManagementService implements DeltaListManagementPortType {

	private final CYTATOStatefulPortTypeContext context;

	/**
	 * @param context the context of the management port type whose resources own the lists
	 */
	public DeltaListManagementService(CYTATOStatefulPortTypeContext context) {
		this.context = context;
	}

	/** An operation on the addressed resource's handler. */
	private interface Operation<T> {
		T on(DeltaListManagementHandler handler) throws Exception;
	}

	public boolean addDeltaFile(DeltaFileInfoType deltaFileInfo) throws CYTATOFault {
		return call("add the delta " + deltaFileInfo, h -> h.addDeltaFile(deltaFileInfo));
	}

	public DeltaFileInfoType[] getDeltaFileList(VOID request) throws CYTATOFault {
		return call("read the delta list", h -> h.getDeltaFileList());
	}

	public DeltaFileInfoType getDeltaFileInfo(int deltaFileIdx) throws CYTATOFault {
		return call("read delta #" + deltaFileIdx, h -> h.getDeltaFileInfo(deltaFileIdx));
	}

	public String getDeltaCollectionID(VOID request) throws CYTATOFault {
		return call("read the delta collection ID", h -> h.getDeltaCollectionID());
	}

	public String connectLookup(VOID request) throws CYTATOFault {
		return call("connect the lookup", h -> h.connectLookup());
	}

	private <T> T call(String what, Operation<T> operation) throws CYTATOFault {
		try {
			return operation.on(getHandler());
		} catch (Exception e) {
			throw new CYTATOUnrecoverableFault("Failed to " + what + ": " + e);
		}
	}

	private DeltaListManagementHandler getHandler() throws Exception {
		IndexWSResource resource = (IndexWSResource) context.getWSHome().find();
		resource.waitUntilInitialized();
		return ((DeltaListManager) resource).getIndexManagerHandler();
	}
}
