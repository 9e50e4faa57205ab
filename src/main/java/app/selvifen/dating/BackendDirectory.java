/*
 * Picks the HTTPS origin the app talks to from a small JSON file at a fixed raw GitHub URL, and
 * refreshes that choice through a persisted daily job. Each job run passes the work to a thread
 * that calls the process-wide Resolver. The Resolver holds the selected origin and the offline and
 * unreachable flags that other code reads. A new baseUrl is taken only after httpsOrigin reduces
 * it to a bare origin and it either equals the origin in use or DatingServer.servesApi confirms
 * it. It is then saved with the check time so a cold start reloads it.
 */
package app.selvifen.dating;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackendDirectory extends JobService {
    /**
     * The same id is used to schedule the job and to look for one already pending, so at most one
     * is queued.
     */
    private static final int JOB_ID = 240035;
    private static final long DAILY = TimeUnit.DAYS.toMillis(1);
    /**
     * Redirects are not followed, so a 3xx reply counts as unsuccessful and is never fetched from
     * elsewhere; each call is capped at five seconds.
     */
    private static final OkHttpClient CONFIG_CLIENT = new OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false).callTimeout(5, TimeUnit.SECONDS).build();
    private static Resolver resolver;
    private Thread worker;

    static synchronized Resolver resolver(Context context) {
        // Built from the application context so that no job or activity is held for the life of
        // the process.
        if (resolver == null) resolver = new Resolver(context.getApplicationContext());
        return resolver;
    }

    static void schedule(Context context) {
        if (BuildConfig.DATING_CONFIG_URL.isEmpty()) return;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // An already pending job is left alone, so repeated calls do not restart its daily period.
        if (scheduler == null || scheduler.getPendingJob(JOB_ID) != null) return;
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, BackendDirectory.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(DAILY)
                .setPersisted(true).build());
    }

    /**
     * Returning true means the work goes on in the worker thread. jobFinished is reported there
     * without a reschedule, and is skipped after an interrupt because onStopJob has already
     * answered for this run.
     */
    @Override public boolean onStartJob(JobParameters parameters) {
        worker = new Thread(() -> {
            resolver(this).check(false);
            if (!Thread.currentThread().isInterrupted()) jobFinished(parameters, false);
        }, "dating-backend-refresh");
        worker.start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        // Returning true asks the system to run the stopped job again later.
        if (worker != null) worker.interrupt();
        return true;
    }

    static URI httpsOrigin(String value) {
        try {
            URI uri = URI.create(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || !uri.getHost().matches("(?i)[a-z0-9][a-z0-9.-]*\\.[a-z][a-z0-9-]*")
                    || (uri.getPort() != -1 && uri.getPort() != 443) || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null || uri.getRawFragment() != null
                    || !uri.getRawPath().matches("/?")) return null;
            return URI.create("https://" + uri.getHost().toLowerCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    static final class Resolver {
        private final ConnectivityManager network;
        private final SharedPreferences preferences;
        /**
         * These flags are volatile because other threads read them without the lock that check
         * holds while writing.
         */
        private volatile URI selected;
        private volatile boolean offline;
        private volatile boolean unreachable;
        /**
         * Starts 30 s in the past so the 15 s throttle never blocks the first check in a process.
         */
        private long checkedAt = -30_000;

        Resolver(Context context) {
            preferences = context.getSharedPreferences("dating_backend", Context.MODE_PRIVATE);
            selected = httpsOrigin(preferences.getString("origin", ""));
            network = context.getSystemService(ConnectivityManager.class);
        }

        URI origin(URI fallback) {
            return selected != null ? selected : fallback;
        }

        boolean disconnected() {
            // A missing connectivity service counts as connected.
            return network != null && network.getActiveNetwork() == null;
        }

        boolean offline() {
            return offline || disconnected();
        }

        void markOnline() {
            offline = false;
        }

        /**
         * Forces a config check, then sets offline again from current connectivity and from
         * whether that check reached the config host; returns true while still offline.
         */
        boolean recover() {
            check(true);
            offline = disconnected() || unreachable;
            return offline;
        }

        synchronized void check(boolean force) {
            // A config URL that does not have the expected shape, including an empty one, turns
            // checking off completely.
            if (!BuildConfig.DATING_CONFIG_URL.matches(
                    "https://raw[.]githubusercontent[.]com/[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+/backend[.]json")) return;
            // "checked" is written only when an origin is accepted, so after a failed fetch an
            // unforced check is due again at once.
            if (!force && System.currentTimeMillis()
                    - preferences.getLong("checked", 0) < DAILY) return;
            // Attempts are spaced 15 s apart, except that after a network failure a retry is
            // allowed while the app is not marked offline.
            if (SystemClock.elapsedRealtime() - checkedAt < 15_000 && (!unreachable || offline)) return;
            // Cleared first so that only this attempt's I/O outcome can set it.
            unreachable = false;
            Request request = new Request.Builder().url(BuildConfig.DATING_CONFIG_URL)
                    .header("Cache-Control", "no-cache").header("Accept", "application/json").build();
            try (Response response = CONFIG_CLIENT.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) return;
                BufferedSource source = response.body().source();
                // request returns true once 4097 bytes are buffered, so a body over 4096 bytes is
                // rejected without being read in full.
                if (source.request(4097)) return;
                byte[] bytes = source.readByteArray();
                URI origin = httpsOrigin(new JSONObject(
                        new String(bytes, StandardCharsets.UTF_8)).optString("baseUrl"));
                if (origin == null) return;
                // Accept the origin already in use, or one that serves the API.
                URI builtIn = URI.create(BuildConfig.DATING_API_BASE);
                // When nothing is saved, origin falls back to the built-in base, so a config
                // naming that origin is accepted without a probe.
                if (!origin.equals(origin(builtIn)) && !DatingServer.servesApi(origin)) return;
                selected = origin;
                preferences.edit().putString("origin", origin.toString())
                        .putLong("checked", System.currentTimeMillis()).apply();
            } catch (IOException ignored) {
                // An I/O failure sets unreachable, which recover turns into offline; malformed
                // JSON leaves both flags as they are.
                unreachable = true;
            } catch (JSONException ignored) {
            } finally {
                // Runs for every attempt that reached the request, including early returns, so the
                // 15 s spacing counts those too.
                checkedAt = SystemClock.elapsedRealtime();
            }
        }
    }
}
