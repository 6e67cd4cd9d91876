package org.cytato.indexmanagement.common;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Walks the rows of an XML document such as a rowset:
 * <pre>&lt;ROWSET&gt;&lt;ROW&gt;&lt;FIELD name="ObjectID"&gt;1&lt;/FIELD&gt;...&lt;/ROW&gt;...&lt;/ROWSET&gt;</pre>
 * After {@link #setRootNode} names the element holding the rows, each {@link #setNextField}
 * moves to its next child element, whose own child elements are its sub-fields.
 */
public class XMLProfileParser {

	private Document document;
	private Element root;
	private Element current;

	/**
	 * Parses the XML text.
	 * @param xml the document
	 * @param systemId the base against which relative references are resolved, or null
	 */
	public void readString(String xml, String systemId) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// A document carrying a DOCTYPE fails to parse.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		InputSource source = new InputSource(new StringReader(xml));
		// A null systemId is allowed and means no base.
		source.setSystemId(systemId);
		document = factory.newDocumentBuilder().parse(source);
	}

	/** Chooses the first element of that name as the holder of the rows. */
	public void setRootNode(String name) throws Exception {
		Element doc = document.getDocumentElement();
		// Element.getElementsByTagName searches descendants only, so the document element is
		// checked by name first.
		root = doc.getTagName().equals(name) ? doc : (Element) doc.getElementsByTagName(name).item(0);
		if (root == null)
			throw new Exception("No element " + name + " in the document");
		// Reset so the next setNextField starts at the first row.
		current = null;
	}

	/** Moves to the next row; false when there is none. */
	public boolean setNextField() {
		// A null current means the walk stands before the first row.
		Node n = current == null ? root.getFirstChild() : current.getNextSibling();
		// Skips text, whitespace and comments between rows.
		while (n != null && !(n instanceof Element))
			n = n.getNextSibling();
		current = (Element) n;
		// After this returns false, current is null, so a further call starts over at the first
		// row.
		return current != null;
	}

	/**
	 * The sub-fields of the current row: [0] their names (the name attribute, else the tag),
	 * [1] their trimmed texts. Null for a row without sub-fields.
	 */
	public String[][] getSubFields() {
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		// Call only after setNextField returned true; otherwise current is null.
		for (Node n = current.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element e = (Element) n;
				// <FIELD name="ObjectID">1</FIELD> gives name ObjectID and value 1; <title> Foo
				// </title> gives title and Foo.
				names.add(e.hasAttribute("name") ? e.getAttribute("name") : e.getTagName());
				// getTextContent joins the text of nested elements too.
				values.add(e.getTextContent().trim());
			}
		}
		if (names.isEmpty())
			return null;
		return new String[][] { names.toArray(new String[0]), values.toArray(new String[0]) };
	}

	/** Escapes the characters that XML text may not hold as they are. */
	public static String escapeForXML(String text) {
		// & goes first. Replacing it later would turn the & of &lt; into &amp;lt;.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
