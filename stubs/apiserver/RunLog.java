/*
 * Part of the working replacement of the app's REST backend (see ApiServer): one performance_data
 * content built from an uploaded run log, the TCX file the app exports. Its trackpoints give the
 * stats, the splits per km or mile, the laps (one per TCX Lap), the encoded route and the route
 * endpoint's columns.
 */
package apiserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RunLog {
	static final int T = 0, LAT = 1, LON = 2, ALT = 3, DIST = 4, HR = 5, CAD = 6, PWR = 7, SPD = 8;
	static final Pattern LAP = Pattern.compile("<(?:[\\w-]+:)?Lap[\\s>]");
	static final Map<String, Pattern> TAGS = new ConcurrentHashMap<String, Pattern>();
	static final Pattern POINT = Pattern.compile("<(?:[\\w-]+:)?Trackpoint>(.*?)</(?:[\\w-]+:)?Trackpoint>", Pattern.DOTALL);

	int id, sport = 12;
	long start, end;
	boolean stats = true, map = true, graph = true, geofence;
	final List<double[]> pts = new ArrayList<double[]>();
	final List<Integer> laps = new ArrayList<Integer>();

	RunLog(String tcx) {
		String[] parts = LAP.split(tcx);
		for (int i = parts.length > 1 ? 1 : 0; i < parts.length; i++) {
			laps.add(pts.size());
			Matcher m = POINT.matcher(parts[i]);
			while (m.find()) {
				String b = m.group(1);
				double[] p = new double[9];
				Arrays.fill(p, Double.NaN);
				p[T] = ApiServer.time(val(b, "Time"), -1);
				if (p[T] < 0) {
					continue;
				}
				p[LAT] = num(val(b, "LatitudeDegrees"));
				p[LON] = num(val(b, "LongitudeDegrees"));
				p[ALT] = num(val(b, "AltitudeMeters"));
				p[DIST] = num(val(b, "DistanceMeters"));
				p[HR] = num(val(b, "Value"));
				p[CAD] = num(val(b, "Cadence"));
				if (Double.isNaN(p[CAD])) {
					p[CAD] = num(val(b, "RunCadence"));
				}
				p[PWR] = num(val(b, "Watts"));
				p[SPD] = num(val(b, "Speed"));
				pts.add(p);
			}
		}
		double d = 0;
		double[] q = null, pos = null;
		for (double[] p : pts) {
			if (!Double.isNaN(p[DIST])) {
				d = p[DIST];
			} else if (has(p) && pos != null) {
				d += meters(pos[LAT], pos[LON], p[LAT], p[LON]);
			}
			p[DIST] = d;
			if (Double.isNaN(p[SPD])) {
				p[SPD] = q != null && p[T] > q[T] ? (d - q[DIST]) * 1000 / (p[T] - q[T]) : 0;
			}
			if (has(p)) {
				pos = p;
			}
			q = p;
		}
		start = pts.isEmpty() ? System.currentTimeMillis() : (long) pts.get(0)[T];
		end = pts.isEmpty() ? start : (long) q[T];
	}

	static String val(String b, String tag) {
		Pattern p = TAGS.get(tag);
		if (p == null) {
			TAGS.put(tag, p = Pattern.compile("<(?:[\\w-]+:)?" + tag + "(?:\\s[^>]*)?>\\s*([^<]*?)\\s*<"));
		}
		Matcher m = p.matcher(b);
		return m.find() ? m.group(1) : null;
	}

	static double num(String s) {
		try {
			return Double.parseDouble(s);
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}

	static boolean has(double[] p) {
		return !Double.isNaN(p[LAT]) && !Double.isNaN(p[LON]);
	}

	static double meters(double la1, double lo1, double la2, double lo2) {
		double r = Math.PI / 180, a = Math.pow(Math.sin((la2 - la1) * r / 2), 2)
				+ Math.cos(la1 * r) * Math.cos(la2 * r) * Math.pow(Math.sin((lo2 - lo1) * r / 2), 2);
		return 12742000 * Math.asin(Math.sqrt(a));
	}

	/** Google encoded polyline of {lat, lon} pairs. */
	static String poly(List<double[]> ll) {
		StringBuilder s = new StringBuilder();
		long pa = 0, po = 0;
		for (double[] p : ll) {
			long la = Math.round(p[0] * 1e5), lo = Math.round(p[1] * 1e5);
			enc(s, la - pa);
			enc(s, lo - po);
			pa = la;
			po = lo;
		}
		return s.toString();
	}

	static void enc(StringBuilder s, long v) {
		v = v < 0 ? ~(v << 1) : v << 1;
		while (v >= 0x20) {
			s.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		s.append((char) (v + 63));
	}

	/** With the geofence on, points within 200 m of the start or the finish are masked. */
	boolean masked(double[] p, List<double[]> ps) {
		if (!geofence || ps.isEmpty()) {
			return false;
		}
		double[] a = ps.get(0), b = ps.get(ps.size() - 1);
		return meters(a[LAT], a[LON], p[LAT], p[LON]) < 200 || meters(b[LAT], b[LON], p[LAT], p[LON]) < 200;
	}

	List<double[]> positions() {
		List<double[]> l = new ArrayList<double[]>();
		for (double[] p : pts) {
			if (has(p)) {
				l.add(p);
			}
		}
		return l;
	}

	JSONObject seg(int a, int b, double f) {
		double[] s = pts.get(a), e = pts.get(b), sum = new double[9], top = new double[9];
		int[] cnt = new int[9];
		double dist = e[DIST] - s[DIST], dur = (e[T] - s[T]) / 1000, gain = 0;
		for (int i = a; i <= b; i++) {
			double[] p = pts.get(i);
			if (i > a && !Double.isNaN(p[ALT]) && !Double.isNaN(pts.get(i - 1)[ALT])) {
				gain += Math.max(0, p[ALT] - pts.get(i - 1)[ALT]);
			}
			for (int k = HR; k <= SPD; k++) {
				if (p[k] > 0) {
					sum[k] += p[k];
					cnt[k]++;
					top[k] = Math.max(top[k], p[k]);
				}
			}
		}
		return ApiServer.o("start_time", ApiServer.iso((long) s[T]), "end_time", ApiServer.iso((long) e[T]),
				"duration", (int) dur, "distance", (int) Math.round(dist), "elevation_gain", (int) Math.round(gain),
				"avg_speed", dur > 0 ? dist / dur * f : 0.0, "max_speed", top[SPD] * f,
				"avg_heartrate", avg(sum, cnt, HR), "max_heartrate", top[HR], "avg_cadence", avg(sum, cnt, CAD),
				"max_cadence", top[CAD], "avg_power", avg(sum, cnt, PWR), "max_power", top[PWR]);
	}

	static double avg(double[] sum, int[] cnt, int k) {
		return cnt[k] > 0 ? sum[k] / cnt[k] : 0.0;
	}

	/** Speeds in km/h, or mph when the owner measures in miles. */
	JSONObject json(String measure) throws JSONException {
		boolean km = !"mi".equals(measure);
		double f = km ? 3.6 : 2.2369362920544, unit = km ? 1000 : 1609.344;
		JSONArray splits = new JSONArray(), lapList = new JSONArray();
		int n = pts.size();
		for (int i = 1, a = 0, k = 1; i < n; i++) {
			double d = pts.get(i)[DIST];
			if (d >= k * unit || i == n - 1 && d > pts.get(a)[DIST]) {
				splits.put(seg(a, i, f).put("num", k++));
				a = i;
			}
		}
		for (int j = 0; j < laps.size(); j++) {
			int a = laps.get(j), b = Math.min(n - 1, j + 1 < laps.size() ? laps.get(j + 1) : n - 1);
			if (b > a) {
				lapList.put(seg(a, b, f).put("num", j + 1));
			}
		}
		List<double[]> line = new ArrayList<double[]>();
		List<double[]> ps = positions();
		for (double[] p : ps) {
			if (!masked(p, ps)) {
				line.add(new double[] {p[LAT], p[LON]});
			}
		}
		return ApiServer.o("content_type", "performance_data", "id", id, "sort_num", 0,
				"start_time", ApiServer.iso(start), "end_time", ApiServer.iso(end), "display_stats", stats,
				"display_map", map, "display_graph", graph, "split_measure", km ? "km" : "mi",
				"sports_type", ApiServer.o("id", sport),
				"stats", n > 1 ? seg(0, n - 1, f) : ApiServer.o("duration", (int) ((end - start) / 1000), "distance", 0),
				"route", ApiServer.o("encoded_route_data", poly(line), "is_enable_geofence", geofence),
				"splits", splits, "laps", lapList);
	}

	JSONObject route() {
		JSONArray v = new JSONArray();
		List<double[]> ps = positions();
		for (double[] p : ps) {
			v.put(new JSONArray(Arrays.asList(ApiServer.iso((long) p[T]), p[LON], p[LAT],
					Double.isNaN(p[ALT]) ? JSONObject.NULL : p[ALT], Double.isNaN(p[HR]) ? JSONObject.NULL : (int) p[HR],
					masked(p, ps), p[SPD])));
		}
		return ApiServer.o("columns", new JSONArray(Arrays.asList("time", "longitude", "latitude", "altitude",
				"heartrate", "masked", "speed")), "values", v);
	}
}
