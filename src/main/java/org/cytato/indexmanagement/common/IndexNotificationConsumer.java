package org.cytato.indexmanagement.common;

import org.cytato.common.core.informationsystem.notifier.ISNotifier;
import org.cytato.common.core.scope.CYTATOScope;

/**
 * A consumer of the notifications an index lookup resource gets about its index (delta list
 * changes, manager creation, index removal), in the scope of the resource's service.
 */
public abstract class IndexNotificationConsumer extends ISNotifier.BaseNotificationConsumer {

	/**
	 * The resource the notifications concern, fixed for the consumer's life.
	 */
	protected final IndexLookupWSResource resource;

	public IndexNotificationConsumer(IndexLookupWSResource resource, CYTATOScope scope) {
		this.resource = resource;
	}
}
