/*
 * Measures foreground time per session and three once-per-session event flags, and turns each
 * change into a JSON snapshot. Snapshots wait in a private preferences outbox, keyed by session
 * id, until the server takes them. setActive drives pause and resume plus a one-minute heartbeat
 * on the main looper, and event sets flags. showFirstGate can revive a first-launch session that
 * was saved less than 30 minutes earlier. Snapshots are built, stored and uploaded in order on one
 * background thread, up to three rows per flush, with doubling backoff on transient failures.
 * store and flush share the outbox under one static lock.
 */
package app.selvifen.dating;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** Records active session time and a few events, buffering snapshots in an outbox until upload. */
final class DatingAnalytics {

    static final String PATH = "/api/v1/dating/analytics";

    /**
     * Distinct powers of two, OR-ed into Session.events and read back independently by bit().
     */
    private static final int PIN_SETUP = 1;
    private static final int PROFILE_OPEN = 2;
    private static final int CONTACT_REVEAL = 4;
    private static final int SEND_LIMIT = 3;
    /**
     * The outbox is trimmed to this many rows by removing those with the earliest started_at text.
     */
    private static final int MAX_PENDING = 24;

    private static final long HEARTBEAT = 60_000L;
    /**
     * On resume, a pause longer than this starts a new session id.
     */
    private static final long RESUME_GRACE = 30_000L;
    /**
     * Grace used on the first resume after prepare, measured from the first-launch start time.
     */
    private static final long SETUP_GRACE = 30 * 60_000L;
    /**
     * Caps counted time and makes tick roll over to a new session.
     */
    private static final long MAX_SESSION = 24 * 60 * 60_000L;
    /**
     * Static so every instance serializes writes and removals on the shared outbox file.
     */
    private static final Object OUTBOX_LOCK = new Object();

    private final Context context;
    private final DatingServer server;
    private final SharedPreferences outbox;
    private final SharedPreferences setup;
    /**
     * Taken from the passed activity, while context keeps only the application context. capture
     * reads screen size from these resources.
     */
    private final Resources windowResources;
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final Session session = new Session();
    /**
     * A single thread keeps store and flush tasks in submission order.
     */
    private final ExecutorService uploads = Executors.newSingleThreadExecutor();
    private boolean setupSeenForActivity;
    /**
     * retryAt is the elapsedRealtime before which flushes are skipped. retryDelay goes 30s, 60s,
     * 120s, 240s, then caps at 300s, and resets after any accepted send. Both change only on the
     * upload thread.
     */
    private long retryAt;
    private int retryDelay = 30_000;
    /**
     * profileLoaded is set even when no usable id exists, so the lookup runs once and
     * deviceProfile may stay null.
     */
    private boolean profileLoaded;
    private String deviceProfile;
    /**
     * Computed once when the class loads.
     */
    private static final String ENVIRONMENT = detectEnvironment();

    DatingAnalytics(Context activity, DatingServer server) {
        windowResources = activity.getResources();
        context = activity.getApplicationContext();
        this.server = server;
        outbox = context.getSharedPreferences("dating_analytics_outbox", Context.MODE_PRIVATE);
        setup = context.getSharedPreferences("dating_analytics_setup", Context.MODE_PRIVATE);
    }

    /**
     * On the very first call, this creates and persists an id with its wall start time and stores
     * a snapshot without the device profile. Later, the saved id is revived only if fewer than 30
     * minutes have passed. pausedSince is then moved back by that gap; for example, 10 minutes
     * gives now − 600000, so the next resume keeps the id because 600000 ≤ 1800000. A negative
     * gap, from a clock set back, revives nothing.
     */
    void showFirstGate() {
        if (setupSeenForActivity || session.active()) return;
        setupSeenForActivity = true;
        long wallNow = System.currentTimeMillis();
        long now = SystemClock.elapsedRealtime();
        String persisted = setup.getString("id", null);
        if (persisted == null) {
            String id = UUID.randomUUID().toString();
            setup.edit().putString("id", id)
                    .putLong("started", wallNow).apply();
            session.prepare(id, Instant.ofEpochMilli(wallNow), now);
            capture(now, true, false);
            return;
        }
        long started = setup.getLong("started", 0L);
        long gap = wallNow - started;
        if (gap < 0L || gap >= SETUP_GRACE) return;
        session.prepare(persisted, Instant.ofEpochMilli(started), now - gap);
        if (outbox.contains(persisted)) capture(now, true, false);
    }

