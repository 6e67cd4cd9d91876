package org.cytato.indexmanagement.geoindexmanagement.stubs;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * A change of a resource property in a shared-state change notification: the property's name and
 * its new value.
 */
public class RPChangeType implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A qualified name, which addCollectionID takes from the property's metadata.
	 */
	private final QName RPName;
	/**
	 * For a collection ID change, this is only the added ID.
	 */
	private final String newValue;

	public RPChangeType(QName RPName, String newValue) {
		this.RPName = RPName;
		this.newValue = newValue;
	}

	public QName getRPName() {
		return RPName;
	}

	public String getNewValue() {
		return newValue;
	}
}
