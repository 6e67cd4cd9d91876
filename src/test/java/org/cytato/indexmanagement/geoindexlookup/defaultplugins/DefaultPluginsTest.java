/*
 * Unit checks of the default ranking and refinement plugins, each initialised against SQUARE
 * through the ranker or refiner helper and then fed DataWrapper entries built from an envelope and
 * a map of field values. Spatial plugins are judged by how an entry's envelope lies against the
 * square, and time plugins by the epoch-millisecond dates in the entry's map. TIMED and UNTIMED
 * differ in whether TimeStamp is a date, which drives the isIndexTypeCompatible checks. The last
 * test expects bad arguments or a self-crossing polygon to make init throw.
 */
package org.cytato.indexmanagement.geoindexlookup.defaultplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import com.vividsolutions.jts.geom.Envelope;

import org.cytato.indexmanagement.common.DateParser;
import org.cytato.indexmanagement.geo.DataWrapper;
import org.cytato.indexmanagement.geo.GeoIndexField;
import org.cytato.indexmanagement.geo.GeoIndexField.DataType;
import org.cytato.indexmanagement.geo.GeoIndexType;
import org.cytato.indexmanagement.geo.InclusionType;
import org.cytato.indexmanagement.geo.ranking.RankEvaluator;
import org.cytato.indexmanagement.geo.ranking.RankEvaluatorInitializationException;
import org.cytato.indexmanagement.geo.refinement.Refiner;
import org.cytato.indexmanagement.geo.refinement.RefinerInitializationException;
import org.cytato.indexmanagement.geo.shape.Point;
import org.cytato.indexmanagement.geo.shape.Polygon;
import org.cytato.indexmanagement.geoindexlookup.defaultplugins.ranking.*;
import org.cytato.indexmanagement.geoindexlookup.defaultplugins.refinement.*;
import org.junit.Test;

public class DefaultPluginsTest {

	/**
	 * All three fields are dates here; UNTIMED keeps only TimeStamp and makes it a string, and
	 * every time plugin below is expected to reject it.
	 */
	static final GeoIndexType TIMED = new GeoIndexType(new GeoIndexField("TimeStamp", DataType.DATE),
			new GeoIndexField("StartTime", DataType.DATE), new GeoIndexField("EndTime", DataType.DATE));
	static final GeoIndexType UNTIMED = new GeoIndexType(new GeoIndexField("TimeStamp", DataType.STRING));
	/** The square 0..100, its vertices given clockwise. */
	static final Polygon SQUARE = new Polygon(new Point(0, 0), new Point(0, 100), new Point(100, 100), new Point(100, 0));

	/**
	 * Turns a date string into epoch milliseconds, the form the entries store; both date-only and
	 * full timestamp strings are used below.
	 */
	static long ms(String date) throws Exception {
		return DateParser.parse(date).getTime();
	}

