/*
 * Stand-in for the two remote services that the widget calls and that answer no more: the geocode
 * service (http://where.yahooapis.com/geocode) and the forecast feed
 * (http://weather.yahooapis.com/forecastrss). Written from this project's callers, it serves the
 * places of a CSV file (name,latitude,longitude,woeid,temperature in C,condition code) on
 * 127.0.0.1 port 80; stubs/hosts points the services' names there.
 * Run: java stubs/WeatherServer.java [places file]   (default stubs/places.csv; port 80 wants root)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherServer {

	public static HttpServer start(String placesFile) throws IOException {
		List<String[]> places = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get(placesFile), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty())
				places.add(line.trim().split("\\s*,\\s*"));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/geocode", exchange -> {
			Map<String, String> query = query(exchange);
			String[] place = null;
			if (query.containsKey("location")) {
				// The place nearest to "lat,lon"
				String[] point = query.get("location").split(",");
				double lat = Double.parseDouble(point[0]), lon = Double.parseDouble(point[1]), best = Double.MAX_VALUE;
				for (String[] p : places) {
					double d = Math.pow(Double.parseDouble(p[1]) - lat, 2) + Math.pow(Double.parseDouble(p[2]) - lon, 2);
					if (d < best) {
						best = d;
						place = p;
					}
				}
			}
			else {
				for (String[] p : places) {
					if (p[0].equalsIgnoreCase(query.get("q")))
						place = p;
				}
			}
			reply(exchange, place == null ? null : "<ResultSet><Result><city>" + place[0] + "</city><woeid>"
					+ place[3] + "</woeid></Result></ResultSet>");
		});
		server.createContext("/forecastrss", exchange -> {
			String[] place = null;
			String woeid = query(exchange).get("w");
			for (String[] p : places) {
				if (p[3].equals(woeid))
					place = p;
			}
			// The reader takes temp and code from the sixth element of item.
			reply(exchange, place == null ? null : "<rss><channel><item><title>" + place[0] + "</title><lat>" + place[1]
					+ "</lat><long>" + place[2] + "</long><woeid>" + place[3] + "</woeid><unit>C</unit><condition temp=\""
					+ place[4] + "\" code=\"" + place[5] + "\"/></item></channel></rss>");
		});
		server.start();
		return server;
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	private static void reply(HttpExchange exchange, String xml) throws IOException {
		byte[] body = (xml == null ? "no such place" : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml)
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", xml == null ? "text/plain" : "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(xml == null ? 404 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? args[0] : "stubs/places.csv");
		System.out.println("serving /geocode and /forecastrss on 127.0.0.1:80");
	}
}
