// Stand-in for the GPS tracking server (the real one commands the trackers and is not rebuilt): it answers the app's web-service methods from data.txt.
package com.fw.gps.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves GET /getapp.aspx (its base path), GET /openapi/&lt;Method&gt;?&lt;name&gt;=&lt;value&gt;&amp;... (the
 * raw reply string), the voice files under /voice/ and the risk page. Files are read relative to the project root
 * (the working directory). State that requests change (commands, geofences, passwords, voices) stays in memory.
 */
public class TrackingServer {
	static final String DIR = "stubs/server/";
	static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");

	/** One point of the day's track: seconds of the day, position, course, speed, GPS flag, stop flag. */
	record Pt(int sec, double lat, double lng, int c, int s, int g, boolean stop) {}

	/** JSON text, inserted as is. */
	record J(String text) {
		public String toString() {
			return text;
		}
	}

	private final HttpServer http;
	private final Map<String, List<Map<String, String>>> data = new HashMap<>();
	private final List<Pt> track = new ArrayList<>();
	private boolean verbose;

	public static void main(String[] args) {
		TrackingServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
		server.verbose = true;
		int port = server.http.getAddress().getPort();
		System.out.println("Tracking server stand-in: " + server.getBasePath() + " (type 127.0.0.1"
				+ (port == 80 ? "" : ":" + port) + " as the server)");
	}

