package org.globus.wsrf;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the property set of a WS-resource: its properties by local name.
 */
public class ResourcePropertySet {

	private final Map<String, ResourceProperty> properties = new LinkedHashMap<String, ResourceProperty>();

	/** Adds the property, replacing one of the same local name. */
	public synchronized void add(ResourceProperty property) {
		// Keyed by local name only; Globus keys properties by QName.
		properties.put(property.getMetaData().getName().getLocalPart(), property);
	}

	/** The property of this local name, or null. */
	public synchronized ResourceProperty get(String localName) {
		return properties.get(localName);
	}
}
