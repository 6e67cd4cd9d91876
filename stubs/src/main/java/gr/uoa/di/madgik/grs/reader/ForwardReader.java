package gr.uoa.di.madgik.grs.reader;

import gr.uoa.di.madgik.grs.events.KeyValueEvent;
import gr.uoa.di.madgik.grs.record.Record;
import gr.uoa.di.madgik.grs.writer.RecordWriter;

import java.net.URI;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the gRS2 reader: takes the records and events of the in-memory result set that a
 * {@link RecordWriter} keeps under the locator.
 */
public class ForwardReader<T extends Record> {

	private final RecordWriter<?> set;

	public ForwardReader(URI locator) throws Exception {
		set = RecordWriter.forLocator(locator);
		if (set == null)
			throw new Exception("No result set at " + locator);
	}

	/** The next record, or null when the set is finished or nothing came within the timeout. */
	@SuppressWarnings("unchecked")
	public T get(long timeout, TimeUnit unit) throws InterruptedException {
		return (T) set.take(timeout, unit);
	}

	/** The next event the writer emitted, or null. */
	public KeyValueEvent receive() {
		return set.takeEvent();
	}

	public void close() {
		set.dispose();
	}
}
