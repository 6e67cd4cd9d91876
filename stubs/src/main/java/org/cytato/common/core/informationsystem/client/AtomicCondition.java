package org.cytato.common.core.informationsystem.client;

/**
 * Stand-in for an Information System query condition: a path and the value it must have.
 */
public class AtomicCondition {

	private final String path;
	private final String value;

	public AtomicCondition(String path, String value) {
		this.path = path;
		this.value = value;
	}

	public String getPath() {
		return path;
	}

	public String getValue() {
		return value;
	}
}
