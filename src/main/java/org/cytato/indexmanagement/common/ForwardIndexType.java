package org.cytato.indexmanagement.common;

import org.cytato.common.core.scope.CYTATOScope;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The type of a forward index key, read from its definition in the IS. The definition names the
 * key's data type (DATE, FLOAT, INT or STRING) and, for DATE, the SimpleDateFormat pattern of its
 * values:
 * 
 * <pre>
 * &lt;index-type&gt;
 *   &lt;keyField type="DATE" format="yyyy-MM-dd"/&gt;
 * &lt;/index-type&gt;
 * </pre>
 */
public class ForwardIndexType extends IndexType {

	/**
	 * Set by parseDefinition, which runs inside the super constructor. An initializer on this
	 * field would run afterwards and overwrite it.
	 */
	private ForwardIndexField keyField;

	public ForwardIndexType(String indexTypeID, CYTATOScope scope) throws IndexException {
		super(indexTypeID, scope);
	}

	@Override
	protected void parseDefinition(Element root) throws Exception {
		NodeList fields = root.getElementsByTagName("keyField");
		// A definition without a keyField fails here instead of leaving keyField null.
		if (fields.getLength() == 0)
			throw new IndexException("No keyField in the definition of " + indexTypeName);
		// Only the first keyField is read.
		Element field = (Element) fields.item(0);
		String format = field.getAttribute("format");
		// The type is trimmed and upper-cased, so "date" works. A missing or unknown type makes
		// valueOf throw, and IndexType wraps that in an IndexException. An empty format becomes
		// null.
		keyField = new ForwardIndexField(ForwardIndexField.DataType.valueOf(field.getAttribute("type").trim().toUpperCase()),
				format.length() == 0 ? null : format);
	}

	public ForwardIndexField getKeyField() {
		return keyField;
	}
}
