/*
 * Stands in for the servers the app reaches over the network: the dating API host
 * (BuildConfig.DATING_API_BASE), the raw GitHub host that serves backend.json
 * (BuildConfig.DATING_CONFIG_URL) and the OpenStreetMap tile host. It is one HTTPS server on
 * 127.0.0.1:443 with the certificate made by the build (-Dstub.keystore); the JVM maps the three
 * host names to 127.0.0.1 through jdk.net.hosts.file. The API itself lives in DatingApi; this class
 * serves media with ranges, the update package, the directory file and plain tiles.
 */
package app.selvifen.dating.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.HexFormat;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendStub {
    static final Path DATA = Path.of("stubs", "backend", "data");
    private static final Pattern PHOTO = Pattern.compile("/dating/photo/([1-9][0-9]*)/([1-4])");
    private static final Pattern DEFAULT_PHOTO = Pattern.compile("/img/(profile-default-(?:woman|man))[.]webp");
    private static final Pattern TILE = Pattern.compile("/([0-9]{1,2})/([0-9]{1,7})/([0-9]{1,7})[.]png");
    private static final Pattern RANGE = Pattern.compile("bytes=([0-9]*)-([0-9]*)");
    private static final String CONFIG_PATH = "/example-owner/example-config/main/backend.json";
    private static final String UPDATE = System.getProperty("stub.update", "target/stub-update.apk");
    private static boolean started;
    private final DatingApi api = new DatingApi();

    /**
     * Starts the server once per JVM; a port already held by an earlier start is left to it. The
     * JDK's own TLS provider serves it, as Robolectric puts Conscrypt first.
     */
    public static synchronized void start() throws Exception {
        if (started) return;
        KeyStore keys = KeyStore.getInstance("PKCS12", "SunJSSE");
        try (FileInputStream input = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(factory.getKeyManagers(), null, null);
        // The JDK's TLS tables are built once per JVM from the first security provider; they are
        // built here with Conscrypt set aside, since it refuses some of the JDK's curves.
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) Security.removeProvider("Conscrypt");
        try {
            tls.createSSLEngine();
        } finally {
            if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);
        }
        try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            BackendStub stub = new BackendStub();
            server.createContext("/", stub::handle);
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "backend-stub");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        } catch (BindException alreadyServing) {
            // Another class loader of this JVM started the stand-in first.
        }
        started = true;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":443$", "").toLowerCase(Locale.ROOT);
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            if (host.equals("tile.openstreetmap.org")) {
                tile(exchange, path);
            } else if (host.equals("raw.githubusercontent.com")) {
                // Only the one backend.json path is served on this host and every other path gets
                // a 404, whereas the real raw GitHub host serves any file from any public
                // repository.
                if (path.equals(CONFIG_PATH)) {
                    send(exchange, 200, "application/json", "{\"baseUrl\":\"https://dating-api.example\"}");
                } else {
                    send(exchange, 404, "text/plain", "404: Not Found");
                }
            } else if (!host.equals("dating-api.example")) {
                send(exchange, 421, "text/plain", "Misdirected request");
            } else if (path.startsWith("/api/v1/dating/")) {
                DatingApi.Answer answer = api.handle(method, exchange.getRequestURI(),
                        exchange.getRequestHeaders().getFirst("X-Installation-Key"),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(exchange, answer.status(), "application/json", answer.body());
            } else if (!method.equals("GET") && !method.equals("HEAD")) {
                send(exchange, 405, "application/json", DatingApi.message("Метод не поддерживается"));
            } else if (path.equals("/selvifen-update.json")) {
                release(exchange);
            } else if (path.equals("/download/selvifen")) {
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                if (cookie == null || !cookie.matches("(?:.*;\\s*)?ageVerified=1(?:;.*)?")) {
                    send(exchange, 403, "application/json", DatingApi.message("Подтвердите возраст"));
                } else {
                    file(exchange, Path.of(UPDATE), "application/vnd.android.package-archive");
                }
            } else {
                media(exchange, path);
            }
        } catch (RuntimeException failure) {
            send(exchange, 500, "application/json", DatingApi.message("Внутренняя ошибка"));
        }
    }

    private void media(HttpExchange exchange, String path) throws IOException {
        Matcher photo = PHOTO.matcher(path);
        Matcher fallback = DEFAULT_PHOTO.matcher(path);
        Path file = null;
        if (photo.matches()) {
            DatingApi.Profile profile = api.profile(Long.parseLong(photo.group(1)));
            if (profile != null && Integer.parseInt(photo.group(2)) <= profile.photos()) {
                file = DATA.resolve("photos").resolve(profile.id() + "-" + photo.group(2) + ".png");
            }
        } else if (fallback.matches()) {
            // The default pictures are kept as PNG placeholders and served with their real type.
            file = DATA.resolve("img").resolve(fallback.group(1) + ".png");
        } else if (path.startsWith("/storage/") && !path.contains("..") && !path.contains("\\")) {
            file = DATA.resolve(path.substring(1));
        }
        if (file == null || !Files.isRegularFile(file)) {
            send(exchange, 404, "application/json", DatingApi.message("Файл не найден"));
            return;
        }
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".webm") ? "video/webm" : name.endsWith(".mp4") ? "video/mp4"
                : "application/octet-stream";
        file(exchange, file, type);
    }

    /** Serves a file whole or, for one satisfiable byte range, as 206 with a strong ETag. */
    private static void file(HttpExchange exchange, Path file, String type) throws IOException {
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "application/json", DatingApi.message("Файл не найден"));
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        String etag = "\"" + sha256(bytes).substring(0, 16) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Cache-Control", "public, max-age=3600");
        String range = exchange.getRequestHeaders().getFirst("Range");
        String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        if (matcher == null || !matcher.matches() || ifRange != null && !ifRange.equals(etag)
                || matcher.group(1).isEmpty() && matcher.group(2).isEmpty()) {
            send(exchange, 200, type, bytes);
            return;
        }
        long length = bytes.length;
        long start;
        long end;
        if (matcher.group(1).isEmpty()) {
            start = Math.max(0, length - Long.parseLong(matcher.group(2)));
            end = length - 1;
        } else {
            start = Long.parseLong(matcher.group(1));
            end = matcher.group(2).isEmpty() ? length - 1 : Math.min(length - 1, Long.parseLong(matcher.group(2)));
        }
        if (start >= length || start > end) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
            send(exchange, 416, "application/json", DatingApi.message("Диапазон недоступен"));
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        byte[] part = new byte[(int) (end - start + 1)];
        System.arraycopy(bytes, (int) start, part, 0, part.length);
        send(exchange, 206, type, part);
    }

    /** Describes the package at -Dstub.update; its version code is read from the file itself. */
    private static void release(HttpExchange exchange) throws IOException {
        Path file = Path.of(UPDATE);
        Path version = Path.of(UPDATE + ".version");
        if (!Files.isRegularFile(file) || !Files.isRegularFile(version)) {
            send(exchange, 404, "application/json", DatingApi.message("Обновлений нет"));
            return;
        }
        String[] code = Files.readString(version).trim().split(" ");
        byte[] bytes = Files.readAllBytes(file);
        send(exchange, 200, "application/json", "{\"versionCode\":" + Integer.parseInt(code[0])
                + ",\"versionName\":\"" + code[1] + "\",\"sha256\":\"" + sha256(bytes)
                + "\",\"size\":" + bytes.length + "}");
    }

    /** One plain 256-pixel tile whose tint follows the zoom, for any tile inside the grid. */
    private static void tile(HttpExchange exchange, String path) throws IOException {
        Matcher matcher = TILE.matcher(path);
        int zoom = matcher.matches() ? Integer.parseInt(matcher.group(1)) : -1;
        if (zoom < 0 || zoom > 19 || Long.parseLong(matcher.group(2)) >= 1L << zoom
                || Long.parseLong(matcher.group(3)) >= 1L << zoom) {
            send(exchange, 404, "text/plain", "Tile not found");
            return;
        }
        // Every tile here is a single flat colour whose hue changes with the zoom level, unlike
        // the OpenStreetMap tile server, which returns a rendered map image for each tile
        // coordinate.
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        int tint = Color.HSBtoRGB(zoom / 20f, 0.25f, 0.95f);
        for (int x = 0; x < 256; x++) for (int y = 0; y < 256; y++) image.setRGB(x, y, tint);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type.startsWith("application/json") ? type + "; charset=utf-8" : type,
                body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean empty = status == 204 || exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
    }
}