    /**
     * Repeated calls with the same state do nothing. On resume, the session resumes before capture
     * so the snapshot carries the new or continued id. On pause, it pauses first so the running
     * span is folded in.
     */
    void setActive(boolean foreground) {
        if (foreground == session.active()) return;
        long now = SystemClock.elapsedRealtime();
        if (foreground) {
            session.resume(now, Instant.now());
            capture(now, true);
            timer.postDelayed(tick, HEARTBEAT);
        } else {
            session.pause(now);
            timer.removeCallbacks(tick);
            capture(now, true);
        }
    }

    /**
     * Unknown names map to 0, and mark(0) returns false. A flag set the first time in an active
     * session is stored but not flushed.
     */
    void event(String name) {
        int bit = switch (name) {
            case "pin_setup" -> PIN_SETUP;
            case "profile_open" -> PROFILE_OPEN;
            case "contact_reveal" -> CONTACT_REVEAL;
            default -> 0;
        };
        if (session.mark(bit) && session.active()) capture(SystemClock.elapsedRealtime(), false);
    }

    /**
     * Pausing first queues a final snapshot. shutdown still runs queued tasks but stops new ones.
     */
    void close() {
        setActive(false);
        uploads.shutdown();
    }

    /**
     * Repeats every minute while active. At 24h it pauses, stores the finished session without
     * flushing, and resumes. Because elapsed has reached the cap, resume issues a new id.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            long now = SystemClock.elapsedRealtime();
            if (!session.active()) return;
            if (session.elapsed(now) >= MAX_SESSION) {
                // Close out the day-long session, then start a new one.
                session.pause(now);
                capture(now, false);
                session.resume(now, Instant.now());
            }
            capture(now, true);
            timer.postDelayed(this, HEARTBEAT);
        }
    };

    private void capture(long elapsed, boolean flush) {
        capture(elapsed, flush, true);
    }

    /**
     * The snapshot and screen size are read on the calling thread, so they reflect state at call
     * time. JSON, network and profile work run on the upload thread. Width and height are kept at
     * least 1, so an undefined 0 is never sent.
     */
    private void capture(long elapsed, boolean flush, boolean includeProfile) {
        Snapshot snapshot = session.snapshot(elapsed);
        Configuration configuration = windowResources.getConfiguration();
        int width = Math.max(1, configuration.screenWidthDp);
        int height = Math.max(1, configuration.screenHeightDp);
        uploads.execute(() -> {
            try {
                JSONObject payload = new JSONObject()
                        .put("session_id", snapshot.id())
                        .put("started_at", snapshot.started())
                        .put("active_seconds", snapshot.seconds())
                        .put("events", new JSONObject()
                                .put("pin_setup", bit(snapshot.events(), PIN_SETUP))
                                .put("profile_open", bit(snapshot.events(), PROFILE_OPEN))
                                .put("contact_reveal", bit(snapshot.events(), CONTACT_REVEAL)))
                        .put("viewport", new JSONObject().put("width_dp", width)
                                .put("height_dp", height))
                        .put("vpn", vpn())
                        .put("android_profile", includeProfile ? deviceProfile() : null)
                        .put("environment", environment());
                // Store first so the snapshot survives process death; flush removes it once sent.
                store(snapshot.id(), payload.toString());
                // A JSON or runtime failure drops only this snapshot; later tasks still run.
                if (flush && SystemClock.elapsedRealtime() >= retryAt) flush(snapshot.id());
            } catch (JSONException | RuntimeException ignored) {
            }
        });
    }

