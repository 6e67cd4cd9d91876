package org.cytato.indexmanagement.bdbwrapper;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.sleepycat.bind.tuple.LongBinding;
import com.sleepycat.je.DatabaseEntry;

/**
 * A DATE key value: a point in time in milliseconds, kept in a key database as the eight bytes
 * of LongBinding.
 */
public class CustomDate implements Comparable<CustomDate> {

	private final long time;

	public CustomDate(long time) {
		this.time = time;
	}

	public long getTime() {
		return time;
	}

	public int compareTo(CustomDate other) {
		return Long.compare(time, other.time);
	}

	public byte[] getBytes() {
		DatabaseEntry entry = new DatabaseEntry();
		// The eight bytes, compared unsigned, sort in the same order as the times, so a key
		// database keeps dates in order.
		LongBinding.longToEntry(time, entry);
		return entry.getData();
	}

	public static CustomDate toCustomDate(byte[] bytes) {
		// The bytes must be the eight that getBytes writes.
		return new CustomDate(LongBinding.entryToLong(new DatabaseEntry(bytes)));
	}

	/** The time as yyyy-MM-dd'T'HH:mm:ss.SSSZ in the local time zone. */
	public String toString() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date(time));
	}
}
