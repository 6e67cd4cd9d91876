package org.cytato.common.core.types;

import java.io.Serializable;

/**
 * Stand-in for the node's empty message, the request or answer of an operation that takes or
 * returns nothing.
 */
public class VOID implements Serializable {

	private static final long serialVersionUID = 1L;
}
