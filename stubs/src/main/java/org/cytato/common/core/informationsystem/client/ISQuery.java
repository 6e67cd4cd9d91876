package org.cytato.common.core.informationsystem.client;

import java.util.ArrayList;
import java.util.List;

import org.cytato.common.core.scope.CYTATOScope;

/**
 * Stand-in for an Information System query: its conditions, and the answer the node gives it.
 */
public abstract class ISQuery<R> {

	protected final List<AtomicCondition> conditions = new ArrayList<AtomicCondition>();
	protected final List<String> genericConditions = new ArrayList<String>();

	public void addAtomicConditions(AtomicCondition... conditions) {
		for (AtomicCondition c : conditions)
			this.conditions.add(c);
	}

	public void addGenericCondition(String condition) {
		genericConditions.add(condition);
	}

	/** The value of the atomic condition on the given path, or null. */
	protected String valueOf(String path) {
		for (AtomicCondition c : conditions)
			if (c.getPath().equals(path))
				return c.getValue();
		return null;
	}

	protected abstract List<R> answer(CYTATOScope scope) throws Exception;
}
