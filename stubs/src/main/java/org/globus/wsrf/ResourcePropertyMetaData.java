package org.globus.wsrf;

import javax.xml.namespace.QName;

/**
 * Stand-in for the description of a resource property: its qualified name.
 */
public class ResourcePropertyMetaData {

	private final QName name;

	public ResourcePropertyMetaData(QName name) {
		this.name = name;
	}

	public QName getName() {
		return name;
	}
}
