package org.cytato.common.core.faults;

/**
 * Stand-in for the node's fault saying that the call may succeed if retried on the same instance later.
 */
public class CYTATORetrySameFault extends CYTATOFault {

	private static final long serialVersionUID = 1L;

	public CYTATORetrySameFault(String... messages) {
		super(messages);
	}
}
