package org.cytato.common.core.faults;

import java.rmi.RemoteException;

/**
 * Stand-in for the node's service fault: a remote failure carrying one or more messages.
 */
public class CYTATOFault extends RemoteException {

	private static final long serialVersionUID = 1L;

	public CYTATOFault(String... messages) {
		super(messages == null ? null : String.join(" ", messages));
	}
}
