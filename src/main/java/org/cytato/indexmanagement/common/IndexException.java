/*
 * Checked exception for failed index operations; its constructors take a message, a cause, both,
 * or neither, passing them to Exception.
 */
package org.cytato.indexmanagement.common;

/**
 * Failure of an index operation.
 */
public class IndexException extends Exception {

	private static final long serialVersionUID = 1L;

	public IndexException() {
		super();
	}

	public IndexException(String message) {
		super(message);
	}

	public IndexException(Throwable cause) {
		super(cause);
	}

	public IndexException(String message, Throwable cause) {
		super(message, cause);
	}
}
