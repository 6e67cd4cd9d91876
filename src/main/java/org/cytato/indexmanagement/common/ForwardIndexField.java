package org.cytato.indexmanagement.common;

/**
 * The key field of a forward index type: the data type its values are read and ordered as, and,
 * for DATE, the SimpleDateFormat pattern of its values.
 */
public class ForwardIndexField {

	public enum DataType {
		DATE, FLOAT, INT, STRING
	}

	private final DataType dataType;

	/**
	 * Null when the definition gives no format attribute.
	 */
	private final String dataTypeFormat;

	public ForwardIndexField(DataType dataType, String dataTypeFormat) {
		this.dataType = dataType;
		this.dataTypeFormat = dataTypeFormat;
	}

	public DataType getDataType() {
		return dataType;
	}

	/** The date pattern of a DATE key, or null. */
	public String getDataTypeFormat() {
		return dataTypeFormat;
	}
}
