/*
 * Stand-in for the app's HTTPS API server (the real one can't be had here). Run it as its own
 * process: java stubs/ApiServer.java KEYSTORE.p12 PASSWORD UPLOAD_DIR AGENTS_FILE
 * It listens on 127.0.0.1:443 and serves every endpoint the app names, on any of its host names,
 * by the last part of the path. POST and GET are answered alike with JSON whose status_code is a
 * string: 0 success, 50 app number not known, 51 language code not one of the nine, 52 ICCID not
 * known or not valid, 99 anything else refused. State (app numbers with their language, ICCID and
 * push token) lives in memory; uploaded images are saved in UPLOAD_DIR; sales agents come from
 * AGENTS_FILE ("login_id password" lines; the password comes in the form body). Each request is
 * logged to standard output.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
    static final List<String> LANGUAGES = Arrays.asList("ja", "en", "zh", "ko", "th", "vi", "ne", "es", "pt");
    static final String PAGE_HOST = "https://enduser.app.example/";

    static class App {
        String language = "";
        String iccid = "";
        String token = "";
    }

    static final Map<String, App> apps = new ConcurrentHashMap<>();
    static final Map<String, String> agents = new HashMap<>();
    static final AtomicInteger appCounter = new AtomicInteger(10000000);
    static final AtomicInteger imageCounter = new AtomicInteger();
    static Path uploadDir;

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        uploadDir = Files.createDirectories(Paths.get(args[2]));
        for (String line : Files.readAllLines(Paths.get(args[3]))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 2 && !line.startsWith("#")) {
                agents.put(fields[0], fields[1]);
            }
        }

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ApiServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("API stand-in listening on 127.0.0.1:443");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().getRawPath();
        String endpoint = uri.replaceAll("^/+|/+$", "");
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
                + exchange.getRequestURI() + " (" + body.length + " bytes)");

        Map<String, String> reply;
        try {
            reply = answer(endpoint, query, exchange.getRequestHeaders().getFirst("Content-Type"), body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = status("99");
        }

        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> e : reply.entrySet()) {
            if (json.length() > 1) json.append(',');
            json.append('"').append(e.getKey()).append("\":\"")
                    .append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        byte[] out = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
        System.out.println("  -> " + new String(out, StandardCharsets.UTF_8));
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static Map<String, String> answer(String endpoint, Map<String, String> q, String contentType, byte[] body)
            throws IOException {
        String getId = q.getOrDefault("get_id", "");
        App app = apps.get(getId);
        switch (endpoint) {
            case "personal_start": {
                if (getId.isEmpty()) {
                    getId = newApp();
                } else if (app == null) {
                    return status("50");
                }
                Map<String, String> r = status("0");
                r.put("app_number", getId);
                return r;
            }
            case "personal_webview": {
                if (app == null) return status("50");
                String language = q.getOrDefault("language_code", "");
                if (!LANGUAGES.contains(language)) return status("51");
                if (q.containsKey("iccid") && !q.get("iccid").equals(app.iccid)) return status("52");
                app.language = language;
                Map<String, String> r = status("0");
                r.put("return_url", PAGE_HOST + "personal/?app_number=" + getId + "&language_code=" + language);
                return r;
            }
            case "salesagent_iccid-register":
                if (!agents.containsKey(q.getOrDefault("login_id", ""))) return status("99");
                // a known agent registers the ICCID as the personal call does
            case "personal_iccid-register": {
                if (app == null) return status("50");
                String iccid = q.getOrDefault("iccid", "");
                if (!iccid.matches("\\d{19,20}")) return status("52");
                app.iccid = iccid;
                return status("0");
            }
            case "personal_language_change": {
                if (app == null) return status("50");
                String language = q.getOrDefault("language_code", "");
                if (!LANGUAGES.contains(language)) return status("51");
                app.language = language;
                return status("0");
            }
            case "personal_token":
            case "token_register": {
                if (app == null) return status("50");
                app.token = q.getOrDefault("token_id", "");
                return status("0");
            }
            case "personal_image-register": {
                if (app == null) return status("50");
                if (!q.getOrDefault("iccid", "").equals(app.iccid) || app.iccid.isEmpty()) return status("52");
                return saveImage(endpoint + "_" + getId, multipartPart(contentType, body, "image_file"));
            }
            case "salesagent_webview": {
                String login = q.getOrDefault("login_id", "");
                String password = parseQuery(new String(body, StandardCharsets.UTF_8)).getOrDefault("login_password", "");
                if (!password.equals(agents.get(login))) return status("99");
                if (getId.isEmpty()) {
                    getId = newApp();
                } else if (app == null) {
                    return status("50");
                }
                String language = q.getOrDefault("language_code", "");
                if (!LANGUAGES.contains(language)) return status("51");
                apps.get(getId).language = language;
                Map<String, String> r = status("0");
                r.put("app_number", getId);
                r.put("return_url", PAGE_HOST + "salesagent/?app_number=" + getId + "&login_id=" + login);
                return r;
            }
            case "salesagent_image-register":
                return saveImage(endpoint, multipartPart(contentType, body, "path"));
            default:
                return status("99");
        }
    }

    static String newApp() {
        String number = String.valueOf(appCounter.incrementAndGet());
        apps.put(number, new App());
        return number;
    }

    static Map<String, String> status(String code) {
        Map<String, String> r = new HashMap<>();
        r.put("status_code", code);
        return r;
    }

    static Map<String, String> saveImage(String name, byte[] image) throws IOException {
        if (image == null || image.length == 0) return status("99");
        Path file = uploadDir.resolve(name + "_" + imageCounter.incrementAndGet() + ".jpg");
        Files.write(file, image);
        System.out.println("  saved " + file + " (" + image.length + " bytes)");
        return status("0");
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** The content of the multipart/form-data part with the given name, or null. */
    static byte[] multipartPart(String contentType, byte[] body, String name) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            int contentStart = indexOf(body, headerEnd, headersStart);
            if (contentStart < 0) return null;
            String headers = new String(body, headersStart, contentStart - headersStart, StandardCharsets.ISO_8859_1);
            contentStart += headerEnd.length;
            int next = indexOf(body, delimiter, contentStart);
            if (next < 0) return null;
            if (headers.contains("name=\"" + name + "\"")) {
                return Arrays.copyOfRange(body, contentStart, next - 2); // less the CRLF before the delimiter
            }
            start = next;
        }
        return null;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
