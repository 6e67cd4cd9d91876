package org.cytato.indexmanagement.common;

import java.util.ArrayList;

/**
 * A field of a full-text index type: how its values are kept, and the fields nested in it, whose
 * values feed it.
 */
public class IndexField {

	public String name;
	public boolean store;
	public boolean index;
	public boolean tokenize;
	public boolean returned;
	/**
	 * Starts empty and is never null after readFields.
	 */
	public ArrayList<IndexField> childrenFields = new ArrayList<IndexField>();
}
