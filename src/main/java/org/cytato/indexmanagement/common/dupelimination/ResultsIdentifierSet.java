package org.cytato.indexmanagement.common.dupelimination;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Remembers the results already sent, as identifiers within groups, so that each is sent once.
 */
public class ResultsIdentifierSet {

	/**
	 * Groups are added on first use and never removed, so this map grows with every distinct group
	 * and id.
	 */
	private final HashMap<String, HashSet<String>> sent = new HashMap<String, HashSet<String>>();

	/** True the first time an identifier is offered within its group, false after that. */
	public boolean canSend(String group, String id) {
		HashSet<String> ids = sent.get(group);
		if (ids == null) {
			ids = new HashSet<String>();
			sent.put(group, ids);
		}
		return ids.add(id);
	}
}
