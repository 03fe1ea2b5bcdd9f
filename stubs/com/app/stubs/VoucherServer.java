package com.app.stubs;

import com.app.constant.AppConstant;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the voucher notification server (AppConstant.WEB_SERVICES), which can't be had
 * here. Serves the vouchers of a text file on 127.0.0.1 and routes the app's https requests for
 * the voucher host to it.
 */
public class VoucherServer {

    private static final URI ENDPOINT = URI.create(AppConstant.WEB_SERVICES);
    private static HttpServer server;
    private static boolean routed;

    /** Starts serving the vouchers of the given file, replacing a server already started. */
    public static void start(Path file) throws IOException {
        stop();
        int timeoutMinutes = 0;
        List<String[]> vouchers = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            if (line.startsWith("timeout_minutes=")) {
                timeoutMinutes = Integer.parseInt(line.substring(16).trim());
            } else if (!line.isBlank() && !line.startsWith("#")) {
                vouchers.add(line.split("\\|", 3));
            }
        }
        int timeout = timeoutMinutes;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(ENDPOINT.getPath(), exchange -> answer(exchange, vouchers, timeout));
        server.start();
        if (!routed) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!url.getHost().equals(ENDPOINT.getHost())) {
                        throw new UnknownHostException(url.getHost());
                    }
                    return new URL("http", "127.0.0.1", server.getAddress().getPort(), url.getFile()).openConnection();
                }
            } : null);
            routed = true;
        }
    }

    /** Stops the server: the voucher host is then unreachable. */
    public static void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    // 200 with the first voucher whose id is not in shownIDS, or with an empty body when none is left
    private static void answer(HttpExchange exchange, List<String[]> vouchers, int timeoutMinutes) throws IOException {
        List<String> shown = List.of();
        for (String param : exchange.getRequestURI().getRawQuery().split("&")) {
            if (param.startsWith("shownIDS=")) {
                shown = Arrays.asList(param.substring(9).split(","));
            }
        }
        String body = "";
        for (String[] voucher : vouchers) {
            if (!shown.contains(voucher[0])) {
                body = new JSONObject(Map.of("notificationID", Integer.parseInt(voucher[0]), "brandName", voucher[1],
                        "notificationMessage", voucher[2], "timestamp", Instant.now().getEpochSecond(),
                        "timeout_minutes", timeoutMinutes)).toString();
                break;
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
