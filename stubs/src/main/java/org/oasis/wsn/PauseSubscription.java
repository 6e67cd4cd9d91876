package org.oasis.wsn;

import java.io.Serializable;

/**
 * Stand-in for the WS-BaseNotification request to pause a subscription.
 */
public class PauseSubscription implements Serializable {

	private static final long serialVersionUID = 1L;
}
