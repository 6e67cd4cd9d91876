package gr.uoa.di.madgik.grs.writer;

import gr.uoa.di.madgik.grs.buffer.IBuffer;
import gr.uoa.di.madgik.grs.events.KeyValueEvent;
import gr.uoa.di.madgik.grs.record.Record;

import java.net.URI;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the gRS2 writer: an in-memory, bounded result set kept in this JVM under its
 * locator, from which a {@link gr.uoa.di.madgik.grs.reader.ForwardReader} takes the records and
 * events in the order they were written.
 */
public class RecordWriter<T extends Record> {

	private static final Map<URI, RecordWriter<?>> sets = new ConcurrentHashMap<URI, RecordWriter<?>>();

	private final URI locator = URI.create("grs2://local/" + UUID.randomUUID());
	private final int capacity;
	private final BlockingQueue<Object> items;
	private final BlockingQueue<KeyValueEvent> events = new LinkedBlockingQueue<KeyValueEvent>();
	private volatile IBuffer.Status status = IBuffer.Status.Open;

	public RecordWriter(int capacity) {
		this.capacity = capacity;
		this.items = new ArrayBlockingQueue<Object>(capacity);
		sets.put(locator, this);
	}

	/** The writer registered under a locator, for the reader side. */
	public static RecordWriter<?> forLocator(URI locator) {
		return sets.get(locator);
	}

	public URI getLocator() {
		return locator;
	}

	public int getCapacity() {
		return capacity;
	}

	public IBuffer.Status getStatus() {
		return status;
	}

	public boolean put(T record, long timeout, TimeUnit unit) throws GRS2WriterException {
		if (status != IBuffer.Status.Open)
			throw new GRS2WriterException("Result set is " + status);
		try {
			return items.offer(record, timeout, unit);
		} catch (InterruptedException e) {
			throw new GRS2WriterException("Interrupted while writing");
		}
	}

	public void emit(KeyValueEvent event) throws GRS2WriterException {
		if (status == IBuffer.Status.Dispose)
			throw new GRS2WriterException("Result set is disposed");
		events.add(event);
	}

	public void close() throws GRS2WriterException {
		if (status == IBuffer.Status.Open)
			status = IBuffer.Status.Close;
	}

	/** Reader side: the next record, or null once the writer closed and all were taken. */
	public Object take(long timeout, TimeUnit unit) throws InterruptedException {
		long end = System.nanoTime() + unit.toNanos(timeout);
		while (System.nanoTime() < end) {
			boolean closed = status != IBuffer.Status.Open;
			Object item = items.poll(10, TimeUnit.MILLISECONDS);
			if (item != null || closed)
				return item;
		}
		return null;
	}

	/** Reader side: the next event, or null. */
	public KeyValueEvent takeEvent() {
		return events.poll();
	}

	/** Reader side: the consumer is done, so the writer stops. */
	public void dispose() {
		status = IBuffer.Status.Dispose;
		items.clear();
		sets.remove(locator);
	}
}
