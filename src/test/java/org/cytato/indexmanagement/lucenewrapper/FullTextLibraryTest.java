/*
 * Exercises the Lucene-backed full-text components against one index type, which is written to the
 * generic-resource folder before each test. Each test builds throwaway indexes from the shared
 * ROWSET under a JUnit temporary folder. It then checks what the generator writes, how deletion
 * files and whole indexes merge between copies, what records a search worker streams through a
 * result-set writer, what term statistics are produced and merged, and how the rowset parser
 * splits rows. Every index is created, opened and committed before a reader is opened on its
 * folder.
 */
package org.cytato.indexmanagement.lucenewrapper;

import static org.junit.Assert.*;

import gr.uoa.di.madgik.grs.reader.ForwardReader;
import gr.uoa.di.madgik.grs.record.GenericRecord;
import gr.uoa.di.madgik.grs.record.field.StringField;
import gr.uoa.di.madgik.grs.writer.RecordWriter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.cytato.common.core.informationsystem.client.queries.GCUBEGenericResourceQuery;
import org.cytato.common.core.scope.CYTATOScope;
import org.cytato.common.searchservice.searchlibrary.rsclient.elements.RSLocator;
import org.cytato.common.searchservice.searchlibrary.rsreader.RSBLOBReader;
import org.cytato.indexmanagement.common.FullTextIndexType;
import org.cytato.indexmanagement.common.IndexException;
import org.cytato.indexmanagement.common.ServiceContextContainer;
import org.cytato.indexmanagement.common.XMLProfileParser;
import org.cytato.indexmanagement.common.XMLTokenReplacer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FullTextLibraryTest {

	static final CYTATOScope SCOPE = CYTATOScope.getScope("/cytato/test");
	/**
	 * Three rows: d1 fills every field of the type, the middle row is empty, and d2 has only a
	 * title. The fullpayload value is escaped twice, so after XML parsing it still holds entities
	 * that the search worker resolves.
	 */
	static final String ROWSET = "<ROWSET>"
			+ "<ROW><FIELD name=\"ObjectID\">d1</FIELD><FIELD name=\"title\">Inverted files</FIELD>"
			+ "<FIELD name=\"surname\">Zobel</FIELD><FIELD name=\"year\">2006 AD</FIELD>"
			+ "<FIELD name=\"fullpayload\">&amp;lt;a&amp;gt;x&amp;lt;/a&amp;gt;</FIELD></ROW>"
			+ "<ROW/>"
			+ "<ROW><FIELD name=\"ObjectID\">d2</FIELD><FIELD name=\"title\">Inverted inverted search</FIELD></ROW>"
			+ "</ROWSET>";

	/**
	 * A fresh folder for each test, so indexes never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	FullTextIndexType type;

	@Before
	public void registerType() throws Exception {
		// Author is a parent field whose nested surname is indexed but not stored, year is indexed
		// but not tokenized, and fullpayload is only stored; the file is written first, under the
		// name the type is then built from.
		Files.write(new File(GCUBEGenericResourceQuery.folder(), "TestFTType.xml").toPath(), ("<index-type>"
				+ "<field name=\"title\" index=\"true\" store=\"true\" tokenize=\"true\" returned=\"true\"/>"
				+ "<field name=\"author\" index=\"true\" store=\"true\" tokenize=\"true\" returned=\"true\">"
				+ "<field name=\"surname\" index=\"true\" store=\"false\" tokenize=\"true\" returned=\"false\"/></field>"
				+ "<field name=\"year\" index=\"true\" store=\"true\" tokenize=\"false\" returned=\"false\"/>"
				+ "<field name=\"fullpayload\" index=\"false\" store=\"true\" tokenize=\"false\" returned=\"false\"/>"
				+ "</index-type>").getBytes("UTF-8"));
		type = new FullTextIndexType("TestFTType", SCOPE);
	}

	/** An index named name under a new base folder, holding ROWSET; returns its generator. */
	LuceneGenerator index(String base, String name) throws Exception {
		// The deletion folder is the base folder plus "del", so each index keeps its deletion
		// files beside it.
		LuceneGenerator gen = new LuceneGenerator(base, base + "del" + File.separator);
		gen.createIndex(name, type, true);
		gen.openIndex(name);
		// The count is 3 because the empty row is counted too, although only two documents reach
		// the index.
		assertEquals(3, gen.insertRowSet(ROWSET));
		gen.commit();
		return gen;
	}

	String base() throws Exception {
		// The trailing separator matters because callers append index names directly, as in base +
		// "idx".
		return tmp.newFolder().getAbsolutePath() + File.separator;
	}

	@Test
	public void generatorBuildsTheIndexAsTheTypeSays() throws Exception {
		String base = base();
		LuceneGenerator gen = new LuceneGenerator(base, base + "del" + File.separator);
		gen.createIndex("idx", type, true);
		gen.openIndex("idx");
		gen.insertRowSet(ROWSET);
		// Inserted rows take space on disk before any commit.
		assertTrue(gen.getUnCommittedFileSize() > 0);
		gen.commit();
		// d3 is inserted and then aborted, so the commit after the abort must leave the index at
		// two documents.
		gen.insertRowSet("<ROWSET><ROW><FIELD name=\"ObjectID\">d3</FIELD></ROW></ROWSET>");
		gen.abort();
		gen.commit();
		assertTrue(gen.getCommittedFileSize() > 0);
		assertTrue(gen.getIndexFileSize() >= gen.getCommittedFileSize());

		IndexReader reader = IndexReader.open(base + "idx");
		assertEquals("the empty row and the aborted row add nothing", 2, reader.numDocs());
		IndexSearcher searcher = new IndexSearcher(reader);
		// The ObjectID field is searched under the lower-case name objectid.
		Document d1 = searcher.search(new TermQuery(new Term("objectid", "d1"))).doc(0);
		// Stored values carry a leading space, so assertions compare " Inverted files" and not
		// "Inverted files".
		assertEquals(" Inverted files", d1.get("title"));
		assertEquals("a descendant feeds its parent field", " Zobel", d1.get("author"));
		assertNull("surname is not stored", d1.get("surname"));
		assertEquals(1, searcher.search(new TermQuery(new Term("author", "zobel"))).length());
		// An untokenized field matches only its whole stored value, leading space included; the
		// bare "2006" finds nothing.
		assertEquals("year is not tokenized", 1, searcher.search(new TermQuery(new Term("year", " 2006 AD"))).length());
		assertEquals(0, searcher.search(new TermQuery(new Term("year", "2006"))).length());
		// _contents joins the title and year of d1 but not surname, whose value reaches only
		// author; _wordcount 4 counts Inverted, files, 2006 and AD.
		assertEquals("only direct values reach _contents", " Inverted files 2006 AD", d1.get("_contents"));
		assertEquals("4", d1.get("_wordcount"));
		assertEquals(0, searcher.search(new TermQuery(new Term("_contents", "zobel"))).length());
		searcher.close();

		// a rowset being inserted is committed whole, not cut by a commit from another thread
		StringBuilder rows = new StringBuilder("<ROWSET>");
		// 300 rows are inserted on another thread while this thread commits repeatedly; 2 + 300 =
		// 302 documents must result, with no row lost or failed.
		for (int i = 0; i < 300; i++)
			rows.append("<ROW><FIELD name=\"ObjectID\">r" + i + "</FIELD></ROW>");
		final String many = rows.append("</ROWSET>").toString();
		final Exception[] failure = new Exception[1];
		Thread inserting = new Thread(() -> {
			try {
				gen.insertRowSet(many);
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		inserting.start();
		while (inserting.isAlive())
			gen.commit();
		// One commit after the thread ends picks up rows added after the last commit inside the
		// loop.
		gen.commit();
		assertNull(failure[0]);
		assertEquals(302, numDocs(base + "idx"));

		try {
			// A generator whose index was never opened must refuse to insert.
			new LuceneGenerator(base, base).insertRowSet(ROWSET);
			fail("inserting into an index never opened");
		} catch (IndexException expected) {
		}
	}

	@Test
	public void deletionFileMergesIntoAnotherCopyAndIndexesMerge() throws Exception {
		String baseA = base(), baseB = base();
		// Two identical copies, each holding d1 and d2.
		LuceneGenerator a = index(baseA, "idx"), b = index(baseB, "idx");

		// The duplicated d1 is written once, and the file is ISO-8859-1 XML.
		File deletion = a.deleteDocuments(new String[] { "d1", "d1" });
		assertEquals("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?><IDList><id>d1</id></IDList>",
				new String(Files.readAllBytes(deletion.toPath()), "ISO-8859-1"));
		// A second call writes a new file whose name is numbered, rather than overwriting the
		// first.
		assertEquals("deletion1.xml", a.deleteDocuments(new String[] { "d2" }).getName());
		assertEquals(0, numDocs(baseA + "idx"));

		// B applies A's deletion file and removes its own d1, leaving d2.
		assertEquals(1, b.mergeDeletionFile(deletion));
		assertEquals(1, numDocs(baseB + "idx"));
		assertEquals(1, b.deleteDocumentsLocally(new String[] { "d2" }));
		assertEquals(0, numDocs(baseB + "idx"));
		b.insertRowSet("<ROWSET><ROW><FIELD name=\"ObjectID\">Doc-3</FIELD></ROW></ROWSET>");
		b.commit();
		// An ID with upper case and a hyphen is still matched exactly as it was written.
		assertEquals("an ID is deleted as it is written", 1, b.deleteDocumentsLocally(new String[] { "Doc-3" }));

		String baseC = base(), baseD = base();
		// C's index is closed before its folder is merged into D.
		index(baseC, "other").closeIndex();
		LuceneGenerator d = index(baseD, "idx");
		// The merge reports the 2 documents it brought, giving 2 + 2 = 4 in D.
		assertEquals(2, d.mergeIndex(new File(baseC + "other")));
		assertEquals(4, numDocs(baseD + "idx"));
		d.closeIndex();
		d.deleteIndex();
		assertFalse(new File(baseD + "idx").exists());
	}

	@Test
	public void searchWorkerStreamsOneRecordPerHit() throws Exception {
		String base = base();
		index(base, "idx");
		IndexSearcher searcher = new IndexSearcher(base + "idx");
		// Both d1 and d2 contain "inverted" in _contents, so there are two hits.
		Hits hits = searcher.search(new TermQuery(new Term("_contents", "inverted")));
		LinkedHashMap<String, String> projections = new LinkedHashMap<String, String>();
		projections.put("title", "title");
		projections.put("year", "year");
		projections.put("S", "S");
		HashMap<String, ArrayList<String>> snippetTerms = new HashMap<String, ArrayList<String>>();
		snippetTerms.put("title", new ArrayList<String>(Arrays.asList("search")));
		// The term is listed twice, yet the statistics show one entry for it.
		QueryTerm[] terms = { new QueryTerm("inverted"), new QueryTerm("inverted") };
		// With capacity 1 the worker can put only one record ahead of the reader.
		RecordWriter<GenericRecord> writer = new RecordWriter<GenericRecord>(1);
		LuceneSearchWorker worker = new LuceneSearchWorker(writer, searcher.getIndexReader(), terms,
				hits, hits.length(), type, false, null, projections, new QuerySnippetTermsPair(snippetTerms), null);
		worker.setSnippetSize(100);
		worker.setMaximumSnippetsCount(3);
		// Each record holds rank, statistics, ID, then the projections in insertion order: title,
		// year and snippet S.
		String[][] records = run(writer, worker);
		assertEquals(2, records.length);
		assertEquals("d2", records[0][2]);
		assertEquals(String.valueOf(hits.score(0)), records[0][0]);
		// wc=3 counts the title words of d2; tf=4 is its two "inverted" in title plus the two in
		// _contents.
		assertEquals("one term entry per distinct term, tf summed over fields", "<docStatistics wc=\"3\"><terms>\n<term name=\"inverted\" tf=\"4\"/>\n</terms><rank>"
				+ hits.score(0) + "</rank></docStatistics>\n", records[0][1]);
		assertEquals(" Inverted inverted search", records[0][3]);
		assertNull("year is not returned", records[0][4]);
		// The snippet marks the snippet term "search" with B tags, escaped as entities.
		assertEquals("... Inverted inverted &lt;B&gt;search&lt;/B&gt;...", records[0][5]);
		assertEquals("d1 has no title match for a snippet", "", records[1][5]);

		writer = new RecordWriter<GenericRecord>(5);
		// Passing true, with no projections, returns the full payload as field 3, resolved to
		// markup.
		records = run(writer, new LuceneSearchWorker(writer, searcher.getIndexReader(), terms,
				searcher.search(new TermQuery(new Term("objectid", "d1"))), 1, type, true, null, null, null, null));
		assertEquals(1, records.length);
		assertEquals("the full payload is resolved", " <a>x</a>", records[0][3]);
		searcher.close();
	}

	/** Runs the worker and reads back every record it writes, until the writer is closed. */
	static String[][] run(RecordWriter<GenericRecord> writer, LuceneSearchWorker worker) throws Exception {
		// The reader is attached before the worker starts, so no record is written before anyone
		// reads.
		ForwardReader<GenericRecord> reader = new ForwardReader<GenericRecord>(writer.getLocator());
		worker.start();
		ArrayList<String[]> records = new ArrayList<String[]>();
		// The loop ends on null, which means the writer closed and was drained, or ten seconds
		// passed with nothing.
		for (GenericRecord rec; (rec = reader.get(10, TimeUnit.SECONDS)) != null;) {
			String[] values = new String[rec.getFields().length];
			for (int i = 0; i < values.length; i++)
				values[i] = ((StringField) rec.getField(i)).getPayload();
			records.add(values);
		}
		// Joining ensures the worker has finished before its records are returned.
		worker.join();
		return records.toArray(new String[0][]);
	}

	@Test
	public void statisticsOfContentsTermsAndTheirMerge() throws Exception {
		String baseA = base(), baseB = base();
		index(baseA, "idx");
		index(baseB, "idx");
		LuceneStatistics a = new LuceneStatistics(new ServiceContextContainer(SCOPE)), b = new LuceneStatistics(new ServiceContextContainer(SCOPE));
		a.openIndex(baseA, "idx");
		b.openIndex(baseB, "idx");
		String stats = blob(a.createStatistics());
		assertTrue(stats.contains("<numDocs>2</numDocs>"));
		// Statistics cover _contents terms only: "inverted" is in 2 documents, once in d1 and
		// twice in d2, so c is 3.
		assertTrue(stats.contains("<term><t>inverted</t><d>2</d><c>3</c></term>"));
		assertFalse("only _contents terms", stats.contains("<t>zobel</t>"));

		// Merging two identical copies doubles every figure: 4 documents, inverted 4 and 6, ad 2
		// and 2.
		String merged = blob(a.createMergedStatistics(new ArrayList<String>(Arrays.asList(b.createStatistics()))));
		assertTrue(merged.contains("<numDocs>4</numDocs>"));
		assertTrue(merged.contains("<term><t>inverted</t><d>4</d><c>6</c></term>"));
		assertTrue(merged.contains("<term><t>ad</t><d>2</d><c>2</c></term>"));
	}

	static String blob(String locator) throws Exception {
		// The \A delimiter makes the scanner return the whole first BLOB as one token.
		return new Scanner(RSBLOBReader.getRSBLOBReader(new RSLocator(locator)).getResults()[0].getContentOfBLOB(), "ISO-8859-1")
				.useDelimiter("\\A").next();
	}

	@Test
	public void rowsetParsingRules() throws Exception {
		XMLProfileParser parser = new XMLProfileParser();
		// A row may name its fields by tag, like title, or by the name attribute of FIELD; values
		// come back trimmed with entities resolved.
		parser.readString("<doc><ROWSET><ROW><title>a &amp; b</title><FIELD name=\"x\"> y </FIELD></ROW><ROW></ROW></ROWSET></doc>", null);
		parser.setRootNode("ROWSET");
		assertTrue(parser.setNextField());
		assertArrayEquals(new String[][] { { "title", "x" }, { "a & b", "y" } }, parser.getSubFields());
		assertTrue(parser.setNextField());
		// An empty ROW still counts as a field but has no subfields.
		assertNull(parser.getSubFields());
		assertFalse(parser.setNextField());
		String text = "<a href=\"x\">'&amp;'</a>";
		// Escaping and then resolving gives back text with quotes, ampersands and tags unchanged.
		assertEquals(text, XMLTokenReplacer.XMLResolve(XMLProfileParser.escapeForXML(text)));
	}

	static int numDocs(String dir) throws Exception {
		// A new reader is opened and closed on every call, so each count reflects the latest
		// commit.
		IndexReader r = IndexReader.open(dir);
		int n = r.numDocs();
		r.close();
		return n;
	}
}
