package gr.uoa.di.madgik.grs.events;

/**
 * Stand-in for the gRS2 event carrying one key and value from writer to reader.
 */
public class KeyValueEvent {

	private final String key;
	private final String value;

	public KeyValueEvent(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
