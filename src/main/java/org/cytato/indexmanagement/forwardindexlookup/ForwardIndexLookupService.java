/*
 * Each public operation finds the resource addressed by the current call through the port type
 * context's home. It forwards its arguments to the resource method of the same name and returns
 * that method's answer. The operations share nothing but the logger, and no call depends on an
 * earlier one.
 */
package org.cytato.indexmanagement.forwardindexlookup;

import org.cytato.common.core.faults.CYTATOFault;
import org.cytato.common.core.faults.CYTATOUnrecoverableFault;
import org.cytato.common.core.utils.logging.CYTATOLog;
import org.cytato.indexmanagement.forwardindexlookup.stubs.ResultType;
import org.globus.wsrf.ResourceException;

/**
 * This class implements the ForwardIndexLookup port type operations on the lookup resource the
 * call addresses. A failure, such as an unknown key or a malformed query, is an unrecoverable fault.
 */
public class ForwardIndexLookupService {

	/**
	 * Each failure is logged here with its stack trace, while the fault sent back carries only the
	 * exception's text.
	 */
	private static CYTATOLog logger = new CYTATOLog(ForwardIndexLookupService.class);

	/**
	 * The ResultType taken here is the stubs enum, not the one in the common package, and it
	 * reaches the resource unchanged.
	 */
	public String getEQ(String keyName, String key, ResultType resultType) throws CYTATOFault {
		// getResource is called inside the try, so a failure to find the addressed resource also
		// becomes an unrecoverable fault.
		try {
			return getResource().getEQ(keyName, key, resultType);
		} catch (Exception e) {
			logger.error("ForwardIndexLookup getEQ failed", e);
			// The message is built from e's toString, so the caller sees the exception's class and
			// message but no stack.
			throw new CYTATOUnrecoverableFault("ForwardIndexLookup getEQ failed: " + e);
		}
	}

	public String getGE(String keyName, String key, ResultType resultType) throws CYTATOFault {
		try {
			return getResource().getGE(keyName, key, resultType);
		} catch (Exception e) {
			logger.error("ForwardIndexLookup getGE failed", e);
			throw new CYTATOUnrecoverableFault("ForwardIndexLookup getGE failed: " + e);
		}
	}

	public String getGT(String keyName, String key, ResultType resultType) throws CYTATOFault {
		try {
			return getResource().getGT(keyName, key, resultType);
		} catch (Exception e) {
			logger.error("ForwardIndexLookup getGT failed", e);
			throw new CYTATOUnrecoverableFault("ForwardIndexLookup getGT failed: " + e);
		}
	}

	public String getLE(String keyName, String key, ResultType resultType) throws CYTATOFault {
		try {
			return getResource().getLE(keyName, key, resultType);
		} catch (Exception e) {
			logger.error("ForwardIndexLookup getLE failed", e);
			throw new CYTATOUnrecoverableFault("ForwardIndexLookup getLE failed: " + e);
		}
	}

	public String getLT(String keyName, String key, ResultType resultType) throws CYTATOFault {
		try {
			return getResource().getLT(keyName, key, resultType);
		} catch (Exception e) {
			logger.error("ForwardIndexLookup getLT failed", e);
			throw new CYTATOUnrecoverableFault("ForwardIndexLookup getLT failed: " + e);
		}
	}

	/**
	 * keyG and keyL go to the resource in that order, and the same holds for the three range
	 * operations below.
	 */
	public String getGEandLE(String keyName, String keyG, String keyL, ResultType resultType) throws CYTATOFault {
		try {
			return getResource().getGEandLE(keyName, keyG, keyL, resultType);
		} catch (Exception e) {
			logger.error("ForwardIndexLookup getGEandLE failed", e);
			throw new CYTATOUnrecoverableFault("ForwardIndexLookup getGEandLE failed: " + e);
		}
	}

	public String getGTandLE(String keyName, String keyG, String keyL, ResultType resultType) throws CYTATOFault {
		try {
			return getResource().getGTandLE(keyName, keyG, keyL, resultType);
		} catch (Exception e) {
			logger.error("ForwardIndexLookup getGTandLE failed", e);
			throw new CYTATOUnrecoverableFault("ForwardIndexLookup getGTandLE failed: " + e);
		}
	}

	public String getGEandLT(String keyName, String keyG, String keyL, ResultType resultType) throws CYTATOFault {
		try {
			return getResource().getGEandLT(keyName, keyG, keyL, resultType);
		} catch (Exception e) {
			logger.error("ForwardIndexLookup getGEandLT failed", e);
			throw new CYTATOUnrecoverableFault("ForwardIndexLookup getGEandLT failed: " + e);
		}
	}

	public String getGTandLT(String keyName, String keyG, String keyL, ResultType resultType) throws CYTATOFault {
		try {
			return getResource().getGTandLT(keyName, keyG, keyL, resultType);
		} catch (Exception e) {
			logger.error("ForwardIndexLookup getGTandLT failed", e);
			throw new CYTATOUnrecoverableFault("ForwardIndexLookup getGTandLT failed: " + e);
		}
	}

	/**
	 * ascending is passed on as given, and the resource decides the order it selects.
	 */
	public String getAll(String keyName, boolean ascending, ResultType resultType) throws CYTATOFault {
		try {
			return getResource().getAll(keyName, ascending, resultType);
		} catch (Exception e) {
			logger.error("ForwardIndexLookup getAll failed", e);
			throw new CYTATOUnrecoverableFault("ForwardIndexLookup getAll failed: " + e);
		}
	}

	/** Answers the locator of the gRS2 result set the query's matching documents are written to. */
	public String query(String query) throws CYTATOFault {
		try {
			// The resource's answer is turned into text with toString before it is returned.
			return getResource().query(query).toString();
		} catch (Exception e) {
			logger.error("ForwardIndexLookup query failed", e);
			throw new CYTATOUnrecoverableFault("ForwardIndexLookup query failed: " + e);
		}
	}

	/**
	 * The count comes straight from the resource, as an int.
	 */
	public int getCount(String keyName) throws CYTATOFault {
		try {
			return getResource().getCount(keyName);
		} catch (Exception e) {
			logger.error("ForwardIndexLookup getCount failed", e);
			throw new CYTATOUnrecoverableFault("ForwardIndexLookup getCount failed: " + e);
		}
	}

	/**
	 * The cast holds while the port type's home creates ForwardIndexLookupResource instances,
	 * which is what the factory casts its new resources to.
	 */
	private ForwardIndexLookupResource getResource() throws ResourceException {
		return (ForwardIndexLookupResource) ForwardIndexLookupContext.getPortTypeContext().getWSHome().find();
	}
}
