package org.cytato.indexmanagement.bdbwrapper;

import static org.cytato.indexmanagement.common.XMLProfileParser.escapeForXML;

import gr.uoa.di.madgik.grs.record.GenericRecord;
import gr.uoa.di.madgik.grs.writer.GRS2WriterException;
import gr.uoa.di.madgik.grs.writer.RecordWriter;

import java.io.File;
import java.io.Serializable;
import java.io.StringReader;
import java.net.URI;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.cytato.common.core.utils.logging.CYTATOLog;
import org.cytato.indexmanagement.common.ForwardIndexField;
import org.cytato.indexmanagement.common.ForwardIndexType;
import org.cytato.indexmanagement.common.IndexException;
import org.cytato.indexmanagement.common.ResultType;
import org.cytato.indexmanagement.common.XMLTokenReplacer;
import org.cytato.indexmanagement.jdbmwrapper.DateComparator;
import org.cytato.indexmanagement.jdbmwrapper.FloatComparator;
import org.cytato.indexmanagement.resourceregistry.RRadaptor;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sleepycat.bind.tuple.FloatBinding;
import com.sleepycat.bind.tuple.IntegerBinding;
import com.sleepycat.bind.tuple.StringBinding;
import com.sleepycat.je.Cursor;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.OperationStatus;

/**
 * A forward index kept in Berkeley DB JE, in the folder treeDir/indexID_resourceId: the database
 * "main" maps a document ID to its entry, and one database per key maps the key's values, ordered
 * by the key's data type, to the IDs of the documents having them (sorted duplicates).
 * <p>
 * A delta merged by {@link #mergeAddition(File)} is a rowset file, or a folder of them read in
 * name order; a file holds one or more ROWSET elements, each a list of INSERT and DELETE elements
 * of TUPLEs:
 * 
 * <pre>
 * &lt;ROWSET&gt;&lt;INSERT&gt;&lt;TUPLE&gt;&lt;ID&gt;d1&lt;/ID&gt;
 *   &lt;KEY&gt;&lt;KEYNAME&gt;year&lt;/KEYNAME&gt;&lt;KEYVALUE&gt;2009&lt;/KEYVALUE&gt;&lt;/KEY&gt;
 *   &lt;VALUE&gt;&lt;FIELD name="title"&gt;A title&lt;/FIELD&gt;&lt;/VALUE&gt;
 * &lt;/TUPLE&gt;&lt;/INSERT&gt;&lt;/ROWSET&gt;
 * &lt;ROWSET&gt;&lt;DELETE&gt;&lt;TUPLE&gt;&lt;ID&gt;d1&lt;/ID&gt;&lt;/TUPLE&gt;&lt;/DELETE&gt;&lt;/ROWSET&gt;
 * </pre>
 * 
 * An INSERT replaces a document of the same ID. A document's entry is its keys followed by its
 * value, the escaped document: <code>&lt;key&gt;&lt;keyname&gt;year&lt;/keyname&gt;&lt;keyvalue&gt;2009&lt;/keyvalue&gt;&lt;/key&gt;&lt;value&gt;...&lt;/value&gt;</code>,
 * where the document is <code>&lt;ID&gt;d1&lt;/ID&gt;</code> followed by its FIELD elements.
 * <p>
 * The lookups return <code>&lt;results&gt;</code> with one <code>&lt;result&gt;</code> per
 * matching key value and document, in key order, holding <code>&lt;key&gt;</code> (KEYS, BOTH)
 * and <code>&lt;data&gt;</code>, the document (DATA, BOTH).
 */
public class BDBWrapper {
	static CYTATOLog logger = new CYTATOLog(BDBWrapper.class);

	/** The relations a query may use. */
	public static final String[] SupportedRelations = { "=", ">", ">=", "<", "<=" };

	/** Records a query's result set holds before the writer waits for the reader. */
	private static final int RS_CAPACITY = 100;

