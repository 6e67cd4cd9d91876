package org.globus.wsrf.encoding;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Stand-in for the container's XML-to-object decoder: reads back what ObjectSerializer wrote and
 * checks the object is of the asked type.
 */
public class ObjectDeserializer {

	public static Object toObject(Element element, Class<?> type) throws Exception {
		// Reads only Base64 Java serialization; Globus decodes XML through Axis.
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(element.getTextContent().trim())));
		try {
			return type.cast(ois.readObject());
		} finally {
			ois.close();
		}
	}

	public static Object deserialize(InputSource source, Class<?> type) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return toObject(factory.newDocumentBuilder().parse(source).getDocumentElement(), type);
	}
}
