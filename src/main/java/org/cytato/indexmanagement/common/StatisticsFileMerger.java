/*
 * Reads every BLOB of every given result set as an XML statistics document, sums numDocs over all
 * of them and, per term text, the d and c values, then writes one document of the same shape as a
 * single BLOB in a new result set. The totals sit in one local counter and one TreeMap kept across
 * all input sets, so a term found in several sets ends as one entry, and the terms come out sorted
 * by their text.
 */
package org.cytato.indexmanagement.common;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.cytato.common.core.utils.logging.CYTATOLog;
import org.cytato.common.searchservice.searchlibrary.resultset.elements.ResultElementBLOBGeneric;
import org.cytato.common.searchservice.searchlibrary.rsclient.elements.RSLocator;
import org.cytato.common.searchservice.searchlibrary.rsclient.elements.RSResourceWSRFType;
import org.cytato.common.searchservice.searchlibrary.rsreader.RSBLOBReader;
import org.cytato.common.searchservice.searchlibrary.rswriter.RSBLOBWriter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Merges statistics documents, as LuceneStatistics writes them, into one: numDocs and each term's
 * d and c are added up.
 */
public class StatisticsFileMerger {

	static CYTATOLog logger = new CYTATOLog(StatisticsFileMerger.class);

	/**
	 * Reads the statistics in each BLOB result set and writes their sum as a new BLOB set.
	 * @return the locator of the merged set
	 */
	public static String merge(List<String> locators, ServiceContextContainer container) throws Exception {
		logger.info("Merging " + locators.size() + " statistics sets in scope " + container.getScope());
		long numDocs = 0;
		// term -> {d, c}
		Map<String, long[]> terms = new TreeMap<String, long[]>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Every parse below uses this factory, so a BLOB that carries a DOCTYPE declaration fails
		// to parse and ends the merge with an exception.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		for (String locator : locators) {
			for (ResultElementBLOBGeneric blob : RSBLOBReader.getRSBLOBReader(new RSLocator(locator)).getResults()) {
				Document doc = factory.newDocumentBuilder().parse(blob.getContentOfBLOB());
				// Only the first numDocs element is read, and it must exist and hold a long. For
				// example, sets with 10 and 5 give 15.
				numDocs += Long.parseLong(doc.getElementsByTagName("numDocs").item(0).getTextContent().trim());
				NodeList list = doc.getElementsByTagName("term");
				for (int i = 0; i < list.getLength(); i++) {
					Element term = (Element) list.item(i);
					// The term text is not trimmed while d and c are, so texts that differ only in
					// surrounding space stay separate entries.
					String t = term.getElementsByTagName("t").item(0).getTextContent();
					long[] counts = terms.get(t);
					// A new term starts both sums at zero. The array stays in the map and is
					// updated in place, so "a" with d=2, c=3 and then d=1, c=4 ends with d=3, c=7.
					if (counts == null)
						terms.put(t, counts = new long[2]);
					counts[0] += Long.parseLong(term.getElementsByTagName("d").item(0).getTextContent().trim());
					counts[1] += Long.parseLong(term.getElementsByTagName("c").item(0).getTextContent().trim());
				}
			}
		}
		// The declaration names the same ISO-8859-1 charset that the bytes are encoded with
		// further down.
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<statistics>\n");
		out.append("<head>\n<numDocs>").append(numDocs).append("</numDocs>\n<time_created>")
				.append(new Date()).append("</time_created>\n</head>\n<body><terms>\n");
		// The parser unescaped the term text, so it is escaped again before it goes back into XML.
		for (Map.Entry<String, long[]> e : terms.entrySet())
			out.append("  <term><t>").append(XMLProfileParser.escapeForXML(e.getKey())).append("</t><d>")
					.append(e.getValue()[0]).append("</d><c>").append(e.getValue()[1]).append("</c></term>\n");
		out.append("</terms></body>\n</statistics>\n");

		RSBLOBWriter writer = RSBLOBWriter.getRSBLOBWriter();
		writer.addResults(new ResultElementBLOBGeneric("merged", "statistics", null,
				new ByteArrayInputStream(out.toString().getBytes("ISO-8859-1"))));
		String merged = writer.getRSLocator(new RSResourceWSRFType()).getLocator();
		writer.close();
		return merged;
	}
}