	private Environment env;
	private Database dbMain;
	private Database[] db;
	private ForwardIndexType[] keyTypes;
	private Comparator[] comparator;
	private HashMap<String, Integer> keyPositions = new HashMap<String, Integer>();

	/** Orders STRING keys as String.compareTo does. */
	public static class StringKeyComparator implements Comparator<byte[]>, Serializable {
		public int compare(byte[] a, byte[] b) {
			return StringBinding.entryToString(new DatabaseEntry(a)).compareTo(StringBinding.entryToString(new DatabaseEntry(b)));
		}
	}

	/** Orders INT keys as numbers. */
	public static class IntKeyComparator implements Comparator<byte[]>, Serializable {
		/**
		 * Compares the decoded numbers, not the raw bytes.
		 */
		public int compare(byte[] a, byte[] b) {
			return Integer.compare(IntegerBinding.entryToInt(new DatabaseEntry(a)), IntegerBinding.entryToInt(new DatabaseEntry(b)));
		}
	}

	/** Orders FLOAT keys as numbers. */
	public static class FloatKeyComparator implements Comparator<byte[]>, Serializable {
		public int compare(byte[] a, byte[] b) {
			return new FloatComparator().compare(FloatBinding.entryToFloat(new DatabaseEntry(a)), FloatBinding.entryToFloat(new DatabaseEntry(b)));
		}
	}

	/** Orders DATE keys in time. */
	public static class DateKeyComparator implements Comparator<byte[]>, Serializable {
		public int compare(byte[] a, byte[] b) {
			return new DateComparator().compare(CustomDate.toCustomDate(a), CustomDate.toCustomDate(b));
		}
	}

	/**
	 * Opens the index in treeDir/indexID_resourceId, made if missing, with one key database per
	 * key name, typed by the index type at the same position.
	 */
	public BDBWrapper(String treeDir, String indexID, String resourceId, String[] keyNames, ForwardIndexType[] types) throws IndexException {
		try {
			File home = new File(treeDir, indexID + "_" + resourceId);
			home.mkdirs();
			EnvironmentConfig envConfig = new EnvironmentConfig();
			envConfig.setAllowCreate(true);
			env = new Environment(home, envConfig);
			DatabaseConfig config = new DatabaseConfig();
			config.setAllowCreate(true);
			dbMain = env.openDatabase(null, "main", config);
			keyTypes = types;
			db = new Database[keyNames.length];
			comparator = new Comparator[keyNames.length];
			for (int i = 0; i < keyNames.length; i++) {
				keyPositions.put(keyNames[i], i);
				Class<? extends Comparator<byte[]>> order;
				switch (types[i].getKeyField().getDataType()) {
				case DATE: order = DateKeyComparator.class; break;
				case FLOAT: order = FloatKeyComparator.class; break;
				case INT: order = IntKeyComparator.class; break;
				default: order = StringKeyComparator.class;
				}
				comparator[i] = order.newInstance();
				config = new DatabaseConfig();
				config.setAllowCreate(true);
				config.setSortedDuplicates(true);
				// The database orders its keys with an instance of this class, and the same order
				// must be used every time it is opened. The instance kept in comparator[i] applies
				// that order again when lookup checks the bounds.
				config.setBtreeComparator(order);
				db[i] = env.openDatabase(null, "key_" + keyNames[i], config);
			}
			logger.debug("Opened Berkeley DB in " + home + " with keys " + Arrays.toString(keyNames));
		} catch (Exception e) {
			throw new IndexException("Could not open the forward index " + indexID + "_" + resourceId, e);
		}
	}