	/** Starts the server on 127.0.0.1:port (0 = a free port). */
	public static TrackingServer start(int port) {
		try {
			return new TrackingServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private TrackingServer(int port) throws IOException {
		load();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public String getBasePath() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/openapi";
	}

	public void stop() {
		http.stop(0);
	}

	// ---- data ----

	private void load() throws IOException {
		Path file = Paths.get(DIR + "com/fw/gps/server/data.txt");
		List<String> lines;
		if (Files.exists(file)) {
			lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		} else {
			try (InputStream in = TrackingServer.class.getResourceAsStream("data.txt")) {
				if (in == null)
					throw new FileNotFoundException(file + " (run from the project root)");
				lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().toList();
			}
		}
		LocalDateTime now = LocalDateTime.now();
		for (String line : lines) {
			line = line.strip();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] parts = line.split("\\|", -1);
			Map<String, String> r = new LinkedHashMap<>();
			for (int i = 1; i < parts.length; i++) {
				int eq = parts[i].indexOf('=');
				r.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
			}
			if (r.containsKey("ago"))
				r.put("time", DT.format(now.minusMinutes(Long.parseLong(r.remove("ago")))));
			if (parts[0].equals("settings")) {
				find("device", "id", r.remove("dev")).putAll(r);
			} else if (parts[0].equals("track")) {
				track.add(new Pt(LocalTime.parse(r.get("t")).toSecondOfDay(), dbl(r.get("lat")), dbl(r.get("lng")),
						num(r, "c"), num(r, "s"), num(r, "g"), r.get("stop").equals("1")));
			} else {
				if (parts[0].equals("cmd"))
					r.putIfAbsent("responseDate", r.get("isResponse").equals("1") ? r.get("time") : "");
				list(parts[0]).add(r);
			}
		}
	}

	private List<Map<String, String>> list(String kind) {
		return data.computeIfAbsent(kind, k -> new ArrayList<>());
	}

	private Map<String, String> find(String kind, String key, Object value) {
		for (Map<String, String> r : list(kind))
			if (String.valueOf(value).equalsIgnoreCase(r.get(key)))
				return r;
		return null;
	}

	private List<Map<String, String>> where(String kind, String key, Object value) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> r : list(kind))
			if (String.valueOf(value).equals(r.get(key)))
				out.add(r);
		return out;
	}

	private int nextId(String kind) {
		int max = 0;
		for (Map<String, String> r : list(kind))
			max = Math.max(max, num(r, "id"));
		return max + 1;
	}

	/** The user's devices; with all, also those of the accounts below it. */
	private List<Map<String, String>> devicesOf(int userId, boolean all) {
		List<String> ids = new ArrayList<>(List.of(String.valueOf(userId)));
		for (int i = 0; all && i < ids.size(); i++)
			for (Map<String, String> u : where("user", "parent", ids.get(i)))
				ids.add(u.get("id"));
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> d : list("device"))
			if (ids.contains(d.get("user")))
				out.add(d);
		return out;
	}

	static int num(Map<String, String> m, String key) {
		try {
			return Integer.parseInt(m.getOrDefault(key, "").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static double dbl(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static String fmt(String format, Object... args) {
		return String.format(Locale.ROOT, format, args);
	}

	static <T> List<T> page(List<T> all, int pageNo, int count) {
		if (count <= 0)
			return all;
		int from = Math.max(0, pageNo - 1) * count;
		return from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + count));
	}

	/** "yyyy/MM/dd[ HH:mm[:ss]]" (unpadded or with '-' too); null when unreadable. */
	static LocalDateTime parseTime(String s, boolean endOfDay) {
		try {
			String[] dt = s.trim().split(" +");
			String[] d = dt[0].split("[/-]");
			LocalDate date = LocalDate.of(Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2]));
			if (dt.length < 2)
				return endOfDay ? date.atTime(23, 59, 59) : date.atStartOfDay();
			String[] t = dt[1].split(":");
			return date.atTime(Integer.parseInt(t[0]), Integer.parseInt(t[1]), t.length > 2 ? Integer.parseInt(t[2]) : 0);
		} catch (RuntimeException e) {
			return null;
		}
	}

	// ---- track ----

	/** The device's day track: the template moved by its dlat/dlng and shift (minutes). */
	private List<Pt> track(Map<String, String> d) {
		double dlat = dbl(d.get("dlat")), dlng = dbl(d.get("dlng"));
		int shift = num(d, "shift") * 60;
		List<Pt> out = new ArrayList<>();
		for (Pt p : track)
			out.add(new Pt(Math.max(0, Math.min(86399, p.sec + shift)), p.lat + dlat, p.lng + dlng, p.c, p.s, p.g, p.stop));
		return out;
	}

	/** Seconds of the day at which point i's segment ends (the next point, or midnight). */
	static int nextSec(List<Pt> pts, int i) {
		return i + 1 < pts.size() ? pts.get(i + 1).sec : 86400;
	}

	static LocalDateTime at(LocalDate day, int sec) {
		return day.atStartOfDay().plusSeconds(Math.min(sec, 86399));
	}

	/** {lat, lng} as the map type wants: Baidu as stored (BD-09), Google converted to GCJ-02. */
	static String[] latLng(double lat, double lng, String mapType) {
		if ("Google".equalsIgnoreCase(mapType)) {
			double x = lng - 0.0065, y = lat - 0.006;
			double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * Math.PI * 3000 / 180);
			double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * Math.PI * 3000 / 180);
			lat = z * Math.sin(theta);
			lng = z * Math.cos(theta);
		}
		return new String[] { fmt("%.6f", lat), fmt("%.6f", lng) };
	}

	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 12742 * Math.asin(Math.sqrt(a));
	}

	private String placeNear(double lat, double lng) {
		String name = "";
		double best = Double.MAX_VALUE;
		for (Map<String, String> p : list("place")) {
			double k = km(lat, lng, dbl(p.get("lat")), dbl(p.get("lng")));
			if (k < best) {
				best = k;
				name = p.get("name");
			}
		}
		return name;
	}

	/** The device's position now, with the fields GetTracking and GetMonitorByUserID share. */
	private Map<String, Object> live(Map<String, String> d, String mapType) {
		List<Pt> pts = track(d);
		LocalDateTime now = LocalDateTime.now();
		LocalDate day = now.toLocalDate();
		int i = pts.size() - 1;
		while (i >= 0 && pts.get(i).sec > now.toLocalTime().toSecondOfDay())
			i--;
		if (i < 0) { // before the day's first point: yesterday's last one
			i = pts.size() - 1;
			day = day.minusDays(1);
		}
		Pt p = pts.get(i);
		LocalDateTime time = at(day, p.sec), since = time;
		if (p.stop && i == 0 && pts.get(pts.size() - 1).stop)
			since = at(day.minusDays(1), pts.get(pts.size() - 1).sec);
		int code = num(d, "status");
		String status = code != 1 ? String.valueOf(code) : p.stop ? "2" : "1-" + p.s + "km/h";
		long minutes = Duration.between(since, now).toMinutes();
		String[] ll = latLng(p.lat, p.lng, mapType);
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("positionTime", DT.format(time));
		m.put("lat", ll[0]);
		m.put("lng", ll[1]);
		m.put("course", String.valueOf(p.c));
		m.put("speed", String.valueOf(p.stop ? 0 : p.s));
		m.put("isStop", p.stop ? 1 : 0);
		m.put("stm", String.valueOf(p.stop ? minutes : 0));
		m.put("ofl", String.valueOf(code == 3 ? minutes : 0));
		m.put("isGPS", p.g);
		m.put("status", status);
		return m;
	}

	/** One trip (moving points up to the next stop) of a day track: {first index, stop index}. */
	static List<int[]> trips(List<Pt> pts) {
		List<int[]> out = new ArrayList<>();
		for (int i = 0; i < pts.size(); i++) {
			if (pts.get(i).stop)
				continue;
			int j = i;
			while (j < pts.size() - 1 && !pts.get(j).stop)
				j++;
			out.add(new int[] { i, j });
			i = j;
		}
		return out;
	}

	static double distance(List<Pt> pts, int from, int to) {
		double sum = 0;
		for (int i = from; i < to; i++)
			sum += km(pts.get(i).lat, pts.get(i).lng, pts.get(i + 1).lat, pts.get(i + 1).lng);
		return sum;
	}

	// ---- JSON ----

	static J obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return obj(m);
	}

	static J obj(Map<String, ?> m) {
		StringBuilder b = new StringBuilder("{");
		for (Map.Entry<String, ?> e : m.entrySet()) {
			if (b.length() > 1)
				b.append(',');
			b.append(quote(e.getKey())).append(':').append(value(e.getValue()));
		}
		return new J(b.append('}').toString());
	}

	static J arr(List<?> items) {
		StringBuilder b = new StringBuilder("[");
		for (Object o : items)
			b.append(b.length() > 1 ? "," : "").append(value(o));
		return new J(b.append(']').toString());
	}

	static String value(Object v) {
		return v instanceof J || v instanceof Number ? v.toString() : quote(String.valueOf(v));
	}

	static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < 0x20)
				b.append(fmt("\\u%04x", (int) c));
			else
				b.append(c);
		}
		return b.append('"').toString();
	}

	static J state(int state) {
		return obj("state", state);
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null)
			host = "127.0.0.1:" + http.getAddress().getPort();
		int code = 200;
		String type = "text/plain; charset=utf-8";
		byte[] body;
		if (path.equalsIgnoreCase("/getapp.aspx")) {
			body = ("http://" + host + "/openapi\r\n").getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith("/openapi/")) {
			Map<String, String> p = new HashMap<>();
			String query = ex.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
			String method = path.substring(9);
			String result;
			synchronized (this) {
				result = call(method, p, "http://" + host);
			}
			if (verbose)
				System.out.println(method + " " + p + "\n  -> " + result);
			if (result.startsWith("{"))
				type = "application/json; charset=utf-8";
			body = result.getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith("/voice/") && voiceFile(path.substring(7)) != null) {
			type = "audio/wav";
			body = Files.readAllBytes(voiceFile(path.substring(7)));
		} else if (path.equals("/risk.html")) {
			type = "text/html; charset=utf-8";
			body = "<html><body><h3>Risk management</h3><p>No risk found.</p></body></html>".getBytes(StandardCharsets.UTF_8);
		} else {
			code = 404;
			body = "Not found".getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The file of a voice asked for as "v<id>.<ext>", or null. */
	private synchronized Path voiceFile(String name) {
		Map<String, String> v = find("voice", "id", name.replaceAll("^v(\\d+)\\..*$", "$1"));
		Path f = v == null ? null : Paths.get(DIR + "voice/" + v.get("file"));
		return f != null && Files.exists(f) ? f : null;
	}

	private String voicePath(Map<String, String> v, String base) {
		String file = v.get("file");
		return base + "/voice/v" + v.get("id") + file.substring(file.lastIndexOf('.'));
	}

	private J voiceItem(Map<String, String> v, String base) {
		return obj("VoiceId", v.get("id"), "Path", voicePath(v, base), "CreateTime", v.get("time"),
				"Address", v.get("address"), "Length", v.get("len"), "Source", v.get("src"));
	}

	// ---- methods ----

	private String call(String method, Map<String, String> p, String base) {
		Map<String, String> d = find("device", "id", num(p, "DeviceID"));
		String now = DT.format(LocalDateTime.now());
		switch (method) {
		case "Login": {
			String name = p.getOrDefault("Name", "").trim(), pass = p.getOrDefault("Pass", "");
			String tz = p.getOrDefault("GMT", "").isEmpty() ? "8:00" : p.get("GMT");
			Map<String, Object> info = new LinkedHashMap<>();
			Map<String, String> r;
			if (num(p, "LoginType") == 0) {
				r = find("user", "login", name);
				if (r != null)
					info.put("userID", num(r, "id"));
			} else {
				r = find("device", "sn", name);
				if (r == null)
					r = find("device", "carNum", name);
				if (r != null) {
					info.put("deviceID", num(r, "id"));
					info.put("deviceName", r.get("name"));
					info.put("sn", r.get("sn"));
					info.put("model", num(r, "model"));
					info.put("voice", num(r, "voice"));
					info.put("sendCommand", r.get("sendCommand"));
				}
			}
			if (r == null)
				return state(1001).text;
			if (!r.get("pass").equals(pass))
				return state(1002).text;
			info.put("timeZone", tz);
			if (r.containsKey("fkurl"))
				info.put("fkurl", base + r.get("fkurl"));
			return obj("state", 0, num(p, "LoginType") == 0 ? "userInfo" : "deviceInfo", obj(info)).text;
		}
		case "GetDeviceList": {
			List<J> arr = new ArrayList<>();
			for (Map<String, String> dev : page(devicesOf(num(p, "ID"), !"false".equalsIgnoreCase(p.get("IsAll"))),
					num(p, "PageNo"), num(p, "PageCount")))
				arr.add(obj("id", num(dev, "id"), "name", dev.get("name"), "sn", dev.get("sn"), "carNum", dev.get("carNum"),
						"model", num(dev, "model"), "voice", num(dev, "voice"), "sendCommand", dev.get("sendCommand"),
						"status", live(dev, "Baidu").get("status")));
			return arr.isEmpty() ? state(2002).text : obj("state", 0, "arr", arr(arr)).text;
		}
		case "GetDeviceStatus": {
			if (d == null)
				return state(2002).text;
			String filter = p.getOrDefault("FilterWarn", "");
			Map<String, String> warn = null;
			for (Map<String, String> w : where("warn", "dev", d.get("id"))) {
				int t = num(w, "type");
				if (!(t >= 0 && t < filter.length() && filter.charAt(t) == '1') && (warn == null || num(w, "id") > num(warn, "id")))
					warn = w;
			}
			return obj("state", 0, "status", live(d, "Baidu").get("status"), "warnTxt", warn == null ? "" : warn.get("txt"),
					"warnTime", warn == null ? "" : warn.get("time"), "yinshen", "0",
					"dataContext", "0-" + num(d, "battery") + "-" + num(d, "lock")).text;
		}
		case "GetNewWarn": {
			List<Map<String, String>> devs = num(p, "TypeID") == 0 ? devicesOf(num(p, "ID"), true)
					: where("device", "id", num(p, "ID"));
			Map<String, String> warn = null;
			for (Map<String, String> w : list("warn"))
				if (num(w, "id") > num(p, "LastID") && devs.contains(find("device", "id", w.get("dev")))
						&& (warn == null || num(w, "id") > num(warn, "id")))
					warn = w;
			return warn == null ? state(2002).text : obj("state", 0, "id", num(warn, "id"), "deviceID", num(warn, "dev"),
					"warnTxt", warn.get("txt"), "warnTime", warn.get("time")).text;
		}
		case "GetWarnList": {
			if (d == null)
				return state(2002).text;
			List<Map<String, String>> warns = where("warn", "dev", d.get("id"));
			warns.sort(Comparator.comparing((Map<String, String> w) -> num(w, "id")).reversed());
			List<J> arr = new ArrayList<>();
			for (Map<String, String> w : page(warns, num(p, "PageNo"), num(p, "PageCount")))
				arr.add(obj("warnTxt", w.get("txt"), "warnTime", w.get("time")));
			return arr.isEmpty() ? state(2002).text : obj("state", 0, "arr", arr(arr)).text;
		}
		case "GetTracking": {
			if (d == null)
				return state(2002).text;
			Map<String, Object> m = live(d, p.get("MapType"));
			m.put("ICCID", d.get("ICCID"));
			m.put("VIN", d.get("VIN"));
			m.put("work", "");
			Map<String, Object> out = new LinkedHashMap<>();
			out.put("state", 0);
			out.putAll(m);
			return obj(out).text;
		}
		case "GetMonitorByUserID": {
			List<J> devices = new ArrayList<>();
			for (Map<String, String> dev : devicesOf(num(p, "UserID"), true)) {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("id", num(dev, "id"));
				m.put("name", dev.get("name"));
				m.put("model", num(dev, "model"));
				m.putAll(live(dev, p.get("MapType")));
				devices.add(obj(m));
			}
			return obj("state", devices.isEmpty() ? 2002 : 0, "devices", arr(devices)).text;
		}
		case "GetAddressByLatlng":
			return list("place").isEmpty() ? "" : placeNear(dbl(p.getOrDefault("Lat", "")), dbl(p.getOrDefault("Lng", "")));
		case "GetDevicesHistory": {
			LocalDateTime from = parseTime(p.getOrDefault("StartTime", ""), false);
			LocalDateTime to = parseTime(p.getOrDefault("EndTime", ""), true);
			int max = num(p, "SelectCount") > 0 ? num(p, "SelectCount") : Integer.MAX_VALUE;
			List<J> points = new ArrayList<>();
			if (d != null && from != null && to != null) {
				List<Pt> pts = track(d);
				for (LocalDate day = from.toLocalDate(); !day.isAfter(to.toLocalDate()) && day.isBefore(from.toLocalDate().plusDays(93));
						day = day.plusDays(1))
					for (int i = 0; i < pts.size(); i++) {
						Pt pt = pts.get(i);
						LocalDateTime t = at(day, pt.sec);
						if (t.isBefore(from) || t.isAfter(to) || (pt.g == 0 && "0".equals(p.get("ShowLBS"))) || points.size() >= max)
							continue;
						String[] ll = latLng(pt.lat, pt.lng, p.get("MapType"));
						points.add(obj("pt", DT.format(t), "lat", ll[0], "lng", ll[1], "c", String.valueOf(pt.c),
								"s", String.valueOf(pt.s), "stop", pt.stop ? 1 : 0, "g", pt.g,
								"stm", String.valueOf(pt.stop ? (nextSec(pts, i) - pt.sec) / 60 : 0)));
					}
			}
			return points.isEmpty() ? state(2002).text : obj("state", 0, "devices", arr(points)).text;
		}
		case "GetReport":
		case "GetStopReport": {
			LocalDateTime from = parseTime(p.getOrDefault("StartDates", ""), false);
			LocalDateTime to = parseTime(p.getOrDefault("EndDates", ""), true);
			List<J> reports = new ArrayList<>();
			if (d != null && from != null && to != null) {
				List<Pt> pts = track(d);
				for (LocalDate day = from.toLocalDate(); !day.isAfter(to.toLocalDate()) && day.isBefore(from.toLocalDate().plusDays(93));
						day = day.plusDays(1)) {
					if (method.equals("GetReport")) {
						int warns = 0, speeding = 0;
						for (Map<String, String> w : where("warn", "dev", d.get("id")))
							if (w.get("time").startsWith(day.toString()))
								warns++;
						for (Pt pt : pts)
							if (pt.s > 80)
								speeding++;
						reports.add(obj("name", d.get("name"), "distance", fmt("%.2f", distance(pts, 0, pts.size() - 1)),
								"warnCount", String.valueOf(warns), "stopCount", String.valueOf(trips(pts).size()),
								"speedLimitCount", String.valueOf(speeding), "createDate", day.toString()));
						continue;
					}
					for (int i = 0; i < pts.size(); i++) {
						Pt pt = pts.get(i);
						if (pt.stop)
							reports.add(obj("startTime", DT.format(at(day, pt.sec)), "endTime", DT.format(at(day, nextSec(pts, i))),
									"timediffMinute", String.valueOf((nextSec(pts, i) - pt.sec) / 60),
									"address", placeNear(pt.lat, pt.lng), "latitude", fmt("%.6f", pt.lat), "longitude", fmt("%.6f", pt.lng)));
					}
				}
			}
			return obj("state", reports.isEmpty() ? 2002 : 0, "reports", arr(reports)).text;
		}
		case "GetGeofence": {
			List<J> arr = new ArrayList<>();
			for (Map<String, String> f : d == null ? List.<Map<String, String>>of() : where("fence", "dev", d.get("id")))
				arr.add(obj("geofenceID", num(f, "id"), "geofenceName", f.get("name"), "lat", f.get("lat"), "lng", f.get("lng"),
						"radius", f.get("radius")));
			return arr.isEmpty() ? state(2002).text : obj("state", 0, "arr", arr(arr)).text;
		}
		case "SaveGeofence": {
			String name = p.getOrDefault("GeofenceName", "").trim();
			if (d == null || name.isEmpty() || dbl(p.getOrDefault("Radius", "")) <= 0)
				return "0";
			Map<String, String> f;
			if (num(p, "GeofenceID") <= 0) {
				f = new LinkedHashMap<>();
				f.put("id", String.valueOf(nextId("fence")));
				f.put("dev", d.get("id"));
				list("fence").add(f);
			} else {
				f = find("fence", "id", num(p, "GeofenceID"));
				if (f == null || !f.get("dev").equals(d.get("id")))
					return "0";
			}
			f.put("name", name);
			f.put("lat", p.getOrDefault("Lat", ""));
			f.put("lng", p.getOrDefault("Lng", ""));
			f.put("radius", p.getOrDefault("Radius", ""));
			return f.get("id");
		}
		case "GetDeviceSetInfo": {
			if (d == null)
				return state(2002).text;
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("state", 0);
			for (Map<String, String> c : list("command"))
				for (String key : c.getOrDefault("key", "").split("-"))
					if (!key.equals("lock") && d.containsKey(key))
						m.put(key, d.get(key));
			return obj(m).text;
		}
		case "SendCommandByAPP": {
			Map<String, String> type = find("command", "type", p.getOrDefault("CommandType", ""));
			if (d == null)
				return "-1";
			if (type == null)
				return "-4";
			int status = num(d, "status");
			if (status == 0 || status == 4)
				return "-3";
			String param = p.getOrDefault("Paramter", "");
			Map<String, String> c = new LinkedHashMap<>();
			c.put("id", String.valueOf(nextId("cmd")));
			c.put("dev", d.get("id"));
			c.put("type", type.get("type"));
			c.put("param", param);
			c.put("time", now);
			c.put("isSend", status == 3 ? "0" : "1");
			c.put("isResponse", "0");
			c.put("responseText", "");
			c.put("responseDate", "");
			list("cmd").add(c);
			if (status == 3)
				return "-5"; // kept until the device is online
			if (type.containsKey("key")) { // the device takes the new setting
				String[] keys = type.get("key").split("-");
				String[] values = type.getOrDefault("value", param).split("-", keys.length);
				for (int i = 0; i < keys.length; i++)
					d.put(keys[i], i < values.length ? values[i] : "");
			}
			return c.get("id");
		}
		case "GetResponse": {
			Map<String, String> c = find("cmd", "id", num(p, "CommandID"));
			if (c == null)
				return state(2002).text;
			if (c.get("isSend").equals("1") && c.get("isResponse").equals("0")) { // the device answers once asked
				c.put("isResponse", "1");
				c.put("responseDate", now);
				c.put("responseText", c.get("type") + " OK");
				if (c.get("type").endsWith("REC")) { // a recording arrives from the device
					Map<String, String> dev = find("device", "id", c.get("dev"));
					Map<String, Object> pos = live(dev, "Baidu");
					Map<String, String> v = new LinkedHashMap<>();
					v.put("id", String.valueOf(nextId("voice")));
					v.put("dev", c.get("dev"));
					v.put("file", "voice1.wav");
					v.put("len", "1");
					v.put("src", "1");
					v.put("time", now);
					v.put("address", placeNear(dbl((String) pos.get("lat")), dbl((String) pos.get("lng"))));
					list("voice").add(v);
				}
			}
			return obj("state", 0, "isResponse", num(c, "isResponse")).text;
		}
		case "GetCommandList": {
			List<Map<String, String>> cmds = d == null ? new ArrayList<>() : where("cmd", "dev", d.get("id"));
			cmds.sort(Comparator.comparing((Map<String, String> c) -> num(c, "id")).reversed());
			List<J> arr = new ArrayList<>();
			for (Map<String, String> c : page(cmds, num(p, "PageNo"), num(p, "PageCount"))) {
				String name = find("command", "type", c.get("type")).get("name");
				arr.add(obj("commandName", c.get("param").isEmpty() ? name : name + " (" + c.get("param") + ")",
						"sendDate", c.get("time"), "responseDate", c.get("responseDate"), "isResponse", num(c, "isResponse"),
						"isSend", num(c, "isSend"), "responseText", c.get("responseText")));
			}
			return cmds.isEmpty() ? obj("state", 2002, "resSize", 0).text
					: obj("state", 0, "resSize", cmds.size(), "commandArr", arr(arr)).text;
		}
		case "UpdateUserPass":
		case "UpdateDevicePass": {
			Map<String, String> r = method.equals("UpdateUserPass") ? find("user", "id", num(p, "UserID")) : d;
			String newPass = p.getOrDefault("NewPass", "");
			if (r == null || !r.get("pass").equals(p.getOrDefault("OldPass", "")) || newPass.isEmpty())
				return "0";
			r.put("pass", newPass);
			return "1";
		}
		case "GetUserInfo": {
			Map<String, String> u = find("user", "id", num(p, "UserID"));
			return u == null ? state(2002).text : obj("state", 0, "name", u.get("name"), "loginName", u.get("login"),
					"contact", u.get("contact"), "phone", u.get("phone"), "email", u.get("email"), "address", u.get("address")).text;
		}
		case "GetUserDevices": {
			Map<String, String> u = find("user", "id", num(p, "UserID"));
			if (u == null)
				return state(2002).text;
			List<Map<String, String>> users = new ArrayList<>(List.of(u));
			users.addAll(where("user", "parent", u.get("id")));
			List<J> arr = new ArrayList<>();
			for (Map<String, String> r : users)
				arr.add(obj("userID", num(r, "id"), "userName", r.get("name"), "parentID", num(r, "parent"), "loginName", r.get("login")));
			return obj("state", 0, "userState", 0, "userList", arr(arr)).text;
		}
		case "GetDeviceDetail":
			return d == null ? state(2002).text
					: obj("state", 0, "name", d.get("name"), "sn", d.get("sn"), "carNum", d.get("carNum"), "model", num(d, "model")).text;
		case "GetVoiceList":
		case "GetVoiceNew": {
			List<Map<String, String>> voices = d == null ? new ArrayList<>() : where("voice", "dev", d.get("id"));
			voices.sort(Comparator.comparing((Map<String, String> v) -> num(v, "id")));
			if (method.equals("GetVoiceNew"))
				voices.removeIf(v -> num(v, "id") <= num(p, "VoiceId"));
			else {
				Collections.reverse(voices); // newest first
				voices = page(voices, num(p, "PageNo"), num(p, "PageCount"));
			}
			List<J> arr = new ArrayList<>();
			for (Map<String, String> v : voices)
				arr.add(voiceItem(v, base));
			return arr.isEmpty() ? state(2002).text : obj("state", 0, "arr", arr(arr)).text;
		}
		case "DelVoice":
			return list("voice").remove(find("voice", "id", num(p, "VoiceID"))) ? "1" : "0";
		case "GetOBDCheck":
		case "GetOBDIndex":
		case "GetOBDData": {
			Map<String, String> o = d == null ? null : find("obd", "dev", d.get("id"));
			if (o == null)
				return state(2002).text;
			Map<String, Object> m = new LinkedHashMap<>();
			if (method.equals("GetOBDCheck")) {
				List<J> arr = new ArrayList<>();
				for (Map<String, String> f : where("fault", "dev", d.get("id")))
					arr.add(obj("pid", f.get("pid"), "guzhang", f.get("text")));
				return obj("score", num(o, "score"), "time", now, "arr", arr(arr)).text;
			}
			String keys = method.equals("GetOBDIndex") ? "fdjzs cs dpdy fdjfh lqywd sjyh"
					: "fdjzs cs dpdy fdjfh lqywd sjyh jqwd kqll jqgjdyl jqmwz ryyljl vin zlc xhlc yl";
			for (String key : keys.split(" "))
				m.put(key, o.get(key));
			return obj(m).text;
		}
		case "GetOBDHistory": {
			LocalDateTime day = parseTime(p.getOrDefault("StartDates", ""), false);
			if (d == null || day == null || find("obd", "dev", d.get("id")) == null)
				return obj("Code", 0).text;
			List<Pt> pts = track(d);
			List<J> arr = new ArrayList<>();
			for (int[] t : trips(pts)) {
				int acc = 0, brake = 0, turns = 0, speeding = 0, max = 0;
				for (int i = t[0]; i <= t[1]; i++) {
					Pt a = pts.get(i), b = i < t[1] ? pts.get(i + 1) : a;
					acc += b.s - a.s >= 20 ? 1 : 0;
					brake += a.s - b.s >= 20 ? 1 : 0;
					turns += Math.abs(((b.c - a.c + 540) % 360) - 180) >= 60 ? 1 : 0;
					speeding += a.s > 80 ? 1 : 0;
					max = Math.max(max, a.s);
				}
				Pt first = pts.get(t[0]), last = pts.get(t[1]);
				double km = distance(pts, t[0], t[1]);
				String obdData = acc + "-" + brake + "-" + turns + "-" + fmt("%.1f", km) + "-" + Math.round(km * 85) + "-"
						+ Math.round(km * 3600 / Math.max(60, last.sec - first.sec)) + "-" + max + "-" + speeding + "-0";
				arr.add(obj("id", arr.size() + 1, "startTime", HM.format(LocalTime.ofSecondOfDay(first.sec)),
						"endTime", HM.format(LocalTime.ofSecondOfDay(last.sec)), "startAddress", placeNear(first.lat, first.lng),
						"endAddress", placeNear(last.lat, last.lng), "obdData", obdData));
			}
			return obj("Code", arr.isEmpty() ? 0 : 1, "arr", arr(arr)).text;
		}
		default:
			return obj("state", 1000, "error", "unknown method " + method).text;
		}
	}
}
