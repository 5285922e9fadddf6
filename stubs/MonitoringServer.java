/*
 * Stand-in for the tracker's monitoring server, which can't be had here. It speaks the part of
 * the protocol the app's TravelManager and connection check use, keeps points in memory and photos
 * in a temporary folder, and computes every reply from what it was sent.
 * Run: java stubs/MonitoringServer.java <port>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MonitoringServer {
    private final HttpServer server;
    private final Map<String, Map<String, Object>> points = new ConcurrentHashMap<>();
    private final Path photos;

    public MonitoringServer(int port) throws IOException {
        photos = Files.createTempDirectory("monitoring-photos");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        MonitoringServer server = new MonitoringServer(Integer.parseInt(args[0]));
        System.out.println("Monitoring server stand-in on http://127.0.0.1:" + server.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/")) {
                reply(exchange, 200, new byte[0]);
            } else if (path.startsWith("/photo/")) {
                Path file = photos.resolve(path.substring("/photo/".length())).normalize();
                if (file.startsWith(photos) && Files.isRegularFile(file))
                    reply(exchange, 200, Files.readAllBytes(file));
                else
                    reply(exchange, 404, new byte[0]);
            } else if (path.equals("/api/setpoint") || path.equals("/api/getpoint")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> body = (Map<String, Object>) new Parser(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
                Map<String, Object> answer = path.endsWith("setpoint") ? setPoint(body) : getPoint(body, "http://" + exchange.getRequestHeaders().getFirst("Host"));
                reply(exchange, 200, toJson(answer).getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, new byte[0]);
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> setPoint(Map<String, Object> body) throws IOException {
        Object point = body.get("point");
        if (!(point instanceof Map) || ((Map<String, Object>) point).get("id") == null)
            return Map.of("code", 1001);
        Map<String, Object> stored = new LinkedHashMap<>((Map<String, Object>) point);
        String travel = String.valueOf(body.get("travel"));
        if (body.get("photo") != null) {
            Path folder = Files.createDirectories(photos.resolve(travel));
            Path file = folder.resolve(Path.of(String.valueOf(stored.get("image"))).getFileName().toString());
            Files.write(file, Base64.getDecoder().decode(String.valueOf(body.get("photo"))));
            stored.put("photo", travel + "/" + file.getFileName());
        }
        Map<String, Object> previous = points.put(travel + "/" + stored.get("id"), stored);
        if (previous == null)
            return Map.of("code", 1000);
        if (body.get("photo") == null && previous.get("photo") != null)
            stored.put("photo", previous.get("photo"));
        return Map.of("code", previous.equals(stored) ? 1011 : 1012);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getPoint(Map<String, Object> body, String base) {
        Object point = body.get("point");
        Map<String, Object> stored = point instanceof Map ? points.get(body.get("travel") + "/" + ((Map<String, Object>) point).get("id")) : null;
        if (stored == null)
            return Map.of("code", 1004);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", 1000);
        answer.putAll(stored);
        if (stored.get("photo") != null)
            answer.put("photo", base + "/photo/" + stored.get("photo"));
        return answer;
    }

    private static void reply(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(data);
        }
    }

    private static String toJson(Object value) {
        if (value instanceof Map) {
            StringBuilder json = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (json.length() > 1)
                    json.append(',');
                json.append(toJson(String.valueOf(entry.getKey()))).append(':').append(toJson(entry.getValue()));
            }
            return json.append('}').toString();
        }
        if (value instanceof String)
            return '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        return String.valueOf(value);
    }

    /**
     * Reads the JSON the app sends: objects, strings, numbers, booleans and null.
     */
    private static class Parser {
        private final String text;
        private int at;

        Parser(String text) {
            this.text = text;
        }

        Object value() {
            skipSpace();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                at++;
                skipSpace();
                if (text.charAt(at) == '}') {
                    at++;
                    return object;
                }
                do {
                    skipSpace();
                    String key = (String) value();
                    skipSpace();
                    expect(':');
                    object.put(key, value());
                    skipSpace();
                } while (text.charAt(at++) == ',');
                if (text.charAt(at - 1) != '}')
                    throw new IllegalArgumentException("Bad JSON at " + at);
                return object;
            }
            if (c == '"') {
                StringBuilder string = new StringBuilder();
                while ((c = text.charAt(++at)) != '"') {
                    if (c == '\\') {
                        c = text.charAt(++at);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
                            at += 4;
                        } else if (c == 'n') {
                            c = '\n';
                        } else if (c == 't') {
                            c = '\t';
                        }
                    }
                    string.append(c);
                }
                at++;
                return string.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \n\r\t".indexOf(text.charAt(at)) < 0)
                at++;
            String token = text.substring(start, at);
            if (token.equals("null"))
                return null;
            if (token.equals("true") || token.equals("false"))
                return Boolean.valueOf(token);
            return token.contains(".") ? (Object) Double.valueOf(token) : (Object) Long.valueOf(token);
        }

        private void expect(char c) {
            if (text.charAt(at++) != c)
                throw new IllegalArgumentException("Expected " + c + " at " + at);
        }

        private void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at)))
                at++;
        }
    }
}