	/** Merges a delta: a rowset file or a folder of them. */
	public void mergeAddition(File delta) throws IndexException {
		File[] files = delta.isDirectory() ? delta.listFiles() : new File[] { delta };
		// Files are merged in name order, so a later file's INSERT or DELETE of an ID wins over an
		// earlier one.
		Arrays.sort(files);
		try {
			for (File file : files) {
				if (!file.isFile())
					continue;
				// Every file is wrapped in one DELTA element so it may hold several ROWSET
				// elements, and its XML declaration is dropped because it could not stand inside
				// that wrapper.
				String text = new String(Files.readAllBytes(file.toPath()), "UTF-8").replaceAll("<\\?xml[^>]*\\?>", "");
				NodeList rowsets = parse("<DELTA>" + text + "</DELTA>").getElementsByTagName("ROWSET");
				for (int r = 0; r < rowsets.getLength(); r++)
					for (Node action = rowsets.item(r).getFirstChild(); action != null; action = action.getNextSibling()) {
						// Whitespace and other non-element children are skipped, and elements
						// other than INSERT and DELETE have their tuples read but not applied.
						if (!(action instanceof Element))
							continue;
						NodeList tuples = ((Element) action).getElementsByTagName("TUPLE");
						for (int t = 0; t < tuples.getLength(); t++) {
							Element tuple = (Element) tuples.item(t);
							if (action.getNodeName().equals("INSERT"))
								insert(tuple);
							else if (action.getNodeName().equals("DELETE"))
								delete(childText(tuple, "ID"));
						}
					}
			}
			// The environment is not transactional: the merge reaches the disk only when synced.
			env.sync();
		} catch (IndexException e) {
			// Rethrown as it is, so it is not wrapped a second time.
			throw e;
		} catch (Exception e) {
			throw new IndexException("Could not merge the delta " + delta, e);
		}
	}

	private void insert(Element tuple) throws Exception {
		String id = childText(tuple, "ID");
		ArrayList<Integer> positions = new ArrayList<Integer>();
		ArrayList<DatabaseEntry> values = new ArrayList<DatabaseEntry>();
		StringBuilder entry = new StringBuilder();
		NodeList keys = tuple.getElementsByTagName("KEY");
		for (int k = 0; k < keys.getLength(); k++) {
			String name = childText((Element) keys.item(k), "KEYNAME");
			String value = childText((Element) keys.item(k), "KEYVALUE");
			Integer pos = keyPositions.get(name);
			// An unknown key is neither indexed nor kept in the entry, but the document is still
			// stored.
			if (pos == null) {
				logger.warn("Document " + id + " has the key " + name + ", which this index does not have");
				continue;
			}
			positions.add(pos);
			values.add(toKeyEntry(pos, value));
			entry.append("<key><keyname>").append(escapeForXML(name)).append("</keyname><keyvalue>").append(escapeForXML(value)).append("</keyvalue></key>");
		}
		StringBuilder doc = new StringBuilder("<ID>").append(escapeForXML(id)).append("</ID>");
		NodeList fields = tuple.getElementsByTagName("FIELD");
		for (int f = 0; f < fields.getLength(); f++) {
			Element field = (Element) fields.item(f);
			doc.append("<FIELD name=\"").append(escapeForXML(field.getAttribute("name"))).append("\">")
					.append(escapeForXML(field.getTextContent())).append("</FIELD>");
		}
		// The whole document is escaped once more, so the entry parses with only key elements and
		// the value as plain text.
		entry.append("<value>").append(escapeForXML(doc.toString())).append("</value>");
		// The old document goes first, so its key pairs are gone before the new ones are written;
		// otherwise a changed key value would leave a stale pair pointing at this ID. Every key
		// value is converted above this line, so a bad value throws before the old document is
		// touched.
		delete(id);
		DatabaseEntry idEntry = new DatabaseEntry();
		StringBinding.stringToEntry(id, idEntry);
		DatabaseEntry data = new DatabaseEntry();
		StringBinding.stringToEntry(entry.toString(), data);
		dbMain.put(null, idEntry, data);
		for (int k = 0; k < positions.size(); k++)
			db[positions.get(k)].put(null, values.get(k), idEntry);
	}

