package org.cytato.common.core.faults;

/**
 * Stand-in for the node's fault saying that the call may succeed on another instance of the service.
 */
public class CYTATORetryEquivalentFault extends CYTATOFault {

	private static final long serialVersionUID = 1L;

	public CYTATORetryEquivalentFault(String... messages) {
		super(messages);
	}
}
