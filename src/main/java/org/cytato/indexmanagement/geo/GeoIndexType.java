package org.cytato.indexmanagement.geo;

/**
 * The fields of a geo index type, which a plugin checks before it is used on an index.
 */
public class GeoIndexType {

	private final GeoIndexField[] fields;

	public GeoIndexType(GeoIndexField... fields) {
		this.fields = fields;
	}

	/** True if the type has a field of this name and data type. */
	public boolean containsField(String name, GeoIndexField.DataType dataType) {
		// Name and data type must both match; names compare case-sensitively.
		for (GeoIndexField field : fields)
			if (field.name.equals(name) && field.dataType == dataType)
				return true;
		return false;
	}
}
