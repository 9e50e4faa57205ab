/*
 * Bridges the WebView dating pages to the backend over OkHttp. It checks page-supplied API
 * endpoints, image URLs and video preview URLs against fixed patterns, then resolves them against
 * an origin chosen by BackendDirectory.Resolver (or the bootstrap URI) and returns size-bounded
 * replies or streams. All network traffic goes either to the public clients or to direct clients
 * from DatingOriginFallback. Every instance shares one volatile deadline, useFallbackUntil, so a
 * recent direct success steers later calls to the direct route for two minutes. Images pass
 * through ProfileImageCache and, when a Context was given, OfflineMediaCache. Preview ranges are
 * resumed on failure, and API reads and release downloads retry once on a different host when the
 * directory changes origin.
 */
package app.selvifen.dating;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/** Native HTTP bridge for the dating pages: API calls, images, video previews and release downloads. */
final class DatingServer {
    /**
     * Result handed back to the page: an HTTP status (0 when the directory reports no
     * connectivity) and a body that is either the server's JSON or a fixed JSON error message.
     */
    record Reply(int status, String body) { }
    /**
     * Image payload: the normalized lower-case MIME type and a stream the caller reads and closes.
     */
    record Image(String mime, InputStream stream) { }
    /**
     * Video preview payload: status is 200 or 206, and headers hold only the copied length and
     * range headers plus two added ones.
     */
    record Preview(String mime, int status, Map<String, String> headers, InputStream stream) { }

    /**
     * Every endpoint accepted by isEndpoint must start with this prefix followed by a slash.
     */
    private static final String API = "/api/v1/dating";
    private static final String SEARCHES = API + "/searches";
    /**
     * JSON body used for the 503, 502 and status-0 replies; its message is a user-facing
     * connection error text.
     */
    private static final String CONNECTION_ERROR = "{\"message\":\"Не удалось подключиться к серверу\"}";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Upper bound in bytes for one image. A declared Content-Length above it rejects the response,
     * and the wrapping stream in downloadImage stops returning data after this many bytes.
     */
    private static final long IMAGE_MAX_BYTES = 15000000L;
    /**
     * Matches "bytes start-end/total", allowing at most 18 digits per number so Long.parseLong
     * cannot overflow; total may be "*". For example, "bytes 100-199/1000" gives groups 100, 199
     * and 1000.
     */
    private static final java.util.regex.Pattern PREVIEW_CONTENT_RANGE = java.util.regex.Pattern
        .compile("bytes ([0-9]{1,18})-([0-9]{1,18})/([0-9]{1,18}|\\*)");
    /**
     * Base client: redirects are not followed (readApi turns any 3xx into 502) and OkHttp does not
     * retry on connection failure, so retries are decided only by execute. Connecting gives up
     * after 6 s and the whole call after 8 s.
     */
    private static final OkHttpClient PRIMARY = new OkHttpClient.Builder().followRedirects(false)
        .followSslRedirects(false).retryOnConnectionFailure(false)
        .connectTimeout(6, TimeUnit.SECONDS).callTimeout(8, TimeUnit.SECONDS).build();
    /**
     * Client for the alternate direct route to a fixed host. DatingOriginFallback.client may
     * return null, and every derived direct client and every direct path checks for that.
     */
    private static final OkHttpClient DIRECT = DatingOriginFallback.client(URI.create("https://direct.example"), PRIMARY);
    /**
     * Short-timeout variant used only for feed reads in execute, so a slow direct route costs at
     * most about 4 s before the public client is tried.
     */
    private static final OkHttpClient DIRECT_FEED = DIRECT == null ? null : DIRECT.newBuilder()
        .connectTimeout(2, TimeUnit.SECONDS).callTimeout(4, TimeUnit.SECONDS).build();
    /**
     * Analytics posts use their own 3 s connect and 6 s call limits, independent of the API
     * client.
     */
    private static final OkHttpClient ANALYTICS = PRIMARY.newBuilder()
        .connectTimeout(3, TimeUnit.SECONDS).callTimeout(6, TimeUnit.SECONDS).build();
    private static final OkHttpClient DIRECT_ANALYTICS = DIRECT == null ? null : DIRECT.newBuilder()
        .connectTimeout(3, TimeUnit.SECONDS).callTimeout(6, TimeUnit.SECONDS).build();
    // Preview bodies are intentionally unbounded; otherwise media longer than the API call timeout breaks playback.
    private static final OkHttpClient PREVIEW = PRIMARY.newBuilder().callTimeout(0, TimeUnit.SECONDS).build();
    /**
     * Direct counterpart of PREVIEW, likewise with no call timeout; the connect timeout is
     * inherited from DIRECT.
     */
    private static final OkHttpClient DIRECT_PREVIEW = DIRECT == null ? null : DIRECT.newBuilder()
        .callTimeout(0, TimeUnit.SECONDS).build();
    /**
     * In-memory image cache keyed by the normalized URL that imageUrl returns.
     */
    private final ProfileImageCache images = new ProfileImageCache();
    /**
     * Configured origin, or null when the URL fails isOrigin; with null and no directory, every
     * request is refused.
     */
    private final URI bootstrap;
    private final BackendDirectory.Resolver directory;
    private final OfflineMediaCache media;
    private final String appInstallationId;
    /**
     * System.nanoTime deadline until which execute and sendAnalytics prefer the direct client; 0
     * means no preference. It is set to now plus two minutes after a direct success and reset to 0
     * when a preferred direct call fails; volatile because calls run on several threads.
     */
    private volatile long useFallbackUntil;

