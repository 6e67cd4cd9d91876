package org.cytato.indexmanagement.common;

/**
 * Turns text escaped by {@link XMLProfileParser#escapeForXML} back into the original.
 */
public class XMLTokenReplacer {

	public static String XMLResolve(String text) {
		if (text == null)
			return null;
		// &amp; is replaced last, so "&amp;lt;" yields "&lt;" and not "<".
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}
}
