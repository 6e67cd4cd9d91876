package org.globus.wsrf.core.notification;

import javax.xml.namespace.QName;

import org.cytato.common.core.contexts.GHNContext;
import org.cytato.common.core.informationsystem.notifier.ISNotifier;
import org.oasis.wsn.PauseSubscription;
import org.oasis.wsn.ResumeSubscription;
import org.oasis.wsrf.lifetime.Destroy;

/**
 * Stand-in for the manager of a notification subscription: a consumer's registration with the
 * node's IS notifier for one topic, made on creation; pausing drops it, resuming makes it again
 * and destroying drops it.
 */
public class SubscriptionManager {

	private final QName topic;
	private final ISNotifier.BaseNotificationConsumer consumer;
	private boolean registered;

	public SubscriptionManager(QName topic, ISNotifier.BaseNotificationConsumer consumer) throws Exception {
		this.topic = topic;
		this.consumer = consumer;
		register(true);
	}

	public void pauseSubscription(PauseSubscription request) throws Exception {
		register(false);
	}

	public void resumeSubscription(ResumeSubscription request) throws Exception {
		register(true);
	}

	public void destroy(Destroy request) throws Exception {
		register(false);
	}

	private synchronized void register(boolean on) throws Exception {
		ISNotifier notifier = GHNContext.getImplementation(ISNotifier.class);
		if (on && !registered)
			notifier.registerToISNotification(topic, consumer);
		else if (!on && registered)
			notifier.unregisterFromISNotification(topic, consumer);
		registered = on;
	}
}