    /**
     * A null context leaves directory, media and the installation id null. That disables host
     * recovery, offline media, app headers and analytics; servesApi builds its probes this way.
     */
    private DatingServer(String backendUrl, boolean developmentServer, Context context) {
        URI configured = parse(backendUrl);
        bootstrap = isOrigin(configured, developmentServer) ? configured : null;
        directory = context == null ? null : BackendDirectory.resolver(context);
        media = context == null ? null : new OfflineMediaCache(new java.io.File(context.getCacheDir(), "dating-media"));
        appInstallationId = context == null ? null : loadInstallationId(context);
    }

    DatingServer(String backendUrl, boolean developmentServer) {
        this(backendUrl, developmentServer, null);
    }

    /**
     * Production instance bound to the fixed backend origin, with the directory, offline cache and
     * installation id enabled.
     */
    static DatingServer live(Context context) {
        return new DatingServer(BuildConfig.DATING_API_BASE, false, context);
    }

    /**
     * Synchronized so that two concurrent first calls cannot generate different ids. The random
     * UUID is stored once in private preferences and reused by every later instance.
     */
    private static synchronized String loadInstallationId(Context context) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("dating_app_identity", Context.MODE_PRIVATE);
        String value = prefs.getString("installation_id", null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            prefs.edit().putString("installation_id", value).apply();
        }
        return value;
    }

    /**
     * The directory may substitute another published host for the bootstrap origin. Callers read
     * the origin once per request and compare later reads to it to detect a host change.
     */
    private URI origin() {
        return directory == null ? bootstrap : directory.origin(bootstrap);
    }

    boolean canLoadImage(String url) {
        return imageUrl(url) != null;
    }

    /**
     * Returns the absolute URL to fetch, or null when the value is not an allowed image. A URL
     * qualifies if it shares the origin's host, scheme and port. It also qualifies if it is HTTPS
     * on port 443 without user info and either names one of two fixed media hosts while the origin
     * is the direct host, or names any host while a directory is present. In those two cases only
     * the path and query are kept and re-based onto the current origin, so the page never chooses
     * which host is contacted.
     */
    String imageUrl(String value) {
        URI url = parse(value);
        if (url == null || url.getRawFragment() != null) return null;
        URI backend = origin();
        boolean backendMedia = backend != null && "direct.example".equalsIgnoreCase(backend.getHost())
            && "https".equalsIgnoreCase(url.getScheme())
            && effectivePort(url) == 443 && url.getRawUserInfo() == null
            && ("media1.example".equalsIgnoreCase(url.getHost())
                || "media2.example".equalsIgnoreCase(url.getHost()));
        boolean discoveredMedia = directory != null && backend != null
            && "https".equalsIgnoreCase(url.getScheme()) && url.getHost() != null
            && effectivePort(url) == 443 && url.getRawUserInfo() == null;
        if (!(hasTrustedOrigin(backend, url) || backendMedia || discoveredMedia)) return null;
        String path = url.getPath();
        // Backslashes, a leading double slash and dot segments are rejected before the pattern
        // check, so a path that matches the pattern cannot resolve to a different location.
        if (path == null || path.indexOf('\\') >= 0 || path.startsWith("//")) return null;
        for (String segment : path.split("/")) {
            if (segment.equals(".") || segment.equals("..")) return null;
        }
        // Allowed paths are numbered photo slots 1 to 4 under /dating/photo/<id>/, anything under
        // /storage/, and the two default profile pictures.
        if (!path.matches("/dating/photo/[0-9]+/[1-4]|/storage/.+"
            + "|/img/profile-default-(?:woman|man)[.]webp")) return null;
        return backendMedia || discoveredMedia ? backend.resolve(url.getRawPath()
            + (url.getRawQuery() == null ? "" : "?" + url.getRawQuery())).toString() : url.toString();
    }

    /**
     * Returns null for a rejected URL or when neither the network nor the offline cache can supply
     * the image.
     */
    Image openImage(String value) {
        String requested = imageUrl(value);
        if (requested == null) return null;
        HttpUrl parsed = HttpUrl.parse(requested);
        if (media != null && parsed != null && "1".equals(parsed.queryParameter("_selvifen_cached"))) {
            // Cached copies are marked with a query parameter that is stripped before the lookup.
            return media.open(parsed.newBuilder()
                .removeAllQueryParameters("_selvifen_cached").build().toString());
        }
        // When the directory reports disconnected, only the offline copy is tried and no network
        // call is made.
        if (directory != null && directory.disconnected()) return media.open(requested);
        // ProfileImageCache either serves a held entry or runs downloadImage, which also captures
        // the bytes into the offline cache when one exists.
        Image image = images.open(requested, () -> downloadImage(requested));
        // A failed download falls back to the offline copy only when the directory says the device
        // is offline.
        if (image == null && directory != null && directory.offline()) image = media.open(requested);
        return image;
    }

    void clearImages() { images.clear(); }

    /**
     * Checks a page-supplied video URL and returns only its path as a relative URI; the host is
     * discarded, so openPreview always fetches from the current origin. The URL must use HTTPS on
     * port 443, carry no user info, query or fragment, and name a file with a known video
     * extension under one of four preview folders. For example, a profile preview ending in .mp4
     * yields a path beginning with /storage/profile_previews/.
     */
    static URI previewPath(String value) {
        URI uri = parse(value);
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())
            || uri.getRawUserInfo() != null || uri.getHost() == null || effectivePort(uri) != 443
            || uri.getRawQuery() != null || uri.getRawFragment() != null) return null;
        String path = uri.getRawPath();
        if (path == null || !path.matches("(?i)/storage/(?:profile|ad|banner|running_row)_previews/"
            + "[a-z0-9_-]+(?:\\.[a-z0-9_-]+)*\\.(?:mp4|webm|mov|3gpp?|m4v)")) return null;
        return URI.create(path);
    }

    /**
     * Streams a video preview for the WebView, forwarding a byte range when one is given. Returns
     * null for a rejected URL, a missing origin, a status other than 200 or 206, a non-video type
     * or any I/O failure. A 206 stream is wrapped first by resumePreview and then by
     * webViewPreviewStream.
     */
    Preview openPreview(String value, String requestedRange) {
        URI path = previewPath(value);
        if (path == null) return null;
        URI backend = origin();
        if (backend == null) return null;
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder()
            .url(backend.resolve(path).toString()).header("Accept", "video/*")
            .header("Accept-Encoding", "identity");
        // Forward only a single byte range; uncompressed output keeps WebView and server byte offsets aligned.
        if (requestedRange != null && requestedRange.matches("bytes=(?:[0-9]+-[0-9]*|-[0-9]+)")) {
            // The pattern accepts forms such as "bytes=500-", "bytes=0-99" and "bytes=-500"; a
            // multi-range value such as "bytes=0-1,5-9" is not forwarded, so the server answers
            // for the whole file.
            builder.header("Range", requestedRange);
        }
        okhttp3.Request request = builder.build();
        Response response = null;
        try {
            response = execute(request, true, PREVIEW, DIRECT_PREVIEW);
            int status = response.code();
            ResponseBody body = response.body();
            // Parameters after ';' are dropped; a missing header gives "", which fails the video
            // check.
            String mime = response.header("Content-Type", "").split(";", 2)[0].trim();
            // Only video MIME types are passed on to the WebView.
            if (status != 200 && status != 206 || body == null || !mime.matches("video/[a-zA-Z0-9.+-]+")) {
                response.close();
                return null;
            }
            // Only the length and range headers are copied from the server response, and nosniff
            // and no-store are added.
            Map<String, String> headers = new HashMap<>();
            for (String name : new String[] {"Accept-Ranges", "Content-Length", "Content-Range"}) {
                String header = response.header(name);
                if (header != null) headers.put(name, header);
            }
            headers.put("X-Content-Type-Options", "nosniff");
            headers.put("Cache-Control", "no-store");
            InputStream stream = body.byteStream();
            // The stream is returned open; the caller closing it closes the response body.
            if (status == 206) {
                String contentRange = headers.get("Content-Range");
                stream = webViewPreviewStream(contentRange, resumePreview(request, response, contentRange, stream));
            }
            return new Preview(mime, status, headers, stream);
        } catch (IOException | RuntimeException ignored) {
            if (response != null && response.body() != null) response.close();
            return null;
        }
    }

    // Resumes a range response that failed before its range was delivered, using If-Range
    // with the original strong ETag.
    private InputStream resumePreview(okhttp3.Request request, Response response,
        String contentRange, InputStream delivered) {
        // Resuming needs a strong ETag (quoted, not prefixed with W/) and a finite total;
        // otherwise the delivered stream is returned unchanged.
        String etag = response.header("ETag");
        if (etag == null || !etag.startsWith("\"") || contentRange == null) return delivered;
        java.util.regex.Matcher matcher = PREVIEW_CONTENT_RANGE.matcher(contentRange);
        if (!matcher.matches() || "*".equals(matcher.group(3))) return delivered;
        final long start = Long.parseLong(matcher.group(1));
        final long end = Long.parseLong(matcher.group(2));
        final String total = matcher.group(3);
        // Tracks the absolute byte position. When a read fails or the body ends early, it
        // re-requests bytes from position to end with If-Range, at most four times per stream. For
        // example, range 0-999 failing after 400 bytes is resumed with "bytes=400-999", and the
        // answer must carry Content-Range "bytes 400-999/<total>" and the same ETag.
        return new InputStream() {
            private InputStream source = delivered;
            private long position = start;
            private int retriesLeft = 4;

            @Override public int read() throws IOException {
                // The single-byte read goes through the bulk read so that the same position
                // tracking and retries apply.
                byte[] one = new byte[1];
                int read = read(one, 0, 1);
                return read == -1 ? -1 : one[0] & 0xff;
            }

            @Override public int read(byte[] output, int offset, int length) throws IOException {
                if (length == 0) return 0;
                // Once position passes end, the range is complete and reads report end of stream
                // without touching the source.
                if (position > end) return -1;
                while (true) {
                    try {
                        int read = source.read(output, offset,
                            (int) Math.min(length, end - position + 1));
                        if (read >= 0) {
                            position += read;
                            return read;
                        }
                        // An end of stream before the range is complete is turned into a failure
                        // so that it takes the resume path.
                        throw new java.io.EOFException("Incomplete preview range");
                    } catch (IOException failure) {
                        // retriesLeft starts at 4, so the fifth failure is thrown to the reader.
                        if (retriesLeft-- == 0) throw failure;
                        source.close();
                        okhttp3.Request resume = request.newBuilder()
                            .header("Range", "bytes=" + position + "-" + end)
                            .header("If-Range", etag).build();
                        Response next = execute(resume, true, PREVIEW, DIRECT_PREVIEW);
                        ResponseBody body = next.body();
                        String expected = "bytes " + position + "-" + end + "/" + total;
                        // Any mismatch, such as a full 200 body after the ETag changed, means the
                        // server did not send the missing bytes of the same file, so the original
                        // failure is thrown instead of splicing different content.
                        if (next.code() != 206 || body == null
                            || !expected.equals(next.header("Content-Range"))
                            || !etag.equals(next.header("ETag"))) {
                            next.close();
                            throw failure;
                        }
                        source = body.byteStream();
                    }
                }
            }

            @Override public void close() throws IOException { source.close(); }
        };
    }

    /**
     * Returns the stream unchanged for a missing or unparsable Content-Range, or for a zero
     * offset. For "bytes 1000-1999/5000", a first skip(1500) reports 1000 bytes without reading
     * and passes the remaining 500 to the underlying stream; later skips go straight through.
     */
    static InputStream webViewPreviewStream(String contentRange, InputStream content) {
        // A 206 body starts at the range offset; skips up to that offset are reported as done without reading.
        if (contentRange == null) return content;
        java.util.regex.Matcher matcher = PREVIEW_CONTENT_RANGE.matcher(contentRange);
        if (!matcher.matches()) return content;
        long offset = Long.parseLong(matcher.group(1));
        if (offset == 0) return content;
        return new java.io.FilterInputStream(content) {
            private long alreadySkipped = offset;
            @Override public long skip(long bytes) throws IOException {
                if (bytes <= 0) return 0;
                long satisfied = Math.min(bytes, alreadySkipped);
                alreadySkipped -= satisfied;
                return satisfied == bytes ? satisfied
                    : satisfied + super.skip(bytes - satisfied);
            }
            @Override public int available() throws IOException {
                // While part of the virtual skip is still pending, available reports 0.
                return alreadySkipped > 0 ? 0 : super.available();
            }
        };
    }

    /**
     * Fetches one image for ProfileImageCache. Returns null for a non-200 status, a type outside
     * the five image types, a declared length above the cap, or any failure. Otherwise it returns
     * the type, a bounded stream, the declared length (-1 if unknown) and the computed cache
     * lifetime.
     */
    private ProfileImageCache.Download downloadImage(String requested) {
        Response response = null;
        try {
            okhttp3.Request request = new okhttp3.Request.Builder().url(requested)
                .header("Accept", "image/avif,image/webp,image/png,image/jpeg,image/gif").build();
            response = execute(request, true);
            int status = response.code();
            String mime = response.header("Content-Type");
            mime = mime == null ? "" : mime.split(";", 2)[0].trim().toLowerCase(java.util.Locale.ROOT);
            ResponseBody body = response.body();
            long length = body == null ? -1 : body.contentLength();
            if (status != 200 || !mime.matches("image/(avif|gif|jpeg|png|webp)")
                || length > IMAGE_MAX_BYTES) {
                response.close();
                return null;
            }
            if (body == null) return null;
            String vary = response.header("Vary");
            java.util.Date expires = response.headers().getDate("Expires");
            int age = 0;
            // A missing or non-numeric Age header counts as 0.
            try { age = Integer.parseInt(response.header("Age", "0")); } catch (NumberFormatException ignored) { }
            long cacheMilliseconds = ProfileImageCache.lifetime(response.header("Cache-Control"),
                age, expires == null ? -1 : expires.getTime(), System.currentTimeMillis(),
                vary != null && vary.contains("*")
                    || "no-cache".equalsIgnoreCase(response.header("Pragma")));
            // With an offline cache, the body is handed to capture with the same byte cap; without
            // one, the raw body stream is used.
            InputStream stream = media == null ? body.byteStream()
                : media.capture(requested, mime, body.byteStream(), length, IMAGE_MAX_BYTES);
            // Bounds the bytes returned even when Content-Length is missing or understated: once
            // 15,000,000 bytes have been read, every read reports end of stream, and bulk reads
            // are clipped to the remaining allowance.
            InputStream limited = new java.io.FilterInputStream(stream) {
                private long remaining = IMAGE_MAX_BYTES;
                @Override public int read() throws IOException {
                    int value = remaining <= 0 ? -1 : super.read();
                    if (value != -1) remaining--;
                    return value;
                }
                @Override public int read(byte[] buffer, int start, int count) throws IOException {
                    int value = remaining <= 0 ? -1 : super.read(buffer, start,
                        (int) Math.min(remaining, count));
                    if (value > 0) remaining -= value;
                    return value;
                }
            };
            return new ProfileImageCache.Download(mime, limited, length, cacheMilliseconds);
        } catch (IOException | RuntimeException ignored) {
            if (response != null && response.body() != null) response.close();
            return null;
        }
    }

    /**
     * Uses the general API clients, PRIMARY and DIRECT.
     */
    private Response execute(okhttp3.Request request, boolean allowFallback) throws IOException {
        return execute(request, allowFallback, PRIMARY, DIRECT);
    }

    /**
     * Sends a request over the public or the direct client. GET feed reads of profiles and options
     * go direct first with short timeouts whenever that route is supported. Other requests go
     * direct only while useFallbackUntil lies in the future. On an I/O failure with fallback
     * allowed, the other route is tried once, and a direct success renews the two-minute window.
     */
    private Response execute(okhttp3.Request request, boolean allowFallback, OkHttpClient primary,
        OkHttpClient direct) throws IOException {
        String endpoint = request.url().encodedPath();
        if (DIRECT_FEED != null && DatingOriginFallback.supports(request.url().uri())
            && "GET".equals(request.method())
            && (endpoint.equals(API + "/profiles") || endpoint.equals(API + "/options"))) {
            // Feed reads try the direct client with short timeouts first, then the public one.
            long startedNanos = System.nanoTime();
            try {
                Response response = DIRECT_FEED.newCall(DatingOriginFallback.request(request)).execute();
                // A 5xx or non-JSON direct answer is discarded and the public client is used; only
                // a usable answer renews the direct preference.
                if (response.code() < 500 && response.header("Content-Type", "")
                    .startsWith("application/json")) {
                    useFallbackUntil = System.nanoTime() + TimeUnit.MINUTES.toNanos(2);
                    Log.d("DatingTransport", "Feed API direct in "
                        + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedNanos) + " ms");
                    return response;
                }
                response.close();
            } catch (IOException ignored) { }
            // A failure on the public client here propagates; there is no second direct attempt.
            return primary.newCall(request).execute();
        }
        boolean canUseDirect = direct != null
            && DatingOriginFallback.supports(request.url().uri());
        // Comparing the difference rather than the raw values keeps the check correct if nanoTime
        // wraps around.
        boolean preferDirect = canUseDirect && useFallbackUntil != 0
            && useFallbackUntil - System.nanoTime() > 0;
        try {
            return preferDirect ? direct.newCall(DatingOriginFallback.request(request)).execute()
                : primary.newCall(request).execute();
        } catch (IOException failure) {
            Log.d("DatingTransport", "Request failed on " + (preferDirect ? "direct" : "public")
                + ": " + failure.getClass().getSimpleName());
            // Without a direct client, or when the caller disallows fallback, the first failure is
            // final.
            if (!canUseDirect || !allowFallback) throw failure;
            if (preferDirect) {
                // Clearing the deadline makes later calls start on the public client again.
                useFallbackUntil = 0;
                return primary.newCall(request).execute();
            }
            try {
                Response response =
                    direct.newCall(DatingOriginFallback.request(request)).execute();
                Log.d("DatingTransport", "Direct response: " + response.code());
                useFallbackUntil = System.nanoTime() + TimeUnit.MINUTES.toNanos(2);
                return response;
            } catch (IOException directFailure) {
                Log.d("DatingTransport", "Direct request failed: "
                    + directFailure.getClass().getSimpleName());
                throw directFailure;
            }
        }
    }

    /**
     * Opens the update manifest (binary false) or the package download (binary true) from the
     * current origin; the caller owns and must close the returned response. If the call fails, or
     * the answer is not successful with the expected content type, the directory may move to
     * another host, and the request path is repeated there once. Otherwise the original failure or
     * response is returned.
     */
    Response openRelease(boolean binary) throws IOException {
        URI backend = origin();
        if (backend == null) throw new IOException("Missing release origin");
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder()
            .url(backend.resolve(binary ? "/download/selvifen" : "/selvifen-update.json").toString())
            .header("Cache-Control", "no-cache");
        if (binary) builder.header("Cookie", "ageVerified=1");
        okhttp3.Request request = builder.build();
        Response response;
        try {
            response = execute(request, true);
        } catch (IOException failure) {
            // The retry happens only when directory.recover returns false and the origin has
            // actually changed; if recover returns true, the failure is rethrown.
            if (directory == null || directory.recover() || backend.equals(origin())) throw failure;
            return execute(request.newBuilder().url(origin().resolve(request.url().encodedPath()).toString())
                .build(), true);
        }
        String mime = response.header("Content-Type", "");
        String expected = binary ? "application/vnd.android.package-archive" : "application/json";
        // Without a directory, the response is returned as is, even with an error status.
        if (directory == null || response.isSuccessful()
            && mime.split(";", 2)[0].trim().equalsIgnoreCase(expected)) return response;
        // Let a fresh scan correct a stale seed, then retry only on a different host.
        directory.check(true);
        URI recovered = origin();
        // If the forced check kept the same host, the unexpected response is returned to the
        // caller rather than retried.
        if (backend.equals(recovered)) return response;
        response.close();
        return execute(request.newBuilder().url(recovered.resolve(request.url().encodedPath()).toString())
            .build(), true);
    }

    /** URI authority must come only from the configured origin, never from the page. */
    Reply request(String method, String endpoint, String body, String identity) {
        // Before anything is sent, checks the method and endpoint, an endpoint length of at most
        // 4096 characters, a body of at most 32768 characters, and an optional identity of exactly
        // 64 hex digits. An invalid request gets status 400 with a fixed message.
        URI api = parse(endpoint);
        if (!isEndpoint(method, api) || endpoint != null && endpoint.length() > 4096
            || body != null && body.length() > 32768
            || identity != null && !identity.isEmpty()
                && !identity.matches("[a-fA-F0-9]{64}"))
            return new Reply(400, "{\"message\":\"Недопустимый запрос\"}");
        URI selected = origin();
        if (selected == null) return new Reply(503, CONNECTION_ERROR);
        // With no origin the reply is 503, but when the directory reports disconnected the status
        // is 0, which tells the page the device is offline rather than that the server failed.
        if (directory != null && directory.disconnected()) return new Reply(0, CONNECTION_ERROR);
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder()
            .url(selected.resolve(api).toString()).header("Accept", "application/json");
        applyAppHeaders(builder);
        if (identity != null && !identity.isEmpty()) {
            builder.header("X-Installation-Key", identity);
        }
        // POST and PUT always carry a JSON body, "{}" when the page sent none or only whitespace;
        // GET and DELETE send none.
        builder.method(method, "POST".equals(method) || "PUT".equals(method)
            ? RequestBody.create(body == null || body.trim().isEmpty() ? "{}" : body, JSON) : null);
        // Reads are all GETs plus the POSTs for saved and nearby profiles. Only reads may be
        // repeated on another host.
        boolean read = "GET".equals(method)
            || api.getRawPath().equals(API + "/profiles/saved")
            || api.getRawPath().equals(API + "/profiles/nearby");
        okhttp3.Request okhttpRequest = builder.build();
        Reply degraded = null;
        try {
            Reply local = readApi(okhttpRequest, read);
            // The first reply is returned for any status below 500, any write, or an instance
            // without a directory. For a read that got 5xx, the directory is forced to re-check,
            // and the read is repeated only if the origin changed.
            if (local.status() < 500 || !read || directory == null) return local;
            degraded = local;
            directory.check(true);
            URI recovered = origin();
            return selected.equals(recovered) ? local : readApi(okhttpRequest.newBuilder()
                .url(recovered.resolve(api).toString()).build(), true);
        } catch (IOException ignored) {
            // A read may retry another published host, but a write must not race its outcome.
        }
        // If the retry after a 5xx threw, the earlier 5xx reply is returned instead of a
        // connection error.
        if (degraded != null) return degraded;
        if (directory != null) {
            // A true result from directory.recover yields status 0; otherwise a read is retried
            // once on a changed host, and every other outcome ends in 503.
            if (directory.recover()) return new Reply(0, CONNECTION_ERROR);
            URI recovered = origin();
            if (read && !selected.equals(recovered)) {
                try {
                    return readApi(okhttpRequest.newBuilder()
                        .url(recovered.resolve(api).toString()).build(), true);
                } catch (IOException ignored) { }
            }
        }
        return new Reply(503, CONNECTION_ERROR);
    }

    /**
     * Adds the installation id, app version and analytics environment headers; instances built
     * without a Context send none of them.
     */
    private void applyAppHeaders(okhttp3.Request.Builder builder) {
        if (appInstallationId == null) return;
        builder.header("X-Dating-App-Id", appInstallationId);
        builder.header("X-Dating-App-Version", BuildConfig.VERSION_NAME);
        builder.header("X-Dating-Analytics", DatingAnalytics.environment());
    }

    /**
     * Posts an analytics body and returns the HTTP status, or 0 when there is no installation id
     * or origin, the directory is disconnected, or every attempt failed. It tries the preferred
     * route and then the other one, but unlike execute it never changes useFallbackUntil.
     */
    int sendAnalytics(String body) {
        URI selected = origin();
        if (appInstallationId == null || selected == null
            || directory != null && directory.disconnected()) return 0;
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder()
            .url(selected.resolve(DatingAnalytics.PATH).toString())
            .header("Accept", "application/json")
            .post(RequestBody.create(body, JSON));
        applyAppHeaders(builder);
        okhttp3.Request request = builder.build();
        boolean canUseDirect = DIRECT_ANALYTICS != null
            && DatingOriginFallback.supports(request.url().uri());
        boolean preferDirect = canUseDirect && useFallbackUntil != 0
            && useFallbackUntil - System.nanoTime() > 0;
        try {
            return analyticsResponse(request, preferDirect);
        } catch (IOException failure) {
            // Without a usable direct client, a failure on the public client is not retried.
            if (!canUseDirect) return 0;
            try { return analyticsResponse(request, !preferDirect); }
            catch (IOException ignored) { return 0; }
        }
    }

    /**
     * The response is closed at once; only its status code is used.
     */
    private int analyticsResponse(okhttp3.Request request, boolean direct) throws IOException {
        try (Response response = (direct ? DIRECT_ANALYTICS : ANALYTICS)
            .newCall(direct ? DatingOriginFallback.request(request) : request).execute()) {
            return response.code();
        }
    }

    /**
     * Turns a response into a Reply. It marks the directory online once any response arrives, maps
     * 3xx and non-JSON answers to 502, and gives 204 an empty body. Other responses pass their
     * status and a body of up to 2,000,000 bytes through, while I/O errors propagate to request.
     */
    private Reply readApi(okhttp3.Request request, boolean allowFallback) throws IOException {
        try (Response response = execute(request, allowFallback)) {
            if (directory != null) directory.markOnline();
            int status = response.code();
            if (status >= 300 && status < 400) {
                return new Reply(502, CONNECTION_ERROR);
            }
            if (status == 204) return new Reply(status, "");
            String mime = response.header("Content-Type");
            if (mime == null || !mime.toLowerCase(java.util.Locale.ROOT)
                .startsWith("application/json")) return new Reply(502, CONNECTION_ERROR);
            ResponseBody responseBody = response.body();
            return new Reply(status, responseBody == null ? "" : readResponse(responseBody.byteStream()));
        }
    }
    /**
     * Probes whether an origin serves this API by sending a GET to the options endpoint. Only a
     * successful JSON response whose body has both "cities" and "interests" arrays counts; any
     * failure, parse error or oversized body returns false.
     */
    static boolean servesApi(URI origin) {
        okhttp3.Request request = new okhttp3.Request.Builder()
            .url(origin.resolve(API + "/options").toString())
            .header("Accept", "application/json").build();
        // The probe instance has no directory, so it does no host recovery, and it sends no app
        // headers.
        DatingServer probe = new DatingServer(origin.toString(), false);
        try (Response response = probe.execute(request, true)) {
            String mime = response.header("Content-Type", "");
            if (!response.isSuccessful() || !mime.startsWith("application/json")
                || response.body() == null) return false;
            JSONObject body = new JSONObject(readResponse(response.body().byteStream()));
            return body.optJSONArray("cities") != null && body.optJSONArray("interests") != null;
        } catch (IOException | org.json.JSONException ignored) { return false; }
    }

    /** JavaScript can request only the server endpoints that the native adapter implements. */
    static boolean isEndpoint(String method, URI endpoint) {
        // The endpoint must be relative, with no authority or fragment.
        if (method == null || endpoint == null || endpoint.isAbsolute()
            || endpoint.getRawAuthority() != null || endpoint.getFragment() != null) return false;
        String path = endpoint.getRawPath();
        if (path == null || !path.startsWith(API + "/")) return false;
        String query = endpoint.getRawQuery();
        // Numeric ids must start with a digit from 1 to 9, so zero and leading zeros are rejected.
        // For example, GET searches with "page=2&live=1" passes, while "page=0" fails; any method
        // not listed returns false.
        return switch (method) {
            case "GET" -> (path.equals(API + "/options") || path.equals(API + "/profiles")
                || path.equals(API + "/metros") && query != null && query.matches("city_id=[1-9][0-9]*")
                || path.equals(SEARCHES) && (query == null
                    || query.matches("(?:page=[1-9][0-9]*|status=1)(?:&live=1)?"))
                || path.matches(API + "/profiles/[1-9][0-9]*(/contact)?"));
            case "POST" -> path.equals(API + "/profiles/saved")
                || path.equals(API + "/subscription/check")
                || path.equals(API + "/profiles/nearby") && query == null
                || path.matches(API + "/profiles/[1-9][0-9]*/reveal-contact") && query == null
                || path.matches(API + "/profiles/[1-9][0-9]*/view") && query == null
                || path.equals(SEARCHES) && query == null
                || path.matches(API + "/profiles/[1-9][0-9]*/report");
            case "PUT", "DELETE" -> path.equals(API + "/subscription")
                || query == null && path.matches(SEARCHES + "/[1-9][0-9]*(/matches/[1-9][0-9]*)?");
            default -> false;
        };
    }

    /** The image must match the origin's host, scheme, and effective port and carry no user info. */
    private boolean hasTrustedOrigin(URI origin, URI image) {
        // A null origin, image or image host yields false.
        return origin != null && image != null
            && image.getHost() != null && image.getRawUserInfo() == null
            && origin.getHost().equalsIgnoreCase(image.getHost())
            && origin.getScheme().equalsIgnoreCase(image.getScheme())
            && effectivePort(origin) == effectivePort(image);
    }

    /**
     * A missing port defaults to 443 for HTTPS and to 80 for any other scheme, so an HTTPS URI
     * without a port and one with :443 compare equal.
     */
    private static int effectivePort(URI uri) {
        return uri.getPort() >= 0 ? uri.getPort()
            : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    /**
     * Accepts a bare origin (empty or "/" path, no user info, query or fragment) over HTTPS. HTTP
     * is allowed only in development mode, and only for the emulator host alias or loopback names.
     */
    private static boolean isOrigin(URI uri, boolean developmentServer) {
        if (uri == null || uri.getHost() == null || uri.getRawUserInfo() != null
            || uri.getQuery() != null || uri.getFragment() != null
            || !(uri.getPath().isEmpty() || "/".equals(uri.getPath()))) return false;
        if ("https".equalsIgnoreCase(uri.getScheme())) return true;
        String host = uri.getHost();
        return developmentServer && "http".equalsIgnoreCase(uri.getScheme())
            && ("10.0.2.2".equals(host) || "127.0.0.1".equals(host) || "localhost".equals(host));
    }

    /**
     * Returns null for null or malformed input instead of throwing, so callers check a single
     * value.
     */
    private static URI parse(String backendUrl) {
        try { return backendUrl == null ? null : URI.create(backendUrl); }
        catch (IllegalArgumentException ignored) { return null; }
    }

    /**
     * Reads the whole stream as UTF-8 and always closes it; a body over 2,000,000 bytes throws
     * IOException instead of growing the buffer further.
     */
    static String readResponse(InputStream input) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1) {
                if (output.size() + count > 2_000_000) throw new IOException("Oversize response");
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }
}
