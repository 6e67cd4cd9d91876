package org.oasis.wsn;

import java.io.Serializable;

/**
 * Stand-in for the WS-BaseNotification request to resume a paused subscription.
 */
public class ResumeSubscription implements Serializable {

	private static final long serialVersionUID = 1L;
}
