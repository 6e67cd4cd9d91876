/*
 * Equal keys match in name and value; hashing and text use the value alone.
 */
package org.cytato.common.core.state;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.globus.wsrf.ResourceKey;

/**
 * Stand-in for the key of a WS-resource: a qualified name and a string value.
 */
public class GCUBEWSResourceKey implements ResourceKey, Serializable {

	private static final long serialVersionUID = 1L;

	private final QName name;
	private final String value;

	public GCUBEWSResourceKey(QName name, String value) {
		this.name = name;
		this.value = value;
	}

	public QName getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GCUBEWSResourceKey && ((GCUBEWSResourceKey) o).name.equals(name)
				&& ((GCUBEWSResourceKey) o).value.equals(value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
