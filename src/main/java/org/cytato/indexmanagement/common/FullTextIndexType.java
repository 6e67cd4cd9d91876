package org.cytato.indexmanagement.common;

import java.util.ArrayList;

import org.cytato.common.core.scope.CYTATOScope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The field structure of a full-text index. Its definition lists the fields, each possibly
 * holding nested fields:
 *
 * <pre>
 * &lt;index-type&gt;
 *   &lt;field name="author" index="true" store="true" tokenize="true" returned="true"&gt;
 *     &lt;field name="surname" index="true" store="false" tokenize="true" returned="false"/&gt;
 *   &lt;/field&gt;
 * &lt;/index-type&gt;
 * </pre>
 */
public class FullTextIndexType extends IndexType {

	/**
	 * Set by parseDefinition from the super constructor, before this class's initializers run, so
	 * the field must keep having no initializer.
	 */
	private IndexField[] fields;

	public FullTextIndexType(String name, CYTATOScope scope) throws IndexException {
		super(name, scope);
	}

	@Override
	protected void parseDefinition(Element root) {
		// Only direct field children of the root are top-level fields.
		fields = readFields(root).toArray(new IndexField[0]);
	}

	private static ArrayList<IndexField> readFields(Element parent) {
		ArrayList<IndexField> found = new ArrayList<IndexField>();
		// Walks direct children only. getElementsByTagName would also return nested fields and
		// list them twice.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals("field")) {
				Element e = (Element) n;
				IndexField field = new IndexField();
				field.name = e.getAttribute("name");
				// True only for "true" in any case, so a missing attribute reads as false.
				field.index = Boolean.parseBoolean(e.getAttribute("index"));
				field.store = Boolean.parseBoolean(e.getAttribute("store"));
				field.tokenize = Boolean.parseBoolean(e.getAttribute("tokenize"));
				field.returned = Boolean.parseBoolean(e.getAttribute("returned"));
				// Recurses once per nesting level, so a field always gets a list, empty when
				// nothing is nested.
				field.childrenFields = readFields(e);
				found.add(field);
			}
		}
		return found;
	}

	public int getNumberOfFields() {
		// Counts top-level fields only.
		return fields.length;
	}

	public IndexField[] getFields() {
		return fields;
	}
}
