/*
 * Unlike the Globus encoder, which maps an object's fields to XML through Axis type mappings, this
 * stub needs a Serializable object and writes only opaque Base64 text.
 */
package org.globus.wsrf.encoding;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.util.Base64;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Stand-in for the container's object-to-XML encoder: the object becomes an element of the given
 * name whose text is the object's Java serialization in Base64; ObjectDeserializer reads it back.
 */
public class ObjectSerializer {

	public static Element toElement(Object object, QName name) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bytes);
		oos.writeObject(object);
		oos.close();
		Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
				.createElementNS(name.getNamespaceURI(), name.getLocalPart());
		element.setTextContent(Base64.getEncoder().encodeToString(bytes.toByteArray()));
		element.getOwnerDocument().appendChild(element);
		return element;
	}

	public static String toString(Object object, QName name) throws Exception {
		StringWriter out = new StringWriter();
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.transform(new DOMSource(toElement(object, name)), new StreamResult(out));
		return out.toString();
	}
}
