package gr.uoa.di.madgik.grs.record.field;

/**
 * Stand-in for the gRS2 text field.
 */
public class StringField extends Field {

	private final String payload;

	public StringField(String payload) {
		this.payload = payload;
	}

	public String getPayload() {
		return payload;
	}
}
