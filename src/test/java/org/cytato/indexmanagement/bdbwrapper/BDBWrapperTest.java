/*
 * Tests BDBWrapper as a forward index with four keys: a string, an int, a float and a date. Their
 * type definitions are written once before all tests. Each test then opens a fresh index under a
 * temporary folder and merges four documents into it, and tearDown closes whatever index db holds.
 * Results are checked in two ways: lookups return XML strings, from which the keys and IDs are
 * pulled with regexes, and processQuery returns a locator whose records and final count are read
 * back through a ForwardReader.
 */
package org.cytato.indexmanagement.bdbwrapper;

import static org.junit.Assert.*;

import gr.uoa.di.madgik.grs.events.KeyValueEvent;
import gr.uoa.di.madgik.grs.reader.ForwardReader;
import gr.uoa.di.madgik.grs.record.GenericRecord;
import gr.uoa.di.madgik.grs.record.field.StringField;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cytato.common.core.informationsystem.client.queries.GCUBEGenericResourceQuery;
import org.cytato.common.core.scope.CYTATOScope;
import org.cytato.indexmanagement.common.ForwardIndexType;
import org.cytato.indexmanagement.common.IndexException;
import org.cytato.indexmanagement.common.ResultType;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BDBWrapperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Paired with TYPES by position: key s has type fwd-string, n fwd-int, f fwd-float and d
	 * fwd-date.
	 */
	private static final String[] KEYS = { "s", "n", "f", "d" };
	private static final String[] TYPES = { "fwd-string", "fwd-int", "fwd-float", "fwd-date" };
	private static final CYTATOScope SCOPE = CYTATOScope.getScope("/test");
	private BDBWrapper db;

	@BeforeClass
	public static void defineTypes() throws Exception {
		// Each entry completes the type attribute, closing quote included. For the last entry the
		// file fwd-date.xml holds <index-type><keyField type="DATE"
		// format="yyyy-MM-dd"/></index-type>.
		String[] defs = { "STRING\"", "INT\"", "FLOAT\"", "DATE\" format=\"yyyy-MM-dd\"" };
		for (int i = 0; i < TYPES.length; i++)
			Files.write(new File(GCUBEGenericResourceQuery.folder(), TYPES[i] + ".xml").toPath(),
					("<index-type><keyField type=\"" + defs[i] + "/></index-type>").getBytes("UTF-8"));
	}

	private BDBWrapper open() throws Exception {
		return open(new File(tmp.getRoot(), "index"));
	}

	private static BDBWrapper open(File treeDir) throws Exception {
		ForwardIndexType[] types = new ForwardIndexType[TYPES.length];
		for (int i = 0; i < TYPES.length; i++)
			types[i] = new ForwardIndexType(TYPES[i], SCOPE);
		// The index files land in treeDir/idx_r1, which indexReopensWithItsDocuments copies
		// directly.
		return new BDBWrapper(treeDir.getPath(), "idx", "r1", KEYS, types);
	}

	private static String doc(String id, String s, String n, String f, String d) {
		// The title's text is escaped, so raw XML results show "&amp;", while records read back
		// show "T d1 & co".
		return "<TUPLE><ID>" + id + "</ID><KEY><KEYNAME>s</KEYNAME><KEYVALUE>" + s + "</KEYVALUE></KEY><KEY><KEYNAME>n</KEYNAME><KEYVALUE>"
				+ n + "</KEYVALUE></KEY><KEY><KEYNAME>f</KEYNAME><KEYVALUE>" + f + "</KEYVALUE></KEY><KEY><KEYNAME>d</KEYNAME><KEYVALUE>" + d
				+ "</KEYVALUE></KEY><VALUE><FIELD name=\"title\">T " + id + " &amp; co</FIELD></VALUE></TUPLE>";
	}

	/**
	 * The n values are 9, 10, 100 and 9, so key 9 has two documents. As ints they sort 9, 9, 10,
	 * 100, whereas as strings "10" would come before "9". s holds a twice, for d2 and d4.
	 */
	private static final String INSERTS = "<ROWSET><INSERT>" + doc("d1", "b", "9", "2.5", "2010-01-01") + doc("d2", "a", "10", "-1.5", "2009-12-31")
			+ doc("d3", "c", "100", "10", "2011-06-15") + doc("d4", "a", "9", "0", "2010-02-01") + "</INSERT></ROWSET>";

	private static String delete(String id) {
		return "<ROWSET><DELETE><TUPLE><ID>" + id + "</ID></TUPLE></DELETE></ROWSET>";
	}

	/** A delta folder with one rowset file per argument. */
	private File delta(String... rowsets) throws Exception {
		File dir = tmp.newFolder();
		// Files are named rowset0.xml, rowset1.xml and so on, in argument order.
		for (int i = 0; i < rowsets.length; i++)
			Files.write(new File(dir, "rowset" + i + ".xml").toPath(), rowsets[i].getBytes("UTF-8"));
		return dir;
	}

	@Before
	public void setUp() throws Exception {
		db = open();
		db.mergeAddition(delta(INSERTS));
	}

	@After
	public void tearDown() throws Exception {
		if (db != null)
			db.close();
	}

	private static List<String> all(String regex, String text) {
		List<String> found = new ArrayList<String>();
		// Collects group 1 of each match in order. The reluctant .*? stops at the first closing
		// tag, so adjacent results are not run together.
		Matcher m = Pattern.compile(regex).matcher(text);
		while (m.find())
			found.add(m.group(1));
		return found;
	}

	private static List<String> keys(String results) {
		return all("<key>(.*?)</key>", results);
	}

	private static List<String> ids(String results) {
		return all("<ID>(.*?)</ID>", results);
	}

	/** The records' first and second fields, then the final count, or "none" if never sent. */
	private static List<String> read(URI locator, long millis) throws Exception {
		ForwardReader<GenericRecord> reader = new ForwardReader<GenericRecord>(locator);
		List<String> out = new ArrayList<String>();
		// Records are taken until get returns null after waiting millis; each becomes its first
		// and second fields joined by "|".
		for (GenericRecord r; (r = reader.get(millis, TimeUnit.MILLISECONDS)) != null;)
			out.add(((StringField) r.getField(0)).getPayload() + "|" + ((StringField) r.getField(1)).getPayload());
		String last = "none";
		// Drains the events and keeps the last resultsNumberFinal value. A query matching only d2
		// therefore reads as ["d2|T d2 & co", "1"].
		for (KeyValueEvent e; (e = reader.receive()) != null;)
			if (e.getKey().equals("resultsNumberFinal"))
				last = e.getValue();
		out.add(last);
		return out;
	}

	private List<String> query(String q) throws Exception {
		// The query projects the title field, so field 1 of each record is the title.
		return read(db.processQuery(q, new ArrayList<String>(Arrays.asList("title")), new ArrayList<String>(), null), 5000);
	}

	@Test
	public void mergeAdditionAddsAndDeletesDocumentsOfEachKeyType() throws Exception {
		assertEquals(4, db.getNumDocs());
		assertArrayEquals(new int[] { 4, 4, 4, 4 }, db.getNumKeys());
		// an unknown ID is skipped; inserting a known ID replaces the document and its keys
		db.mergeAddition(delta(delete("d1") + delete("unknown"),
				"<ROWSET><INSERT>" + doc("d5", "e", "1", "1", "2000-01-01") + doc("d2", "a", "50", "1", "2000-01-01") + "</INSERT></ROWSET>"));
		// The count is 4, less d1, plus d5, with d2 replaced rather than added. That gives 4
		// documents and still 4 keys per field.
		assertEquals(4, db.getNumDocs());
		assertArrayEquals(new int[] { 4, 4, 4, 4 }, db.getNumKeys());
		// Ordered by s: d2 "a", d4 "a", d3 "c", d5 "e". d1's "b" is gone.
		assertEquals(Arrays.asList("d2", "d4", "d3", "d5"), ids(db.getAllInc("s", ResultType.DATA)));
		assertEquals(Arrays.asList("d4"), ids(db.getEQ("n", "9", ResultType.DATA)));
		// d2's n is now 50, so nothing has n = 10, and only d4 is left at n = 9.
		assertEquals(Arrays.asList(), ids(db.getEQ("n", "10", ResultType.DATA)));
		assertEquals(Arrays.asList("d2|T d2 & co", "1"), query("GET n = \"50\""));
	}

	@Test
	public void rangeLookupsFollowTheKeyType() throws Exception {
		assertEquals(Arrays.asList("9", "9"), keys(db.getEQ("n", "9", ResultType.KEYS)));
		assertEquals(Arrays.asList("d1", "d4"), ids(db.getEQ("n", "9", ResultType.DATA)));
		assertEquals("<results><result><key>c</key><data><ID>d3</ID><FIELD name=\"title\">T d3 &amp; co</FIELD></data></result></results>",
				db.getEQ("s", "c", ResultType.BOTH));
		assertEquals(Arrays.asList("10", "100"), keys(db.getGE("n", "10", ResultType.KEYS)));
		// The strict bound drops both 9s.
		assertEquals(Arrays.asList("10", "100"), keys(db.getGT("n", "9", ResultType.KEYS)));
		assertEquals(Arrays.asList("9", "9", "10"), keys(db.getLE("n", "10", ResultType.KEYS)));
		assertEquals(Arrays.asList("9", "9"), keys(db.getLT("n", "10", ResultType.BOTH)));
		assertEquals(Arrays.asList("9", "9", "10"), keys(db.getGEandLE("n", "9", "10", ResultType.KEYS)));
		assertEquals(Arrays.asList("10", "100"), keys(db.getGTandLE("n", "9", "100", ResultType.KEYS)));
		assertEquals(Arrays.asList("10"), keys(db.getGEandLT("n", "10", "100", ResultType.KEYS)));
		// Only 10 lies strictly between 9 and 100, so the only match is d2.
		assertEquals(Arrays.asList("d2"), ids(db.getGTandLT("n", "9", "100", ResultType.DATA)));
		assertEquals(Arrays.asList("100", "10", "9", "9"), keys(db.getAllDec("n", ResultType.KEYS)));
	}

	@Test
	public void keysAreOrderedByTheirDataType() throws Exception {
		// The inputs "0" and "10" come back as "0.0" and "10.0", and -1.5 sorts first, so the
		// order is numeric rather than textual.
		assertEquals(Arrays.asList("-1.5", "0.0", "2.5", "10.0"), keys(db.getAllInc("f", ResultType.KEYS)));
		assertEquals(Arrays.asList("2009-12-31", "2010-01-01", "2010-02-01", "2011-06-15"), keys(db.getAllInc("d", ResultType.KEYS)));
		assertEquals(Arrays.asList("a", "a", "b", "c"), keys(db.getAllInc("s", ResultType.KEYS)));
	}

	@Test
	public void processQueryWritesOneRecordPerMatchingDocument() throws Exception {
		// n > 5 matches all four documents; s = "a" leaves d2 (10) and d4 (9), and ORDERBY n puts
		// d4 first.
		assertEquals(Arrays.asList("d4|T d4 & co", "d2|T d2 & co", "2"), query("GET n > \"5\" AND s = \"a\" ORDERBY n"));
		// d2 matches both branches and comes once
		assertEquals(Arrays.asList("d2|T d2 & co", "d4|T d4 & co", "2"), query("n > \"9\" and s = \"a\" or s = \"a\""));
		// The two bounds on n contradict each other, so no record is sent and the final count is
		// 0.
		assertEquals(Arrays.asList("0"), query("n > \"50\" and n < \"20\""));
		// ordered by a key with no condition of its own
		assertEquals(Arrays.asList("d4|T d4 & co", "d2|T d2 & co", "2"), query("GET s = \"a\" ORDERBY n"));
	}

	@Test
	public void boundsAreMerged() throws Exception {
		// 5 < n <= 10 keeps 9, 9 and 10, which are d1, d4 and d2.
		assertEquals(Arrays.asList("d1|T d1 & co", "d4|T d4 & co", "d2|T d2 & co", "3"), query("GET n > \"5\" AND n <= \"10\" ORDERBY n"));
		// n >= 9 together with n > 9 narrows to n > 9, which keeps 10 and 100.
		assertEquals(Arrays.asList("d2|T d2 & co", "d3|T d3 & co", "2"), query("GET n >= \"9\" AND n > \"9\" ORDERBY n"));
		assertEquals(Arrays.asList("d2|T d2 & co", "1"), query("GET n < \"100\" AND n = \"10\""));
		assertEquals(Arrays.asList("0"), query("GET n > \"100\""));
		// no key at or above a strict bound: nothing, not the whole index
		assertEquals(Arrays.asList("0"), query("GET n > \"500\""));
		// Two different equalities on the same key leave nothing.
		assertEquals(Arrays.asList("0"), query("GET n = \"10\" AND n = \"9\""));
	}

	@Test
	public void malformedQueriesAreRefused() throws Exception {
		// A query without GET that does not parse throws IndexException at the call itself.
		for (String q : new String[] { "n >", "(n > \"5\")", "n > \"5\" xor s = \"a\"", "n = \"5", "n > \"5\" and" })
			try {
				db.processQuery(q, new ArrayList<String>(), new ArrayList<String>(), null);
				fail(q);
			} catch (IndexException e) {
			}
		// a GET query that does not parse sends no record and no final count
		for (String q : new String[] { "GET n > \"5", "GET zz = \"1\"", "GET n > *" })
			assertEquals(q, Arrays.asList("none"), read(db.processQuery(q, new ArrayList<String>(), new ArrayList<String>(), null), 300));
		try {
			// "nine" does not parse as the int key's type.
			db.getEQ("n", "nine", ResultType.KEYS);
			fail();
		} catch (IndexException e) {
		}
	}

	@Test
	public void indexReopensWithItsDocuments() throws Exception {
		// the merge is on disk when mergeAddition returns: a copy of the open index's files holds it,
		// as a new JVM on the node folder finds them
		File copy = tmp.newFolder();
		Files.createDirectory(new File(copy, "idx_r1").toPath());
		for (File file : new File(tmp.getRoot(), "index/idx_r1").listFiles())
			Files.copy(file.toPath(), new File(copy, "idx_r1/" + file.getName()).toPath());
		// The copy opens while the original is still open and holds the same four documents.
		BDBWrapper copied = open(copy);
		try {
			assertEquals(4, copied.getNumDocs());
			assertEquals(Arrays.asList("d1", "d4"), ids(copied.getEQ("n", "9", ResultType.DATA)));
		} finally {
			copied.close();
		}
		db.close();
		// Reopening the original folder after close finds its documents. In the query below, f > 5
		// keeps only d3, whose f is 10.
		db = open();
		assertEquals(4, db.getNumDocs());
		assertEquals(Arrays.asList("10", "100"), keys(db.getGT("n", "9", ResultType.KEYS)));
		assertEquals(Arrays.asList("d3|T d3 & co", "1"), query("f > \"5\""));
	}
}
