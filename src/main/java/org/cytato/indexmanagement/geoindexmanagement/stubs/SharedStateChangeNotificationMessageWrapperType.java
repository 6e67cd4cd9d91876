/*
 * Holds one message reference, fixed at construction by the final field; the wrapper adds no data
 * of its own.
 */
package org.cytato.indexmanagement.geoindexmanagement.stubs;

import java.io.Serializable;

/**
 * The element a shared-state change notification is sent in, holding its message.
 */
public class SharedStateChangeNotificationMessageWrapperType implements Serializable {

	/**
	 * Kept fixed so Java serialization accepts streams written by compatible builds of this class.
	 */
	private static final long serialVersionUID = 1L;

	private final SharedStateChangeNotificationMessageType sharedStateChangeNotificationMessage;

	/**
	 * Stores the reference as given, null included; the message is not copied.
	 */
	public SharedStateChangeNotificationMessageWrapperType(SharedStateChangeNotificationMessageType message) {
		this.sharedStateChangeNotificationMessage = message;
	}

	public SharedStateChangeNotificationMessageType getSharedStateChangeNotificationMessage() {
		return sharedStateChangeNotificationMessage;
	}
}
