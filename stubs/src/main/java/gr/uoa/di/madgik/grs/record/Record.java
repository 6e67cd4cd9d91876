package gr.uoa.di.madgik.grs.record;

import gr.uoa.di.madgik.grs.record.field.Field;

/**
 * Stand-in for a gRS2 record: an ordered list of fields.
 */
public abstract class Record {

	private Field[] fields = new Field[0];

	public void setFields(Field[] fields) {
		this.fields = fields;
	}

	public Field[] getFields() {
		return fields;
	}

	public Field getField(int index) {
		return fields[index];
	}
}