	/** Removes a document and its keys; an unknown ID is passed over. */
	private void delete(String id) throws Exception {
		DatabaseEntry idEntry = new DatabaseEntry();
		StringBinding.stringToEntry(id, idEntry);
		DatabaseEntry data = new DatabaseEntry();
		if (dbMain.get(null, idEntry, data, null) != OperationStatus.SUCCESS)
			return;
		// The stored entry is the only record of which key pairs a document has, so it is read
		// here and removed from main only after its pairs are gone. Every keyname in it is a key
		// of this index, because insert skips unknown ones; that keeps the unboxing below from
		// meeting null.
		NodeList keys = parse("<entry>" + StringBinding.entryToString(data) + "</entry>").getElementsByTagName("key");
		for (int k = 0; k < keys.getLength(); k++) {
			int pos = keyPositions.get(childText((Element) keys.item(k), "keyname"));
			Cursor cursor = db[pos].openCursor(null, null);
			try {
				// Key databases hold sorted duplicates, so the search needs both the value and the
				// ID to reach just this document's pair among the documents sharing the value.
				if (cursor.getSearchBoth(toKeyEntry(pos, childText((Element) keys.item(k), "keyvalue")), idEntry, null) == OperationStatus.SUCCESS)
					cursor.delete();
			} finally {
				cursor.close();
			}
		}
		dbMain.delete(null, idEntry);
	}

	public int getNumDocs() throws IndexException {
		try {
			// The count is a long and is cast to int.
			return (int) dbMain.count();
		} catch (Exception e) {
			throw new IndexException(e);
		}
	}

	/** The number of key value and document pairs of each key, in key order. */
	public int[] getNumKeys() throws IndexException {
		try {
			int[] counts = new int[db.length];
			for (int i = 0; i < db.length; i++)
				counts[i] = (int) db[i].count();
			return counts;
		} catch (Exception e) {
			throw new IndexException(e);
		}
	}

	public String getEQ(String keyName, String key, ResultType resType) throws IndexException {
		return lookup(keyName, key, true, key, true, false, resType);
	}

	public String getGE(String keyName, String key, ResultType resType) throws IndexException {
		return lookup(keyName, key, true, null, false, false, resType);
	}

	public String getGT(String keyName, String key, ResultType resType) throws IndexException {
		return lookup(keyName, key, false, null, false, false, resType);
	}

	public String getLE(String keyName, String key, ResultType resType) throws IndexException {
		return lookup(keyName, null, false, key, true, false, resType);
	}

	public String getLT(String keyName, String key, ResultType resType) throws IndexException {
		return lookup(keyName, null, false, key, false, false, resType);
	}

	public String getGEandLE(String keyName, String keyG, String keyL, ResultType resType) throws IndexException {
		return lookup(keyName, keyG, true, keyL, true, false, resType);
	}

	public String getGTandLE(String keyName, String keyG, String keyL, ResultType resType) throws IndexException {
		return lookup(keyName, keyG, false, keyL, true, false, resType);
	}

	public String getGEandLT(String keyName, String keyG, String keyL, ResultType resType) throws IndexException {
		return lookup(keyName, keyG, true, keyL, false, false, resType);
	}

	public String getGTandLT(String keyName, String keyG, String keyL, ResultType resType) throws IndexException {
		return lookup(keyName, keyG, false, keyL, false, false, resType);
	}

	public String getAllInc(String keyName, ResultType resType) throws IndexException {
		return lookup(keyName, null, false, null, false, false, resType);
	}

	public String getAllDec(String keyName, ResultType resType) throws IndexException {
		return lookup(keyName, null, false, null, false, true, resType);
	}

