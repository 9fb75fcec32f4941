/*
 * Stand-in for the app's API server, its upload host and its file host, which can't be had. A small
 * working replacement, in memory, listening on 127.0.0.1 (JDK com.sun.net.httpserver + Jackson 1):
 *   http://127.0.0.1:PORT/api/...      the API (form-encoded POSTs, JSON answers, bearer tokens)
 *   http://127.0.0.1:PORT/upload/      the upload host (multipart parts "file" and "file_callback")
 *   http://127.0.0.1:PORT/files/NAME   the uploaded files
 *   http://127.0.0.1:PORT/verify/TOKEN the link of the e-mail verification messages
 * Endpoints and rules are in Api; the state is in Store.
 */
package com.synetro.server;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class ApiServer {
    private static final Pattern AGENT_VERSION = Pattern.compile("^[^/\\s]+/(\\d+(?:\\.\\d+)*)");

    private final HttpServer http;
    private final ExecutorService pool;
    private final ObjectMapper mapper = new ObjectMapper();
    private final Api api;
    private volatile String minimumAppVersion = System.getProperty("cluster.min_app_version");
    private volatile String updateUrl = System.getProperty("cluster.update_url", "market://details?id=com.synetro.android");

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        api = new Api("http://127.0.0.1:" + http.getAddress().getPort(), mapper);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free one. */
    public static ApiServer start(int port) {
        try {
            ApiServer server = new ApiServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getApiRoot() {
        return "http://127.0.0.1:" + getPort() + "/api/";
    }

    public String getUploadHost() {
        return "http://127.0.0.1:" + getPort() + "/upload";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /**
     * Requests whose User-Agent starts with a product token "Name/x.y.z" older than this version are
     * answered 426 with {"error":"upgrade_required","update_url":...}; null = no minimum. Default: the
     * system properties cluster.min_app_version and cluster.update_url.
     */
    public void setMinimumAppVersion(String version, String updateUrl) {
        this.minimumAppVersion = version;
        if (updateUrl != null) this.updateUrl = updateUrl;
    }

    /** The texts of the mails and text messages sent so far to this e-mail address or phone number. */
    public List<String> getMessages(String to) {
        return api.messages(to);
    }

    /** The push registration ids of the account with this e-mail address (empty when there is none). */
    public List<String> getPushRegistrations(String email) {
        return api.pushRegistrations(email);
    }

    public static void main(String[] args) {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.api.printMessages();
        System.out.println("API root:    " + server.getApiRoot());
        System.out.println("Upload host: " + server.getUploadHost());
        System.out.println("Files:       http://127.0.0.1:" + server.getPort() + "/files/");
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            byte[] body = ex.getRequestBody().readAllBytes();
            try {
                if (path.startsWith("/api/")) {
                    checkVersion(ex.getRequestHeaders().getFirst("User-Agent"));
                    Object result = api.call(method, path.substring(5), params(ex, body), json(ex, body),
                            ex.getRequestHeaders().getFirst("Authorization"));
                    send(ex, 200, "application/json; charset=utf-8", mapper.writeValueAsBytes(result));
                } else if ((path.equals("/upload") || path.equals("/upload/")) && method.equals("POST")) {
                    Map<String, Multipart.Part> parts = Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), body);
                    Object result = api.upload(parts == null ? new HashMap<>() : parts);
                    send(ex, 200, "application/json; charset=utf-8", mapper.writeValueAsBytes(result));
                } else if (path.startsWith("/files/") && (method.equals("GET") || method.equals("HEAD"))) {
                    Store.StoredFile file = api.file(Api.decode(path.substring(7)));
                    send(ex, 200, file.contentType, file.data);
                } else if (path.startsWith("/verify/") && method.equals("GET")) {
                    String address = api.verifyEmail(Api.decode(path.substring(8)));
                    send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><body><p>" + Api.html(address)
                            + " is verified.</p></body></html>").getBytes(StandardCharsets.UTF_8));
                } else {
                    throw Router.ApiError.of(404, "not_found", "Nothing at " + path);
                }
            } catch (Router.ApiError e) {
                send(ex, e.status, "application/json; charset=utf-8", mapper.writeValueAsBytes(e.body));
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(ex, 500, "application/json; charset=utf-8",
                        mapper.writeValueAsBytes(Router.ApiError.of(500, "server_error", String.valueOf(e)).body));
            }
        } catch (IOException e) {
            // The client went away; nothing to answer.
        } finally {
            ex.close();
        }
    }

    private void checkVersion(String userAgent) {
        String minimum = minimumAppVersion;
        Matcher m = userAgent == null ? null : AGENT_VERSION.matcher(userAgent);
        if (minimum == null || m == null || !m.find() || compareVersions(m.group(1), minimum) >= 0) return;
        Router.ApiError error = Router.ApiError.of(426, "upgrade_required", "This version of the app is no longer supported");
        error.body.put("update_url", updateUrl);
        throw error;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Long.compare(versionPart(x, i), versionPart(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static long versionPart(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /** Query parameters, plus the form fields of a form-encoded body. */
    private static Map<String, String> params(HttpExchange ex, byte[] body) {
        Map<String, String> params = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded"))
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        return params;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            into.put(Api.decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : Api.decode(pair.substring(eq + 1)));
        }
    }

    private JsonNode json(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.toLowerCase(Locale.ROOT).contains("json") || body.length == 0) return null;
        try {
            return mapper.readTree(body);
        } catch (IOException e) {
            throw Router.ApiError.of(400, "invalid_request", "Malformed JSON body");
        }
    }


    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