    /**
     * Holds one row per session id, so a newer snapshot overwrites the older one. The new row
     * counts toward overflow only if its id is new. For example, with 24 rows and a new id,
     * overflow is 1 and the row with the smallest started_at string is removed, never the current
     * id.
     */
    private void store(String id, String envelope) {
        synchronized (OUTBOX_LOCK) {
            SharedPreferences.Editor editor = outbox.edit()
                    .putString(id, envelope);
            Map<String, ?> current = outbox.getAll();
            int overflow = current.size() + (current.containsKey(id) ? 0 : 1) - MAX_PENDING;
            if (overflow > 0) {
                current.entrySet().stream()
                        .filter(entry -> !id.equals(entry.getKey()))
                        .sorted(Comparator.comparing(entry -> timestamp(entry.getValue())))
                        .limit(overflow)
                        .forEach(entry -> editor.remove(entry.getKey()));
            }
            editor.apply();
        }
    }

    /**
     * Rows that are not strings or not valid JSON return "", so they sort first and are trimmed
     * first.
     */
    private static String timestamp(Object envelope) {
        if (!(envelope instanceof String text)) return "";
        try {
            return new JSONObject(text).optString("started_at");
        } catch (JSONException ignored) {
            return "";
        }
    }

    /**
     * Runs on the upload thread. Sorting by the boolean puts the current id first, because false
     * orders before true.
     */
    private void flush(String currentId) {
        ArrayList<Map.Entry<String, ?>> entries = new ArrayList<>(outbox.getAll().entrySet());
        // Send the current session's row before older ones.
        entries.sort(Comparator.comparing(entry -> !currentId.equals(entry.getKey())));
        int sent = 0;
        for (Map.Entry<String, ?> entry : entries) {
            if (!(entry.getValue() instanceof String envelope)) continue;
            int code = server.sendAnalytics(envelope);
            // Codes 0, 408, 429 and 5xx count as transient: the loop stops, keeps the row and
            // pushes retryAt out. Any other code, including other 4xx, is treated as done and the
            // row is removed.
            if (code == 0 || code == 408 || code == 429 || code >= 500) {
                retryAt = SystemClock.elapsedRealtime() + retryDelay;
                retryDelay = Math.min(5 * 60_000, retryDelay * 2);
                break;
            }
            synchronized (OUTBOX_LOCK) {
                // A newer snapshot may have replaced this row while upload was in flight.
                if (envelope.equals(outbox.getString(entry.getKey(), null))) {
                    outbox.edit().remove(entry.getKey()).apply();
                }
            }
            retryDelay = 30_000;
            retryAt = 0L;
            if (++sent == SEND_LIMIT) break;
        }
    }

    /**
     * Reports whether the active network uses a VPN transport. With no manager, no network, no
     * capabilities or any runtime error, it answers "unknown".
     */
    private String vpn() {
        try {
            ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
            if (manager == null) return "unknown";
            Network network = manager.getActiveNetwork();
            NetworkCapabilities capabilities = network == null ? null
                    : manager.getNetworkCapabilities(network);
            return capabilities == null ? "unknown"
                    : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? "yes" : "no";
        } catch (RuntimeException ignored) {
            return "unknown";
        }
    }

    /**
     * Runs only on the upload thread, which is what keeps its lazy fields consistent. It accepts a
     * 16-hex-digit id.
     */
    private String deviceProfile() {
        // Only a hash of ANDROID_ID is sent, never the raw value.
        if (!profileLoaded) {
            profileLoaded = true;
            String platformId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Skip malformed and all-zero identifiers.
            if (platformId != null && platformId.matches("[0-9a-fA-F]{16}")
                    && !platformId.equals("0000000000000000")) {
                deviceProfile = hashProfile(platformId);
            }
        }
        return deviceProfile;
    }

    static String environment() {
        return ENVIRONMENT;
    }

    /**
     * Returns "test" when the build fingerprint, hardware or product contains any listed marker,
     * and "production" otherwise.
     */
    private static String detectEnvironment() {
        if (contains(Build.FINGERPRINT, "generic", "sdk_gphone", "emulator")
                || contains(Build.HARDWARE, "goldfish", "ranchu", "vbox")
                || contains(Build.PRODUCT, "sdk_gphone", "sdk_gwear", "vbox")) return "test";
        return "production";
    }

