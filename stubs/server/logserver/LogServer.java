/*
 * Stand-in for the log servers that can't be had here: the config and short link server
 * (logs.example) and the report collector (report-collector.example), both on port 80.
 * It listens on 127.0.0.1:80 and serves a folder: GET /c answers <srvName>.c (key=value strategy
 * lines), GET /s answers <srvName>.s (class,line,url link lines), 404 where the service has none;
 * POST /report appends the form field content, with the query's bizId and ip, to
 * <srvName>.report. Each request is printed as it arrives.
 * Start: java stubs/server/logserver/LogServer.java stubs/data
 */
package logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public final class LogServer {

    private LogServer() {
    }

    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args.length > 0 ? args[0] : "stubs/data");
        start(dir);
        System.out.println("log server stand-in on 127.0.0.1:80, folder " + dir.toAbsolutePath());
    }

    public static HttpServer start(Path dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/c", exchange -> serve(exchange, dir.resolve(srvName(exchange) + ".c")));
        server.createContext("/s", exchange -> serve(exchange, dir.resolve(srvName(exchange) + ".s")));
        server.createContext("/report", exchange -> keep(exchange, dir));
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, Path file) throws IOException {
        System.out.println("GET " + exchange.getRequestURI());
        if (Files.isRegularFile(file)) {
            answer(exchange, 200, Files.readAllBytes(file));
        } else {
            answer(exchange, 404, new byte[0]);
        }
    }

    private static void keep(HttpExchange exchange, Path dir) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String content = parse(read(exchange.getRequestBody())).get("content");
        String report = "# bizId=" + query.get("bizId") + " ip=" + query.get("ip") + "\n" + content + "\n";
        Files.write(dir.resolve(query.get("srvName") + ".report"), report.getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.out.println("POST " + exchange.getRequestURI() + "\n" + content);
        answer(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
    }

    private static String srvName(HttpExchange exchange) throws IOException {
        return parse(exchange.getRequestURI().getRawQuery()).get("srvName");
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                String[] keyValue = pair.split("=", 2);
                values.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return values;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
