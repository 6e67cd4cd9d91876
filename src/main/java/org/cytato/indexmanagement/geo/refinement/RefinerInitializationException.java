package org.cytato.indexmanagement.geo.refinement;

/**
 * A refiner could not be initialized from its query and arguments.
 */
public class RefinerInitializationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the message survives; callers pass e.getMessage(), so no cause is kept.
	 */
	public RefinerInitializationException(String message) {
		super(message);
	}
}