    /**
     * Null never matches. The value is lowercased, so markers must be written in lowercase.
     */
    private static boolean contains(String actual, String... markers) {
        if (actual == null) return false;
        actual = actual.toLowerCase(Locale.ROOT);
        for (String marker : markers) {
            if (actual.contains(marker)) return true;
        }
        return false;
    }

    /**
     * SHA-256 over a fixed prefix plus the lowercased id, as lowercase hex of 64 characters.
     * Lowercasing makes upper- and lower-case forms of the same id hash alike.
     */
    static String hashProfile(String platformId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    ("app.selvifen.dating:analytics-profile:v1:" + platformId
                            .toLowerCase(Locale.ROOT))
                            .getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                // Masking turns a signed byte into 0–255. For example, -93 becomes 163, which is
                // written as "a3".
                int positive = value & 0xff;
                out.append(Character.forDigit(positive >>> 4, 16));
                out.append(Character.forDigit(positive & 0x0f, 16));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException impossible) {
            return null; // A practical Android runtime always provides SHA-256.
        }
    }

    private static int bit(int value, int mask) {
        return (value & mask) == 0 ? 0 : 1;
    }

    /**
     * Mutable state, touched from callers and the main-thread tick. activeSince of -1 means
     * paused. pending keeps a PIN setup made while paused, and setupGate widens the next resume's
     * grace.
     */
    static final class Session {
        private String id;
        private Instant started;
        private long elapsed;
        private long activeSince = -1L;
        private long pausedSince;
        private int events;
        private int pending;
        private boolean setupGate;

        boolean active() {
            return activeSince >= 0L;
        }

        void resume(long now, Instant wallNow) {
            if (active()) return;
            long grace = setupGate ? SETUP_GRACE : RESUME_GRACE;
            // For example, paused at 100000 and resumed at 125000 keeps the id (25000 ≤ 30000),
            // while resuming at 131000 starts a new one.
            if (id == null || now - pausedSince > grace || elapsed >= MAX_SESSION) {
                id = UUID.randomUUID().toString();
                started = wallNow;
                elapsed = 0L;
                events = 0;
            }
            setupGate = false;
            // Merged after any reset, so a PIN setup made while paused counts in the session now
            // starting.
            events |= pending;
            pending = 0;
            activeSince = now;
        }

        /**
         * Leaves elapsed, events and the active state untouched. Only the next resume uses the
         * wider grace.
         */
        void prepare(String persisted, Instant wallStarted, long pausedElapsed) {
            id = persisted;
            started = wallStarted;
            pausedSince = pausedElapsed;
            setupGate = true;
        }

        void pause(long now) {
            if (!active()) return;
            elapsed = elapsed(now);
            activeSince = -1L;
            pausedSince = now;
        }

        /**
         * A clock going backwards adds 0. The total is capped, so 23h59m plus 5 active minutes
         * returns exactly 24h.
         */
        long elapsed(long now) {
            return Math.min(MAX_SESSION, elapsed + (active() ? Math.max(0L, now - activeSince)
                    : 0L));
        }

        boolean mark(int bit) {
            if (!active()) {
                // Remember a PIN setup made while paused for the next active session.
                if (bit == PIN_SETUP) pending |= bit;
                return false;
            }
            if ((events & bit) == bit) return false;
            events |= bit;
            return true;
        }

        /**
         * Needs started to be set by resume or prepare first. Seconds are floored, so 59999 ms
         * gives 59.
         */
        Snapshot snapshot(long now) {
            return new Snapshot(
                    id, started.truncatedTo(ChronoUnit.MILLIS).toString(),
                    elapsed(now) / 1000L, events);
        }
    }

    /**
     * An immutable copy of session state, handed to the upload thread instead of the live Session.
     */
    record Snapshot(String id, String started, long seconds, int events) { }
}
