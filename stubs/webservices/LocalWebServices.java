// Stand-in for the Google Maps web services the app calls (Geocoding, Time Zone, Elevation and
// Street View metadata APIs): a small local HTTP server answering in their JSON, computed from
// the request and the places in places.csv beside it (the nearest place, its zone and
// elevation). Plain JDK, so it also runs on its own:
//   java stubs/webservices/LocalWebServices.java [port] [places file]
package webservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class LocalWebServices {
    /** A reverse geocode farther than this from every place finds nothing. */
    private static final double ADDRESS_RANGE_M = 150000;
    /** Street View has a panorama within this of a place. */
    private static final double PANORAMA_RANGE_M = 1000;

    private final List<String[]> places = new ArrayList<>();
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String data = args.length > 1 ? args[1] : "stubs/webservices/places.csv";
        LocalWebServices services = new LocalWebServices(port, new FileReader(data));
        System.out.println("Web services stand-in at " + services.getBaseUrl());
    }

    /**
     * Serves on the loopback address; port 0 picks a free one.
     */
    public LocalWebServices(int port, Reader placesFile) throws IOException {
        try (BufferedReader reader = new BufferedReader(placesFile)) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.startsWith("#") && !line.trim().isEmpty()) {
                    places.add(line.split(","));
                }
            }
        }

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Any path under /maps/api/ is answered and the key parameter is never read, so a missing
        // or wrong key still gets an answer, where the real services reply REQUEST_DENIED.
        server.createContext("/maps/api/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();

        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }

        String answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), query);
        } catch (RuntimeException e) {
            answer = "{\"status\":\"INVALID_REQUEST\",\"error_message\":" + quote(String.valueOf(e.getMessage())) + "}";
        }

        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String path, Map<String, String> query) {
        switch (path) {
            case "/maps/api/geocode/json":
                if (query.containsKey("address")) {
                    StringBuilder results = new StringBuilder();
                    String wanted = query.get("address").trim().toLowerCase(Locale.ROOT);

                    for (String[] place : places) {
                        // A place matches when the query is a substring of "name, country" from
                        // the places file, ignoring case; the real Geocoding API parses free-form
                        // addresses and ranks its matches.
                        if (!wanted.isEmpty() && (place[0] + ", " + place[1]).toLowerCase(Locale.ROOT).contains(wanted)) {
                            results.append(results.length() == 0 ? "" : ",").append(geocodeResult(place));
                        }
                    }

                    return results.length() == 0 ? zeroResults() : "{\"status\":\"OK\",\"results\":[" + results + "]}";
                } else {
                    double[] point = point(query.get("latlng"));
                    String[] place = nearest(point);

                    // Reverse geocoding gives at most one result, the nearest place if it lies
                    // within 150 km, where the real API usually lists several results for a point.
                    return distance(point, place) > ADDRESS_RANGE_M ? zeroResults()
                            : "{\"status\":\"OK\",\"results\":[" + geocodeResult(place) + "]}";
                }
            case "/maps/api/timezone/json": {
                String[] place = nearest(point(query.get("location")));
                TimeZone zone = TimeZone.getTimeZone(place[5]);
                long millis = Long.parseLong(query.get("timestamp")) * 1000;
                int raw = zone.getRawOffset() / 1000;
                boolean daylight = zone.inDaylightTime(new java.util.Date(millis));

                return "{\"status\":\"OK\",\"timeZoneId\":" + quote(place[5])
                        + ",\"timeZoneName\":" + quote(zone.getDisplayName(daylight, TimeZone.LONG, Locale.US))
                        + ",\"rawOffset\":" + raw + ",\"dstOffset\":" + (zone.getOffset(millis) / 1000 - raw) + "}";
            }
            case "/maps/api/elevation/json": {
                double[] point = point(query.get("locations"));
                String[] place = nearest(point);

                // The elevation is the nearest place's stored value wherever the point lies, and
                // resolution is the distance to that place in metres, unlike the real API, which
                // interpolates the elevation at the point itself.
                return "{\"status\":\"OK\",\"results\":[{\"elevation\":" + place[4] + ",\"location\":"
                        + location(point[0], point[1]) + ",\"resolution\":" + Math.round(distance(point, place)) + "}]}";
            }
            case "/maps/api/streetview/metadata": {
                double[] point = point(query.get("location"));
                String[] place = nearest(point);

                return distance(point, place) > PANORAMA_RANGE_M ? zeroResults()
                        : "{\"status\":\"OK\",\"pano_id\":" + quote("local-" + place[0].replace(' ', '-'))
                        + ",\"location\":" + location(Double.parseDouble(place[2]), Double.parseDouble(place[3])) + "}";
            }
            default:
                throw new IllegalArgumentException("Unknown service " + path);
        }
    }

    private static String zeroResults() {
        return "{\"status\":\"ZERO_RESULTS\",\"results\":[]}";
    }

    private static String geocodeResult(String[] place) {
        return "{\"place_id\":" + quote("local-" + place[0].replace(' ', '-'))
                + ",\"formatted_address\":" + quote(place[0] + ", " + place[1])
                + ",\"address_components\":[{\"long_name\":" + quote(place[0]) + ",\"types\":[\"locality\",\"political\"]},"
                + "{\"long_name\":" + quote(place[1]) + ",\"types\":[\"country\",\"political\"]}]"
                + ",\"geometry\":{\"location\":" + location(Double.parseDouble(place[2]), Double.parseDouble(place[3])) + "}}";
    }

    private static String location(double latitude, double longitude) {
        return "{\"lat\":" + latitude + ",\"lng\":" + longitude + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * "lat,lng" as numbers.
     */
    private static double[] point(String text) {
        String[] parts = text.split(",");
        return new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) };
    }

    private String[] nearest(double[] point) {
        String[] nearest = places.get(0);

        for (String[] place : places) {
            if (distance(point, place) < distance(point, nearest)) {
                nearest = place;
            }
        }

        return nearest;
    }

    /**
     * Great-circle distance in meters.
     */
    private static double distance(double[] point, String[] place) {
        double lat1 = Math.toRadians(point[0]);
        double lat2 = Math.toRadians(Double.parseDouble(place[2]));
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(Double.parseDouble(place[3]) - point[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);

        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
