package org.globus.wsrf;

import java.rmi.RemoteException;

/**
 * Stand-in for the container's resource fault: a resource could not be made, found, stored or
 * removed.
 */
public class ResourceException extends RemoteException {

	private static final long serialVersionUID = 1L;

	public ResourceException(String message) {
		super(message);
	}

	public ResourceException(Throwable cause) {
		super(String.valueOf(cause), cause);
	}

	public ResourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
