package org.cytato.indexmanagement.storagehandling.stubs;

import java.io.Serializable;

/**
 * A delta of an index: the ID of its file in storage, its action and the number of documents it
 * holds. Two infos are equal when all three are.
 */
public class DeltaFileInfoType implements Serializable {

	private static final long serialVersionUID = 1L;

	private String deltaFileID;
	private DeltaActionType deltaAction;
	private int documentCount;

	public DeltaFileInfoType(String deltaFileID, DeltaActionType deltaAction, int documentCount) {
		this.deltaFileID = deltaFileID;
		this.deltaAction = deltaAction;
		this.documentCount = documentCount;
	}

	public String getDeltaFileID() {
		return deltaFileID;
	}

	public DeltaActionType getDeltaAction() {
		return deltaAction;
	}

	public int getDocumentCount() {
		return documentCount;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DeltaFileInfoType))
			return false;
		DeltaFileInfoType d = (DeltaFileInfoType) o;
		// String.valueOf lets null IDs compare without a check. Two null IDs are equal, and a null
		// ID also equals an ID of "null".
		return String.valueOf(deltaFileID).equals(String.valueOf(d.deltaFileID)) && deltaAction == d.deltaAction
				&& documentCount == d.documentCount;
	}

	@Override
	public int hashCode() {
		// The action is left out, so an Addition and a Deletion of the same file and count share a
		// hash, which stays consistent with equals. For example, ID "x" with 3 documents gives 120
		// * 31 + 3 = 3723.
		return String.valueOf(deltaFileID).hashCode() * 31 + documentCount;
	}

	@Override
	public String toString() {
		return deltaAction + " " + deltaFileID + " (" + documentCount + " documents)";
	}
}
