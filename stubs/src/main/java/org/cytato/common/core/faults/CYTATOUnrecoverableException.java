package org.cytato.common.core.faults;

/**
 * Stand-in for the node's exception saying that an interaction cannot succeed, on this instance or
 * any other, so a handler stops trying.
 */
public class CYTATOUnrecoverableException extends Exception {

	private static final long serialVersionUID = 1L;

	public CYTATOUnrecoverableException(Throwable cause) {
		super(cause);
	}
}
