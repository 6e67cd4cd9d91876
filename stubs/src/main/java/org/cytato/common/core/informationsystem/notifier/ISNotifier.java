package org.cytato.common.core.informationsystem.notifier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.xml.namespace.QName;

import org.cytato.common.core.utils.logging.CYTATOLog;
import org.w3c.dom.Element;

/**
 * Stand-in for the Information System's notifier: a sent notification (an XML element on a topic)
 * is delivered to every consumer registered for the topic, one notification at a time, in the
 * order sent, on the notifier's own thread.
 */
public class ISNotifier {

	private static CYTATOLog logger = new CYTATOLog(ISNotifier.class);

	/** A consumer of notifications. */
	public static abstract class BaseNotificationConsumer {
		protected abstract void onNewNotification(NotificationEvent event);
	}

	/** A delivered notification: its topic and its message. */
	public static class NotificationEvent {
		private final QName topic;
		private final NotificationMessage payload;

		public NotificationEvent(QName topic, NotificationMessage payload) {
			this.topic = topic;
			this.payload = payload;
		}

		public QName getTopic() {
			return topic;
		}

		public NotificationMessage getPayload() {
			return payload;
		}
	}

	/** The message of a notification. */
	public static class NotificationMessage {
		private final Element message;

		public NotificationMessage(Element message) {
			this.message = message;
		}

		public Element getMessageObject() {
			return message;
		}
	}

	private final Map<QName, List<BaseNotificationConsumer>> consumers = new LinkedHashMap<QName, List<BaseNotificationConsumer>>();
	private final ExecutorService delivery = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ISNotifier");
			t.setDaemon(true);
			return t;
		}
	});

	public synchronized void registerToISNotification(QName topic, BaseNotificationConsumer consumer) {
		if (!consumers.containsKey(topic))
			consumers.put(topic, new ArrayList<BaseNotificationConsumer>());
		consumers.get(topic).add(consumer);
	}

	public synchronized void unregisterFromISNotification(QName topic, BaseNotificationConsumer consumer) {
		if (consumers.containsKey(topic))
			consumers.get(topic).remove(consumer);
	}

	/** Queues the message for every consumer registered for the topic now. */
	public synchronized void send(QName topic, Element message) {
		final NotificationEvent event = new NotificationEvent(topic, new NotificationMessage(message));
		List<BaseNotificationConsumer> targets = consumers.containsKey(topic) ? consumers.get(topic) : new ArrayList<BaseNotificationConsumer>();
		for (final BaseNotificationConsumer consumer : new ArrayList<BaseNotificationConsumer>(targets))
			delivery.execute(new Runnable() {
				public void run() {
					try {
						consumer.onNewNotification(event);
					} catch (RuntimeException e) {
						logger.error("A consumer failed on a notification of " + event.getTopic(), e);
					}
				}
			});
	}

	/** Drops every registration. */
	public synchronized void clear() {
		consumers.clear();
	}
}
