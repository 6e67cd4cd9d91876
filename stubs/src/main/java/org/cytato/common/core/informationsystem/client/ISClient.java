package org.cytato.common.core.informationsystem.client;

import java.util.List;

import org.cytato.common.core.scope.CYTATOScope;

/**
 * Stand-in for the Information System client: each query answers from what this node holds.
 */
public class ISClient {

	public <T extends ISQuery<?>> T getQuery(Class<T> type) throws Exception {
		return type.newInstance();
	}

	public <R> List<R> execute(ISQuery<R> query, CYTATOScope scope) throws Exception {
		return query.answer(scope);
	}
}
