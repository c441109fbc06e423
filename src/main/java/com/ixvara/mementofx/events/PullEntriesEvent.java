/*
 * Holds a library UUID, a LibraryRightModel3 and an optional last-comment time, set by
 * constructors and read through getters.
 */
package com.ixvara.mementofx.events;

import com.ixvara.memento.client3.model.LibraryRightModel3;

/**
 * Pairs a library UUID with a LibraryRightModel3 value.
 */
public class PullEntriesEvent
{
	private String libUUID;
	private LibraryRightModel3 right;
	/**
	 * Remains 0 when built with the two-argument constructor.
	 */
	private long lastCommentTime;

	public PullEntriesEvent(String libUUID, LibraryRightModel3 right)
	{
		this.libUUID = libUUID;
		this.right = right;
	}

	public PullEntriesEvent(String libUUID, LibraryRightModel3 right, long lastCommentTime)
	{
		// Reuses the two-argument constructor to set UUID and right.
		this(libUUID, right);
		this.lastCommentTime = lastCommentTime;
	}

	public long getLastCommentTime() {
		return lastCommentTime;
	}

	public String getLibUUID() {
		return libUUID;
	}

	public LibraryRightModel3 getRight() {
		return right;
	}

}
