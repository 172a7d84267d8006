// Stand-in for the location SDK's server: its data update, GET <url>/regions?latitude=..&longitude=..,
// answered with the regions it was given (each with its notification or geotrigger) within a radius of
// that location, and the UUIDs of the beacon regions among them, in the SDK's BeaconResponse format
// (UTF-8 JSON {"regions": [...], "beaconUuids": [...]}, regions keyed by Region's field names).
// A plain HTTP server on the loopback address and a free port; the SDK reaches it through its server
// url setting. It runs inside the Robolectric tests and example, whose Android classes give it org.json
// and the distance (Location.distanceBetween, as the SDK measures).
package server;

import android.location.Location;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

public final class DataServer {
    private final JSONArray regions;
    private final int radiusMeters;
    private HttpServer server;

    /**
     * @param data the regions to serve, as {"regions": [...]} in the SDK's format
     * @param radiusMeters how far from the requested location a region's center may be to be served
     */
    public DataServer(String data, int radiusMeters) throws JSONException {
        this.regions = new JSONObject(data).getJSONArray("regions");
        this.radiusMeters = radiusMeters;
    }

    /**
     * Starts serving and returns the url to give the SDK as its server url.
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/regions", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    /**
     * Stops serving at once; a data update then fails to connect.
     */
    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        try {
            URI uri = exchange.getRequestURI();
            double latitude = Double.parseDouble(parameter(uri, "latitude"));
            double longitude = Double.parseDouble(parameter(uri, "longitude"));
            JSONArray served = new JSONArray();
            Set<String> uuids = new LinkedHashSet<>();
            for (int i = 0; i < regions.length(); i++) {
                JSONObject region = regions.getJSONObject(i);
                float[] distance = new float[1];
                Location.distanceBetween(latitude, longitude, region.getDouble("latitude"), region.getDouble("longitude"), distance);
                if (distance[0] <= radiusMeters) {
                    served.put(region);
                    if ("beacon".equals(region.optString("type"))) {
                        uuids.add(region.getString("uuid"));
                    }
                }
            }
            body = new JSONObject().put("regions", served).put("beaconUuids", new JSONArray(uuids)).toString()
                    .getBytes(StandardCharsets.UTF_8);
            System.out.println("DataServer: " + uri + " -> " + served.length() + " regions");
        } catch (RuntimeException | JSONException e) {
            status = 400;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json; charset=utf-8" : "text/plain");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * The value of a query parameter, or null when the query has none.
     */
    private static String parameter(URI uri, String name) {
        String query = uri.getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }
}
