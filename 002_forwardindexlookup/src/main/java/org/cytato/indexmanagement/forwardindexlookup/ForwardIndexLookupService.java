package org.cytato.indexmanagement.forwardindexlookup;

import org.cytato.common.core.faults.CYTATOFault;
import org.cytato.common.core.faults.CYTATOUnrecoverableFault;
import org.cytato.common.core.utils.logging.CYTATOLog;
import org.cytato.indexmanagement.forwardindexlookup.stubs.ResultType;

/**
 * This class implements the ForwardIndexLookup port type operations on the lookup resource the
 * call addresses. A failure, such as an unknown key or a malformed query, is an unrecoverable fault.
 */
public class ForwardIndexLookupService {

	private static CYTATOLog logger = new CYTATOLog(ForwardIndexLookupService.class);

	/** An operation on the addressed resource. */
	private interface Operation<T> {
		T on(ForwardIndexLookupResource resource) throws Exception;
	}

	public String getEQ(String keyName, String key, ResultType resultType) throws CYTATOFault {
		return call(r -> r.getEQ(keyName, key, resultType));
	}

	public String getGE(String keyName, String key, ResultType resultType) throws CYTATOFault {
		return call(r -> r.getGE(keyName, key, resultType));
	}

	public String getGT(String keyName, String key, ResultType resultType) throws CYTATOFault {
		return call(r -> r.getGT(keyName, key, resultType));
	}

	public String getLE(String keyName, String key, ResultType resultType) throws CYTATOFault {
		return call(r -> r.getLE(keyName, key, resultType));
	}

	public String getLT(String keyName, String key, ResultType resultType) throws CYTATOFault {
		return call(r -> r.getLT(keyName, key, resultType));
	}

	public String getGEandLE(String keyName, String keyG, String keyL, ResultType resultType) throws CYTATOFault {
		return call(r -> r.getGEandLE(keyName, keyG, keyL, resultType));
	}

	public String getGTandLE(String keyName, String keyG, String keyL, ResultType resultType) throws CYTATOFault {
		return call(r -> r.getGTandLE(keyName, keyG, keyL, resultType));
	}

	public String getGEandLT(String keyName, String keyG, String keyL, ResultType resultType) throws CYTATOFault {
		return call(r -> r.getGEandLT(keyName, keyG, keyL, resultType));
	}

	public String getGTandLT(String keyName, String keyG, String keyL, ResultType resultType) throws CYTATOFault {
		return call(r -> r.getGTandLT(keyName, keyG, keyL, resultType));
	}

	public String getAll(String keyName, boolean ascending, ResultType resultType) throws CYTATOFault {
		return call(r -> r.getAll(keyName, ascending, resultType));
	}

	/** Answers the locator of the gRS2 result set the query's matching documents are written to. */
	public String query(String query) throws CYTATOFault {
		return call(r -> r.query(query).toString());
	}

	public int getCount(String keyName) throws CYTATOFault {
		return call(r -> r.getCount(keyName));
	}

	private <T> T call(Operation<T> operation) throws CYTATOFault {
		try {
			return operation.on((ForwardIndexLookupResource) ForwardIndexLookupContext.getPortTypeContext().getWSHome().find());
		} catch (Exception e) {
			logger.error("ForwardIndexLookup operation failed", e);
			throw new CYTATOUnrecoverableFault("ForwardIndexLookup operation failed: " + e);
		}
	}
}
