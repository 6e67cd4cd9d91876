package org.globus.wsrf;

import javax.xml.namespace.QName;

/**
 * Stand-in for the key that names a WS-resource within its home.
 */
public interface ResourceKey {

	QName getName();

	Object getValue();
}
