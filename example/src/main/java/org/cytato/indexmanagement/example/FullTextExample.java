/*
 * Runs the full-text library from start to end on the article type and rowset under example/data.
 * It builds and commits a Lucene index, then searches it twice. The first search uses a plain
 * IndexSearcher to get the hits. The second passes those hits to LuceneSearchWorker, which writes
 * projected records with snippets into a gRS2 result set that is read back here. Next,
 * LuceneStatistics publishes the index statistics as a BLOB result set. Last, one document is
 * deleted, the statistics are read again, and the index is removed. The order is fixed: the type
 * file is copied before FullTextIndexType is built, and the rowset is committed before the
 * searcher opens the folder.
 */
package org.cytato.indexmanagement.example;

import gr.uoa.di.madgik.grs.reader.ForwardReader;
import gr.uoa.di.madgik.grs.record.GenericRecord;
import gr.uoa.di.madgik.grs.record.field.Field;
import gr.uoa.di.madgik.grs.record.field.StringField;
import gr.uoa.di.madgik.grs.writer.RecordWriter;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.cytato.common.core.informationsystem.client.queries.GCUBEGenericResourceQuery;
import org.cytato.common.core.scope.CYTATOScope;
import org.cytato.common.searchservice.searchlibrary.rsclient.elements.RSLocator;
import org.cytato.common.searchservice.searchlibrary.rsreader.RSBLOBReader;
import org.cytato.indexmanagement.common.FullTextIndexType;
import org.cytato.indexmanagement.common.ServiceContextContainer;
import org.cytato.indexmanagement.lucenewrapper.LuceneGenerator;
import org.cytato.indexmanagement.lucenewrapper.LuceneSearchWorker;
import org.cytato.indexmanagement.lucenewrapper.LuceneStatistics;
import org.cytato.indexmanagement.lucenewrapper.QuerySnippetTermsPair;
import org.cytato.indexmanagement.lucenewrapper.QueryTerm;

/**
 * The full-text library as a caller uses it: builds an index of the article type and rowset in
 * example/data, searches it through LuceneSearchWorker, prints its statistics and deletes one
 * document.
 */
public class FullTextExample {

	/**
	 * Nothing is caught. A missing data file or a failed parse ends the run before closeIndex and
	 * deleteIndex, so the index folder stays on disk.
	 */
	public static void main(String[] args) throws Exception {
		// The same scope serves the index type and the statistics' service context.
		CYTATOScope scope = CYTATOScope.getScope("/cytato/example");
		// register the index type in the IS
		Files.copy(new File("example/data/ArticleIndexType.xml").toPath(),
				new File(GCUBEGenericResourceQuery.folder(), "ArticleIndexType.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
		FullTextIndexType type = new FullTextIndexType("ArticleIndexType", scope);
		// The whole rowset is read as one UTF-8 string and handed to insertRowSet in one call.
		String rowset = new String(Files.readAllBytes(new File("example/data/articles-rowset.xml").toPath()), "UTF-8");

		// The trailing separator lets plain concatenation name subfolders, e.g. base + "articles"
		// gives .../target/example-fulltext/articles.
		String base = new File("target/example-fulltext").getAbsolutePath() + File.separator;
		LuceneGenerator generator = new LuceneGenerator(base, base + "deletions" + File.separator);
		// The name "articles" is also the folder the searcher opens, the folder openIndex is given
		// for statistics, and the folder whose absence is checked at the end.
		generator.createIndex("articles", type, true);
		generator.openIndex("articles");
		System.out.println("rows inserted: " + generator.insertRowSet(rowset));
		System.out.println("uncommitted bytes: " + generator.getUnCommittedFileSize());
		// The searcher opened below reads the index from disk, so the rowset is committed before
		// the search.
		generator.commit();
		System.out.println("index bytes after commit: " + generator.getIndexFileSize());

		String query = "inverted search";
		IndexSearcher searcher = new IndexSearcher(base + "articles");
		// QueryParser splits the phrase on the default field _contents into two terms, inverted
		// and search, joined by its default OR, so a document needs only one of them.
		Hits hits = searcher.search(new QueryParser("_contents", new StandardAnalyzer()).parse(query));
		// LinkedHashMap keeps title, author, S in insertion order for the values() list passed to
		// the worker.
		LinkedHashMap<String, String> projections = new LinkedHashMap<String, String>();
		projections.put("title", "title");
		projections.put("author", "author");
		projections.put("S", "S");
		HashMap<String, ArrayList<String>> snippetTerms = new HashMap<String, ArrayList<String>>();
		// The snippet terms for abstract are the query split on spaces: [inverted, search].
		snippetTerms.put("abstract", new ArrayList<String>(Arrays.asList(query.split(" "))));
		// The result set holds 10 records before the writer waits for the reader.
		RecordWriter<GenericRecord> writer = new RecordWriter<GenericRecord>(10);
		LuceneSearchWorker worker = new LuceneSearchWorker(writer, searcher.getIndexReader(),
				new QueryTerm[] { new QueryTerm("inverted"), new QueryTerm("search") }, hits, hits.length(), type, false,
				new ArrayList<String>(projections.values()), projections, new QuerySnippetTermsPair(snippetTerms), null);
		worker.setSnippetSize(60);
		worker.setMaximumSnippetsCount(2);
		// The worker is started before the reader is opened, so records are consumed as they are
		// written.
		worker.start();
		System.out.println("query \"" + query + "\": " + hits.length() + " hits");
		ForwardReader<GenericRecord> reader = new ForwardReader<GenericRecord>(writer.getLocator());
		// The loop ends when get returns null, which happens at the end of the set or when no
		// record arrives within 10 seconds.
		for (GenericRecord rec; (rec = reader.get(10, TimeUnit.SECONDS)) != null;) {
			StringBuilder line = new StringBuilder(" -");
			// Every field is cast to StringField. Newlines are stripped so each record prints on
			// one line.
			for (Field f : rec.getFields())
				line.append(" | ").append(((StringField) f).getPayload().replace("\n", ""));
			System.out.println(line);
		}
		reader.close();
		searcher.close();

		LuceneStatistics statistics = new LuceneStatistics(new ServiceContextContainer(scope));
		statistics.openIndex(base, "articles");
		String locator = statistics.createStatistics();
		// Only the first BLOB of the statistics result set is read.
		InputStream blob = RSBLOBReader.getRSBLOBReader(new RSLocator(locator)).getResults()[0].getContentOfBLOB();
		System.out.println("statistics at " + locator + ":");
		// The \A delimiter makes the Scanner's single token the whole stream, decoded as
		// ISO-8859-1.
		System.out.println(new Scanner(blob, "ISO-8859-1").useDelimiter("\\A").next());

		File deletion = generator.deleteDocuments(new String[] { "doc2" });
		System.out.println("deletion file " + deletion.getName() + ": " + new String(Files.readAllBytes(deletion.toPath()), "ISO-8859-1"));
		statistics.updateIndex();
		blob = RSBLOBReader.getRSBLOBReader(new RSLocator(statistics.createStatistics())).getResults()[0].getContentOfBLOB();
		// split("\n")[3] prints only the fourth line of the refreshed statistics. A text of fewer
		// than four lines throws ArrayIndexOutOfBoundsException.
		System.out.println("after deleting doc2: " + new Scanner(blob, "ISO-8859-1").useDelimiter("\\A").next().split("\n")[3]);
		generator.closeIndex();
		generator.deleteIndex();
		// The check prints true only when the articles folder no longer exists.
		System.out.println("index deleted: " + !new File(base + "articles").exists());
	}
}
