// Stands in for the platform's backend: an in-JVM HTTP server the app reaches as its HTTP proxy.
package com.calravia.smp.stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubServer {

    private static final String PREFIX = "/backend/index.php/mobile/";

    public final Db db = new Db();
    private final Map<String, Api.Handler> api = new HashMap<String, Api.Handler>();
    private HttpServer server;

    public static StubServer start() {
        StubServer stub = new StubServer();
        AccountApi.register(stub.api);
        SquareApi.register(stub.api);
        WalletApi.register(stub.api);
        SettingsApi.register(stub.api);
        ProfileApi.register(stub.api);
        ThemeApi.register(stub.api);
        try {
            stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        stub.server.createContext("/", stub::serve);
        stub.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.port()));
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void reset() {
        db.load();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            int at = path.indexOf(PREFIX);
            byte[] body = read(ex.getRequestBody());
            if (at < 0 && "GET".equals(ex.getRequestMethod())) {
                byte[] file;
                synchronized (db) {
                    file = db.files.get(path);
                }
                answer(ex, 200, "image/png", file != null ? file : placeholder());
                return;
            }
            Api.Handler handler = at < 0 ? null : api.get(path.substring(at + PREFIX.length()));
            if (handler == null) {
                answer(ex, 404, "text/plain", new byte[0]);
                return;
            }
            JSONObject result;
            synchronized (db) {
                result = handler.handle(params(ex.getRequestHeaders().getFirst("Content-Type"), body), db);
            }
            answer(ex, 200, "application/json; charset=UTF-8", result.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            answer(ex, 500, "text/plain", new byte[0]);
        }
    }

    private Map<String, String> params(String type, byte[] body) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        Matcher boundary = Pattern.compile("boundary=(.+)").matcher(type == null ? "" : type);
        if (!boundary.find()) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            return p;
        }
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : raw.split("--" + Pattern.quote(boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !name.find() || name.start() > split) {
                continue;
            }
            String value = part.substring(split + 4, part.length() - 2);
            if (part.substring(0, split).contains("filename=")) {
                String file = "/uploads/" + name.group(1) + (db.files.size() + 1) + ".jpg";
                db.files.put(file, value.getBytes(StandardCharsets.ISO_8859_1));
                p.put(name.group(1), file);
            } else {
                p.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static byte[] placeholder() throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++) {
            image.setRGB(i % 8, i / 8, 0xCCCCCC);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
