/*
 * Stand-in for the developer's error-report server, which can't be had here. It takes the POSTs
 * that ErrorReporter sends (form fields Subject and Message), prints each report, keeps it, and
 * answers OK. Run alone: java stubs/reportreceiver/ReportReceiver.java PORT
 */
package reportreceiver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportReceiver {
    private final HttpServer server;
    private final List<Map<String, String>> reports = new ArrayList<>();

    /** Listens on the loopback address at port (0 picks a free one). */
    public ReportReceiver(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> report = parseForm(readAll(exchange.getRequestBody()));
            synchronized (reports) {
                reports.add(report);
                reports.notifyAll();
            }
            System.out.println("Subject: " + report.get("Subject"));
            System.out.println("Message: " + report.get("Message"));
            byte[] reply = "OK\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/report";
    }

    /** The reports received so far, each a map of its form fields. */
    public List<Map<String, String>> getReports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    /** Waits up to timeoutMs for at least count reports; returns those received. */
    public List<Map<String, String>> awaitReports(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (reports) {
            while (reports.size() < count && System.currentTimeMillis() < end)
                reports.wait(Math.max(1, end - System.currentTimeMillis()));
            return new ArrayList<>(reports);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0)
            buffer.write(chunk, 0, n);
        return buffer.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    public static void main(String[] args) throws IOException {
        ReportReceiver receiver = new ReportReceiver(Integer.parseInt(args[0]));
        System.out.println("Report receiver listening at " + receiver.getUrl());
    }
}
