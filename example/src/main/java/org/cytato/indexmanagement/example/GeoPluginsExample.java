/*
 * Builds six geo entries, each an MBR with StartTime and EndTime dates, and runs them through the
 * default ranking and refinement plugins as a geo lookup would. Each plugin is first given the
 * query polygon, an inclusion method, the index type and string arguments by init, then asked
 * about every entry in turn. The two rankers print the entries sorted by rank, highest first. The
 * two refiners print the IDs they keep, once per InclusionType value. For TimeSpanRefiner the
 * inclusion method travels as a third string argument, while init always gets intersect.
 */
package org.cytato.indexmanagement.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.vividsolutions.jts.geom.Envelope;

import org.cytato.indexmanagement.common.DateParser;
import org.cytato.indexmanagement.geo.DataWrapper;
import org.cytato.indexmanagement.geo.GeoIndexField;
import org.cytato.indexmanagement.geo.GeoIndexType;
import org.cytato.indexmanagement.geo.InclusionType;
import org.cytato.indexmanagement.geo.ranking.RankEvaluator;
import org.cytato.indexmanagement.geo.refinement.Refiner;
import org.cytato.indexmanagement.geo.shape.Point;
import org.cytato.indexmanagement.geo.shape.Polygon;
import org.cytato.indexmanagement.geoindexlookup.defaultplugins.ranking.GenericRanker;
import org.cytato.indexmanagement.geoindexlookup.defaultplugins.ranking.TimeSpanOverlapRanker;
import org.cytato.indexmanagement.geoindexlookup.defaultplugins.refinement.PolygonalRefiner;
import org.cytato.indexmanagement.geoindexlookup.defaultplugins.refinement.TimeSpanRefiner;

/**
 * Ranks and refines a few geo entries (an MBR and a time span each) against a query polygon and
 * a query time span, as a geo lookup does with its plugins, and prints the results.
 */
public class GeoPluginsExample {

	/** Held so that the plugins' per-entry info logging stays quiet. */
	static final Logger PLUGIN_LOG = Logger.getLogger("org.cytato.indexmanagement.geoindexlookup");

	public static void main(String[] args) throws Exception {
		// This is set before any plugin is built or initialised, so their per-entry info messages
		// are dropped.
		PLUGIN_LOG.setLevel(Level.WARNING);
		// The field names must match the map keys put by entry(), StartTime and EndTime.
		GeoIndexType type = new GeoIndexType(new GeoIndexField("StartTime", GeoIndexField.DataType.DATE),
				new GeoIndexField("EndTime", GeoIndexField.DataType.DATE));
		// The entries cover distinct cases. The island (200 to 220) lies wholly outside the
		// polygon's 0 to 100 range. The lake (-20 to 120) contains the polygon. The airport (x 80
		// to 140) crosses its east edge. The north cape straddles the cut diagonal x + y = 160,
		// with corner (70,70) inside (sum 140) and (95,95) outside (sum 190).
		List<DataWrapper> entries = Arrays.asList(entry("harbour", 10, 30, 10, 30, "2021-03-01", "2021-03-10"),
				entry("old town", 40, 60, 40, 60, "2021-02-01", "2021-04-01"),
				entry("airport", 80, 140, 20, 60, "2021-03-25", "2021-05-02"),
				entry("north cape", 70, 95, 70, 95, "2021-03-05", "2021-03-20"),
				entry("lake", -20, 120, -20, 120, "2020-01-01", "2022-01-01"),
				entry("island", 200, 220, 200, 220, "2021-03-15", "2021-03-16"));
		// a 100 x 100 square with its north-east corner cut off
		Polygon query = new Polygon(new Point(0, 0), new Point(0, 100), new Point(60, 100), new Point(100, 60), new Point(100, 0));
		// span[0] and span[1] are the query's start and end, given as strings in the same form as
		// the entries' dates.
		String[] span = { "2021-03-01", "2021-03-31" };
		System.out.println("Query polygon (0,0) (0,100) (60,100) (100,60) (100,0), time span " + span[0] + " .. " + span[1]);

		rank("GenericRanker", new GenericRanker(), query, type, span, entries);
		rank("TimeSpanOverlapRanker", new TimeSpanOverlapRanker(), query, type, span, entries);
		// PolygonalRefiner gets each inclusion method through init and the span as its arguments.
		for (InclusionType method : InclusionType.values())
			refine("PolygonalRefiner " + method, new PolygonalRefiner(), method, query, type, span, entries);
		// TimeSpanRefiner is always initialised with intersect. The method under test goes as the
		// name in the third argument, e.g. {2021-03-01, 2021-03-31, intersect}.
		for (InclusionType method : InclusionType.values())
			refine("TimeSpanRefiner " + method, new TimeSpanRefiner(), InclusionType.intersect, query, type,
					new String[] { span[0], span[1], method.name() }, entries);
	}

	/**
	 * Parses both dates with DateParser and stores them as the long from getTime(), keyed by the
	 * index type's field names.
	 */
	static DataWrapper entry(String id, double minX, double maxX, double minY, double maxY, String start, String end)
			throws Exception {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("StartTime", DateParser.parse(start).getTime());
		values.put("EndTime", DateParser.parse(end).getTime());
		// JTS Envelope takes x1, x2, y1, y2, so the arguments are minX, maxX, minY, maxY, in that
		// order.
		return new DataWrapper(id, new Envelope(minX, maxX, minY, maxY), values);
	}

	static void rank(String name, final RankEvaluator ranker, Polygon query, GeoIndexType type, String[] args,
			List<DataWrapper> entries) throws Exception {
		// Each ranker is initialised once, with intersect and false, before any entry is ranked.
		ranker.init(query, InclusionType.intersect, false, type, args);
		System.out.println("\n" + name + " (compatible: " + ranker.isIndexTypeCompatible(type) + "), best first:");
		List<DataWrapper> sorted = new ArrayList<DataWrapper>(entries);
		// The comparator passes b before a, so higher ranks sort first. rank is called again on
		// every comparison and once more when printing, so the order holds only if it gives the
		// same value for an entry each time.
		Collections.sort(sorted, new Comparator<DataWrapper>() {
			public int compare(DataWrapper a, DataWrapper b) {
				return Double.compare(ranker.rank(b), ranker.rank(a));
			}
		});
		for (DataWrapper e : sorted)
			System.out.printf("  %-11s %.4f%n", e.getID(), ranker.rank(e));
	}

	static void refine(String name, Refiner refiner, InclusionType method, Polygon query, GeoIndexType type,
			String[] args, List<DataWrapper> entries) throws Exception {
		// After a single init, isHit is asked for each entry in list order, and the kept IDs keep
		// that order.
		refiner.init(query, method, false, type, args);
		List<String> hits = new ArrayList<String>();
		for (DataWrapper e : entries)
			if (refiner.isHit(e))
				hits.add(e.getID());
		System.out.println(name + " (compatible: " + refiner.isIndexTypeCompatible(type) + ") keeps " + hits);
	}
}