	/** An entry with the MBR minX..maxX x minY..maxY and the named values. */
	static DataWrapper entry(double minX, double maxX, double minY, double maxY, Object... values) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Values alternate name and value; an odd count makes values[i + 1] run past the end of
		// the array.
		for (int i = 0; i < values.length; i += 2)
			map.put((String) values[i], values[i + 1]);
		// The entry's ID is built from minX and minY only, so entries sharing that corner share an
		// ID.
		return new DataWrapper(minX + "," + minY, new Envelope(minX, maxX, minY, maxY), map);
	}

	/**
	 * Every ranker gets the square and the intersect inclusion type; args carry the plugin's own
	 * options, such as the query dates.
	 */
	static <T extends RankEvaluator> T ranker(T r, String... args) throws Exception {
		r.init(SQUARE, InclusionType.intersect, false, TIMED, args);
		return r;
	}

	static <T extends Refiner> T refiner(T r, InclusionType method, String... args) throws Exception {
		r.init(SQUARE, method, false, TIMED, args);
		return r;
	}

	@Test
	public void rankers() throws Exception {
		// centred spans 40..60 on both axes, right spans 70..90 by 40..60, corner spans -50..50
		// and covers the square's lower-left quarter, and away lies beyond x = 150.
		DataWrapper centred = entry(40, 60, 40, 60), right = entry(70, 90, 40, 60), corner = entry(-50, 50, -50, 50),
				away = entry(150, 170, 40, 60);
		RankEvaluator proximity = ranker(new ProximityRanker()), area = ranker(new OverlapAreaRanker()),
				centroid = ranker(new OverlapCentroidRanker()), generic = ranker(new GenericRanker());
		assertEquals(1, proximity.rank(centred), 1e-9);
		// right's centre (80,50) is 30 from the square's centre (50,50), and sqrt(5000) is half
		// the square's diagonal, so the expected rank is 1 minus 30 over that half diagonal.
		assertEquals(1 - 30 / Math.sqrt(5000), proximity.rank(right), 1e-9);
		assertEquals(0, proximity.rank(away), 1e-9);
		// The expected area ranks multiply the overlap's share of the square by its share of the
		// entry: centred gives 400/10000 x 400/400 = 0.04, and corner gives 2500/10000 x
		// 2500/10000 = 0.0625.
		assertEquals(0.04, area.rank(centred), 1e-9);
		assertEquals(0.0625, area.rank(corner), 1e-9);
		assertEquals(0, area.rank(away), 1e-9);
		assertEquals(0.5, centroid.rank(corner), 1e-9);
		assertEquals(1, generic.rank(centred), 1e-9);
		// The expected corner value is corner's centroid rank 0.5 plus its area rank 0.0625,
		// divided by 3.
		assertEquals((0.5 + 0.0625) / 3, generic.rank(corner), 1e-9);
		assertEquals(0, generic.rank(away), 1e-9);

		RankEvaluator stamp = ranker(new TimeStampRanker(), "2020-01-01T00:00:00Z");
		assertTrue(stamp.isIndexTypeCompatible(TIMED));
		assertFalse(stamp.isIndexTypeCompatible(UNTIMED));
		// The expected time-stamp ranks are the reciprocal of the gap in milliseconds: 1 second
		// after the query time gives 1/1000 and 10 ms before gives 1/10, so the side of the gap
		// does not matter.
		assertEquals(0.001, stamp.rank(entry(0, 1, 0, 1, "TimeStamp", ms("2020-01-01T00:00:01Z"))), 1e-12);
		assertEquals(0.1, stamp.rank(entry(0, 1, 0, 1, "TimeStamp", ms("2019-12-31T23:59:59.990Z"))), 1e-12);

		RankEvaluator span = ranker(new TimeSpanOverlapRanker(), "2020-01-01", "2020-01-11");
		assertTrue(span.isIndexTypeCompatible(TIMED));
		assertFalse(span.isIndexTypeCompatible(UNTIMED));
		assertEquals(0.625, span.rank(entry(0, 1, 0, 1, "StartTime", ms("2020-01-06"), "EndTime", ms("2020-01-16"))), 1e-9);
		assertEquals(0.5 / 1000, span.rank(entry(0, 1, 0, 1, "StartTime", ms("2020-01-11T00:00:01"), "EndTime", ms("2020-02-01"))), 1e-12);
	}

	@Test
	public void refiners() throws Exception {
		// onRightEdge lies inside the square and touches its right edge at x = 100, around
		// encloses the square, and partly overlaps its lower-left quarter.
		DataWrapper onRightEdge = entry(50, 100, 20, 80), around = entry(-10, 110, -10, 110),
				partly = entry(-50, 50, -50, 50), away = entry(150, 170, 40, 60);
		Refiner contains = refiner(new PolygonalRefiner(), InclusionType.contains),
				inside = refiner(new PolygonalRefiner(), InclusionType.inside),
				intersect = refiner(new PolygonalRefiner(), InclusionType.intersect);
		assertTrue(contains.isIndexTypeCompatible(UNTIMED));
		// The expected hits show the three modes: contains takes an entry lying within the query,
		// even one touching the edge; inside takes an entry that encloses the query; intersect
		// takes any overlap.
		assertTrue(contains.isHit(onRightEdge) && !contains.isHit(around) && !contains.isHit(partly) && !contains.isHit(away));
		assertTrue(!inside.isHit(onRightEdge) && inside.isHit(around) && !inside.isHit(partly) && !inside.isHit(away));
		assertTrue(intersect.isHit(onRightEdge) && intersect.isHit(partly) && !intersect.isHit(away));

		// Time refiners get a null inclusion type; the dates, and for TimeSpanRefiner the mode,
		// come from args.
		Refiner stamp = refiner(new TimeStampRefiner(), null, "2020-01-01", "2020-01-31");
		assertFalse(stamp.isIndexTypeCompatible(UNTIMED));
		// A stamp exactly at the range end is a hit and one 1 ms later is not, so the end is
		// inclusive.
		assertTrue(stamp.isHit(entry(0, 1, 0, 1, "TimeStamp", ms("2020-01-31"))));
		assertFalse(stamp.isHit(entry(0, 1, 0, 1, "TimeStamp", ms("2020-01-31T00:00:00.001"))));

		// entries spanning 10..20, 5..25, 15..40 and 1..9 January against the query span 10..20 January
		DataWrapper same = entry(0, 1, 0, 1, "StartTime", ms("2020-01-10"), "EndTime", ms("2020-01-20")),
				wider = entry(0, 1, 0, 1, "StartTime", ms("2020-01-05"), "EndTime", ms("2020-01-25")),
				later = entry(0, 1, 0, 1, "StartTime", ms("2020-01-15"), "EndTime", ms("2020-02-09")),
				earlier = entry(0, 1, 0, 1, "StartTime", ms("2020-01-01"), "EndTime", ms("2020-01-09")),
				undated = entry(0, 1, 0, 1);
		Refiner spanContains = refiner(new TimeSpanRefiner(), null, "2020-01-10", "2020-01-20", "contains"),
				spanInside = refiner(new TimeSpanRefiner(), null, "2020-01-10", "2020-01-20", "inside"),
				spanIntersect = refiner(new TimeSpanRefiner(), null, "2020-01-10", "2020-01-20");
		assertFalse(spanContains.isIndexTypeCompatible(UNTIMED));
		assertTrue(spanContains.isHit(same) && !spanContains.isHit(wider) && !spanContains.isHit(later));
		assertTrue(spanInside.isHit(same) && spanInside.isHit(wider) && !spanInside.isHit(later));
		assertTrue(spanIntersect.isHit(same) && spanIntersect.isHit(wider) && spanIntersect.isHit(later));
		assertFalse(spanIntersect.isHit(earlier));
		// An entry with no StartTime or EndTime is expected to pass the intersect check rather
		// than be dropped.
		assertTrue(spanIntersect.isHit(undated));
	}

	@Test
	public void badArgumentsFailInitialization() throws Exception {
		// Each case holds one bad argument: a word that is no date, 30 February, a day/month/year
		// date, and a mode name other than contains or inside.
		Object[][] cases = { { new TimeStampRanker(), new String[] { "yesterday" } },
				{ new TimeSpanOverlapRanker(), new String[] { "2020-01-01", "2020-02-30" } },
				{ new TimeStampRefiner(), new String[] { "2020-01-01", "31/01/2020" } },
				{ new TimeSpanRefiner(), new String[] { "2020-01-01", "2020-01-31", "overlaps" } } };
		for (Object[] c : cases)
			try {
				if (c[0] instanceof RankEvaluator)
					ranker((RankEvaluator) c[0], (String[]) c[1]);
				else
					refiner((Refiner) c[0], InclusionType.intersect, (String[]) c[1]);
				// fail throws an AssertionError, which the catch below does not take, so a plugin
				// that accepts bad arguments fails the test; only the two initialization
				// exceptions count as the expected outcome.
				fail(c[0].getClass().getSimpleName() + " took bad arguments");
			} catch (RankEvaluatorInitializationException | RefinerInitializationException e) {
			}
		// In this vertex order the first edge (0,0)-(10,10) and the third edge (10,0)-(0,10) cross
		// at (5,5).
		Polygon bowtie = new Polygon(new Point(0, 0), new Point(10, 10), new Point(10, 0), new Point(0, 10));
		try {
			new PolygonalRefiner().init(bowtie, InclusionType.contains, false, TIMED, new String[0]);
			fail("PolygonalRefiner took a self-crossing polygon");
		} catch (RefinerInitializationException e) {
		}
	}
}
