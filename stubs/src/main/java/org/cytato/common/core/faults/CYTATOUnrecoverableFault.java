package org.cytato.common.core.faults;

/**
 * Stand-in for the node's fault saying that the call cannot succeed, however retried.
 */
public class CYTATOUnrecoverableFault extends CYTATOFault {

	private static final long serialVersionUID = 1L;

	public CYTATOUnrecoverableFault(String... messages) {
		super(messages);
	}
}