	/** Scans one key between the bounds given (null: none), upwards or, unbounded, downwards. */
	private String lookup(String keyName, String low, boolean lowInc, String high, boolean highInc, boolean descending, ResultType resType) throws IndexException {
		Integer pos = keyPositions.get(keyName);
		if (pos == null)
			throw new IndexException("There is no index for the key " + keyName);
		StringBuilder out = new StringBuilder("<results>");
		Cursor cursor = null;
		try {
			DatabaseEntry lower = low == null ? null : toKeyEntry(pos, low);
			DatabaseEntry upper = high == null ? null : toKeyEntry(pos, high);
			DatabaseEntry key = new DatabaseEntry();
			DatabaseEntry id = new DatabaseEntry();
			DatabaseEntry data = new DatabaseEntry();
			cursor = db[pos].openCursor(null, null);
			OperationStatus st;
			if (descending)
				st = cursor.getLast(key, id, null);
			else if (lower == null)
				st = cursor.getFirst(key, id, null);
			else {
				// getSearchKeyRange overwrites the key entry with the key it finds, so it gets a
				// copy of the bound's bytes. It stops at the first key at or above the bound, and
				// an exclusive bound is handled below.
				key.setData(lower.getData());
				st = cursor.getSearchKeyRange(key, id, null);
			}
			for (; st == OperationStatus.SUCCESS; st = descending ? cursor.getPrev(key, id, null) : cursor.getNext(key, id, null)) {
				// Keys come in ascending order, so the first key past the upper bound ends the
				// scan. The bound checks assume ascending order, so a descending scan must have no
				// bounds. With INT keys 1, 2, 2, 3, getGTandLE("1", "2") starts at 1, skips it,
				// returns both documents under 2 and stops at 3.
				int toUpper = upper == null ? -1 : comparator[pos].compare(key.getData(), upper.getData());
				if (toUpper > 0 || (toUpper == 0 && !highInc))
					break;
				// An exclusive lower bound skips every duplicate under the equal key, not only the
				// first.
				if (lower != null && !lowInc && comparator[pos].compare(key.getData(), lower.getData()) == 0)
					continue;
				out.append("<result>");
				if (resType != ResultType.DATA)
					out.append("<key>").append(escapeForXML(keyToString(pos, key))).append("</key>");
				if (resType != ResultType.KEYS) {
					// Every pair in a key database should point to an entry in main, so a missing
					// one means the index is corrupted.
					if (dbMain.get(null, id, data, null) != OperationStatus.SUCCESS)
						throw new IndexException("Reference to actual data not found. Index is corrupted!");
					out.append("<data>").append(XMLTokenReplacer.XMLResolve(extractValueFromEntry(StringBinding.entryToString(data)))).append("</data>");
				}
				out.append("</result>");
			}
		} catch (IndexException e) {
			throw e;
		} catch (Exception e) {
			throw new IndexException("Lookup on the key " + keyName + " failed", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return out.append("</results>").toString();
	}

	/**
	 * Starts answering a query into a new gRS2 result set and returns its locator. A query
	 * starting with "GET " is passed as it is; any other is read as CQL by
	 * {@link BDBGcqlQueryContainer}. Each record is the document's ObjectID followed by the
	 * presentable fields.
	 */
	public URI processQuery(String query, ArrayList<String> presentable, ArrayList<String> searchable, RRadaptor adaptor) throws IndexException, GRS2WriterException {
		ArrayList<Object> queries = new ArrayList<Object>();
		if (query.trim().startsWith(BDBQueryExecutor.prefix))
			queries.add(query);
		else
			queries.addAll(new BDBGcqlQueryContainer(query).getQueries());
		// A LinkedHashMap keeps the presentable fields in the order given.
		LinkedHashMap<String, String> projections = new LinkedHashMap<String, String>();
		for (String field : presentable)
			projections.put(field, field);
		RecordWriter<GenericRecord> writer = new RecordWriter<GenericRecord>(RS_CAPACITY);
		// The executor fills the writer in its own thread, so the locator is returned before the
		// results are written, and the writer holds at most RS_CAPACITY records before waiting for
		// the reader.
		new BDBQueryExecutor(keyPositions, keyTypes, db, dbMain, comparator, queries, writer, projections, false).start();
		return writer.getLocator();
	}

	public void close() throws IndexException {
		try {
			// All databases are closed before the environment, as JE requires.
			for (Database d : db)
				d.close();
			dbMain.close();
			env.close();
		} catch (Exception e) {
			throw new IndexException("Could not close the forward index", e);
		}
	}

	public static CustomDate convertToDate(String term, String format) throws IndexException {
		try {
			// A new SimpleDateFormat on every call, since instances are not safe to share between
			// threads. Parsing uses text from the start of the term, so anything after a match is
			// ignored.
			return new CustomDate(new SimpleDateFormat(format).parse(term).getTime());
		} catch (Exception e) {
			throw new IndexException("Not a date of the form " + format + ": " + term, e);
		}
	}

	public static float convertToFloat(String term) throws IndexException {
		try {
			return Float.parseFloat(term);
		} catch (Exception e) {
			throw new IndexException("Not a FLOAT: " + term, e);
		}
	}

	public static int convertToInt(String term) throws IndexException {
		try {
			return Integer.parseInt(term);
		} catch (Exception e) {
			throw new IndexException("Not an INT: " + term, e);
		}
	}

	/** The value of a document's entry: the escaped document. */
	public static String extractValueFromEntry(String entry) {
		int start = entry.indexOf("<value>");
		// The last closing tag is used, and the result is "" when the entry has no value.
		int end = entry.lastIndexOf("</value>");
		return start == -1 || end < start ? "" : entry.substring(start + "<value>".length(), end);
	}

	/** A document's fields by name, with its ID as ObjectID. */
	public static HashMap<String, String> getPresentationFieldsFromXML(String xml) throws Exception {
		HashMap<String, String> fields = new HashMap<String, String>();
		Element doc = parse("<doc>" + xml + "</doc>");
		fields.put("ObjectID", childText(doc, "ID"));
		NodeList list = doc.getElementsByTagName("FIELD");
		for (int i = 0; i < list.getLength(); i++)
			fields.put(((Element) list.item(i)).getAttribute("name"), list.item(i).getTextContent());
		return fields;
	}

	/** How many times sub occurs in text. */
	public static int numberOfChars(String text, String sub) {
		int count = 0;
		// Counts occurrences that do not overlap: "aaaa" holds "aa" twice.
		for (int i = text.indexOf(sub); i != -1; i = text.indexOf(sub, i + sub.length()))
			count++;
		return count;
	}

	private DatabaseEntry toKeyEntry(int pos, String value) throws IndexException {
		DatabaseEntry entry = new DatabaseEntry();
		ForwardIndexField field = keyTypes[pos].getKeyField();
		switch (field.getDataType()) {
		case DATE: entry.setData(convertToDate(value, field.getDataTypeFormat()).getBytes()); break;
		case FLOAT: FloatBinding.floatToEntry(convertToFloat(value), entry); break;
		case INT: IntegerBinding.intToEntry(convertToInt(value), entry); break;
		default: StringBinding.stringToEntry(value, entry);
		}
		return entry;
	}

	private String keyToString(int pos, DatabaseEntry entry) {
		ForwardIndexField field = keyTypes[pos].getKeyField();
		switch (field.getDataType()) {
		// Uses the same format as convertToDate, so a key is shown the way it was written.
		case DATE: return new SimpleDateFormat(field.getDataTypeFormat()).format(new Date(CustomDate.toCustomDate(entry.getData()).getTime()));
		case FLOAT: return String.valueOf(FloatBinding.entryToFloat(entry));
		case INT: return String.valueOf(IntegerBinding.entryToInt(entry));
		default: return StringBinding.entryToString(entry);
		}
	}

	private static Element parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Input with a DOCTYPE is rejected with an exception.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	/** The trimmed text of the first descendant of that name, or "". */
	private static String childText(Element parent, String name) {
		// Searches all descendants, so the first match in document order wins, even if it is
		// nested deeper.
		NodeList list = parent.getElementsByTagName(name);
		return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
	}
}
