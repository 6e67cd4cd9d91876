package org.cytato.common.core.scope;

/**
 * Stand-in for the node's scope: a named scope expression such as /cytato/devsec.
 */
public class CYTATOScope {

	private final String expression;

	private CYTATOScope(String expression) {
		this.expression = expression;
	}

	public static CYTATOScope getScope(String expression) {
		return new CYTATOScope(expression);
	}

	@Override
	public String toString() {
		return expression;
	}
}
