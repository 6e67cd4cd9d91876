package org.cytato.indexmanagement.storagehandling.stubs;

import java.io.Serializable;

/**
 * The notification of a delta added to an index's delta list: the delta and its position in the
 * list.
 */
public class UpdateNotificationMessageType implements Serializable {

	private static final long serialVersionUID = 1L;

	private DeltaFileInfoType deltaFileInfo;
	/**
	 * The delta's position in the manager's list, the same index getDeltaFileInfo takes.
	 */
	private int deltaFileIdx;

	public UpdateNotificationMessageType(DeltaFileInfoType deltaFileInfo, int deltaFileIdx) {
		this.deltaFileInfo = deltaFileInfo;
		this.deltaFileIdx = deltaFileIdx;
	}

	public DeltaFileInfoType getDeltaFileInfo() {
		return deltaFileInfo;
	}

	public int getDeltaFileIdx() {
		return deltaFileIdx;
	}
}
