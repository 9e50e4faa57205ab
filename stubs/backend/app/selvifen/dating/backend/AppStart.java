/*
 * Plays the phone's part for the README's start command: under Robolectric it launches
 * LauncherActivity, which opens MainActivity, with the backend stand-in answering the app's URLs.
 * It then does what the page, the WebView and the rest of the phone would do, one input line at a
 * time (standard input, or the file named as the first argument), prints what comes back and ends
 * after the last line:
 *   GET|POST|PUT|DELETE <endpoint> [body]   a request through the page's bridge
 *   nearby <latitude> <longitude>           the page asks for nearby; the phone grants the
 *                                           permission and reports that fix
 *   pin on <pin> | pin off | unlock <pin>   the PIN lock through the bridge, or typed on the
 *                                           calculator after AC, followed by five presses of %
 *   keys <key> <key> ...                    keys pressed on the calculator; prints its display
 *   leave                                   the user leaves the app and comes back
 *   subscribe | unsubscribe | update | install
 *   test                                    the page asks for a test notice
 *   jobs                                    the system runs each scheduled job to its end
 *   wait <seconds>                          time passes
 *   tap                                     the user taps the last notification
 *   push <key>=<value> ...                  a push message reaches DatingMessagingService
 *   offline | online                        the phone's network goes away or comes back
 *   <url> [bytes=a-b]                       a URL the WebView loads: a photo, preview or tile is
 *                                           intercepted; a contact link opens outside the app
 * Lines starting with # are skipped. Each notification the app posts is printed, and a permission
 * it asks for is granted.
 */
package app.selvifen.dating.backend;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import app.selvifen.dating.BackendDirectory;
import app.selvifen.dating.DatingMessagingService;
import app.selvifen.dating.LauncherActivity;
import app.selvifen.dating.TestKeystore;
import app.selvifen.dating.VerifyingPackageManager;

import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private ShadowWebView web;
    private WebView view;
    private Object bridge;
    private int calls;
    private ShadowActivity.PermissionsRequest granted;
    private final Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
    private Notification last;

    /** The input file travels as a system property, which the Robolectric sandbox shares. */
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("appstart.input", args[0]);
        Result result = new JUnitCore().run(AppStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    @Config(shadows = VerifyingPackageManager.class)
    public void run() throws Exception {
        BackendStub.start();
        TestKeystore.install();
        VerifyingPackageManager.installSignedByUpdateKey(RuntimeEnvironment.getApplication());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent main = Shadows.shadowOf(launcher).getNextStartedActivity();
        System.out.println("launcher opened " + main.getComponent().getShortClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(main.getComponent().getClassName());
        controller = Robolectric.buildActivity(type, main).setup();
        activity = controller.get();
        view = (WebView) content();
        web = Shadows.shadowOf(view);
        bridge = web.getJavascriptInterface("SelvifenApp");
        System.out.println("page loaded " + web.getLastLoadedUrl());
        screen();
        String file = System.getProperty("appstart.input", "");
        try (BufferedReader input = new BufferedReader(!file.isEmpty()
                ? new FileReader(file, StandardCharsets.UTF_8)
                : new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = input.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                perform(line.split(" ", 3), line);
                notices();
                screen();
            }
        }
        controller.pause().stop().destroy();
    }

    private void perform(String[] words, String line) throws Exception {
        switch (words[0]) {
            case "GET", "POST", "PUT", "DELETE" -> answer("request", words[0], words[1], words.length > 2 ? words[2] : null);
            case "nearby" -> {
                // The permission is granted before the page asks, whereas Android grants it only
                // once the user accepts the app's request.
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
                String call = "c" + ++calls;
                invoke("nearby", call);
                ShadowLooper.idleMainLooper();
                // The result always carries request code 1 and a grant, whatever code the app
                // used; Android echoes the app's own request code and reports the user's actual
                // choice.
                activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {0});
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(words[1]));
                fix.setLongitude(Double.parseDouble(words[2]));
                fix.setTime(System.currentTimeMillis());
                Shadows.shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
                await(call);
            }
            case "pin" -> {
                if (words[1].equals("on")) answer("enablePin", words.length > 2 ? words[2] : "");
                else answer("disablePin");
            }
            case "keys" -> {
                if (content() instanceof WebView) {
                    System.out.println("no calculator shown");
                    return;
                }
                for (String key : line.substring(5).trim().split("\\s+")) press(content(), key);
                System.out.println("display: " + ((TextView) ((ViewGroup) content()).getChildAt(1)).getText());
            }
            case "unlock" -> {
                press(content(), "AC");
                for (char digit : words[1].toCharArray()) press(content(), String.valueOf(digit));
                for (int i = 0; i < 5; i++) press(content(), "%");
            }
            case "leave" -> {
                controller.pause().stop();
                controller.restart().resume();
            }
            case "subscribe", "unsubscribe" -> {
                answer(words[0]);
                grantAsked();
            }
            case "test" -> answer("testNotice");
            case "jobs" -> {
                // Every pending job runs at once, whether or not its constraints are met; the
                // system waits for a job's network, timing and other conditions first.
                for (JobInfo job : activity.getSystemService(JobScheduler.class).getAllPendingJobs()) run(job);
            }
            case "wait" -> {
                Thread.sleep(Long.parseLong(words[1]) * 1000);
                ShadowLooper.idleMainLooper(Long.parseLong(words[1]), TimeUnit.SECONDS);
            }
            case "tap" -> {
                if (last == null) {
                    System.out.println("no notification");
                    return;
                }
                Intent open = Shadows.shadowOf(last.contentIntent).getSavedIntent();
                System.out.println("opens " + open.getComponent().getShortClassName());
                controller.newIntent(open);
                System.out.println("page loaded " + web.getLastLoadedUrl());
            }
            case "push" -> {
                Map<String, String> data = new HashMap<>();
                for (String pair : line.substring(4).trim().split("\\s+")) {
                    data.put(pair.substring(0, Math.max(0, pair.indexOf('='))), pair.substring(pair.indexOf('=') + 1));
                }
                DatingMessagingService service = Robolectric.buildService(DatingMessagingService.class).create().get();
                Thread delivery = new Thread(() -> service.onMessageReceived(new RemoteMessage(data)), "push");
                delivery.start();
                while (delivery.isAlive()) {
                    ShadowLooper.idleMainLooper();
                    delivery.join(50);
                }
                if (!notices()) System.out.println("no notification posted");
            }
            case "offline", "online" -> Shadows.shadowOf(activity.getSystemService(ConnectivityManager.class))
                    .setDefaultNetworkActive(words[0].equals("online"));
            case "update" -> answer("checkUpdate");
            case "install" -> {
                invoke("installUpdate");
                ShadowLooper.idleMainLooper();
                started();
            }
            default -> {
                int space = line.lastIndexOf(' ');
                boolean ranged = space > 0 && line.substring(space + 1).startsWith("bytes=");
                load(ranged ? line.substring(0, space) : line, ranged ? line.substring(space + 1) : null);
            }
        }
    }

    /** Runs a scheduled job as the system would, until it reports that it has finished. */
    private void run(JobInfo job) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends JobService> type = (Class<? extends JobService>) Class.forName(job.getService().getClassName());
        JobService service = Robolectric.buildService(type).create().get();
        // Apart from the job's id and extras, every argument is null, zero or false, so the job
        // sees no network or triggering content that the system might pass.
        JobParameters parameters = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null);
        boolean working = service.onStartJob(parameters);
        ShadowJobService shadow = Shadow.extract(service);
        // Waiting ends after 400 rounds of 50 ms, about 20 seconds, and the job is then reported
        // as run even if it never finished; the system has no such 20-second limit.
        for (int i = 0; working && !shadow.getIsJobFinished() && i < 400; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        System.out.println("job " + type.getSimpleName() + (working ? " ran" : " had nothing to do"));
        if (service instanceof BackendDirectory) System.out.println("origin " + service
                .getSharedPreferences("dating_backend", 0).getString("origin", "(none)"));
    }

    /** A URL the WebView meets: first as a navigation, then as a resource it fetches. */
    private void load(String url, String range) throws Exception {
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            // These answers are fixed for every URL: never the main frame, always a user gesture,
            // always GET, never a redirect, where a WebView reports each request's own values.
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() {
                return range == null ? Map.of() : Map.of("Range", range);
            }
        };
        // One request is offered both as a navigation and as a fetch: a non-https URL goes first
        // to shouldOverrideUrlLoading, an https one only when shouldInterceptRequest returns null,
        // whereas a WebView calls each hook for its own kind of load.
        if (!url.startsWith("https:") && web.getWebViewClient().shouldOverrideUrlLoading(view, request)) {
            started();
            return;
        }
        WebResourceResponse response = web.getWebViewClient().shouldInterceptRequest(view, request);
        if (response == null) {
            if (web.getWebViewClient().shouldOverrideUrlLoading(view, request)) started();
            else System.out.println("passed through to the WebView");
            return;
        }
        byte[] bytes = response.getData().readAllBytes();
        // A response made without a status leaves it 0, which the WebView takes as 200.
        System.out.println((response.getStatusCode() == 0 ? 200 : response.getStatusCode()) + " " + response.getMimeType() + ", " + bytes.length + " bytes"
                + (response.getResponseHeaders() != null && response.getResponseHeaders().get("Content-Range") != null
                ? ", " + response.getResponseHeaders().get("Content-Range") : ""));
    }

    private void answer(String method, String... arguments) throws Exception {
        String call = "c" + ++calls;
        Object[] values = new Object[arguments.length + 1];
        values[0] = call;
        System.arraycopy(arguments, 0, values, 1, arguments.length);
        invoke(method, values);
        await(call);
    }

    private void invoke(String name, Object... values) throws Exception {
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == values.length) {
                method.setAccessible(true);
                method.invoke(bridge, values);
                return;
            }
        }
        throw new IllegalArgumentException("No bridge call " + name);
    }

    /** Waits for window.selvifenReply(call, status, body) and prints status and body. */
    private void await(String call) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            String script = web.getLastEvaluatedJavascript();
            String prefix = "window.selvifenReply(\"" + call + "\",";
            if (script != null && script.contains(prefix)) {
                String rest = script.substring(script.indexOf(prefix) + prefix.length(), script.length() - 1);
                String status = rest.substring(0, rest.indexOf(','));
                String body = rest.substring(rest.indexOf(',') + 1);
                try {
                    body = new org.json.JSONTokener(body).nextValue().toString();
                } catch (org.json.JSONException ignored) {
                }
                System.out.println(status + " " + body);
                return;
            }
            Thread.sleep(50);
        }
        System.out.println("no answer");
    }

    private void started() {
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        System.out.println(intent == null ? "nothing opened" : "opens " + intent.getAction() + " "
                + intent.getData() + (intent.getType() == null ? "" : " " + intent.getType()));
    }

    /** The phone grants a permission the app asked for, as the user would. */
    private void grantAsked() {
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(activity).getLastRequestedPermission();
        if (asked == null || asked == granted) return;
        granted = asked;
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        System.out.println("granted " + String.join(", ", asked.requestedPermissions));
    }

    /** Prints each notification the app has posted since the last line. */
    private boolean notices() {
        boolean posted = false;
        for (Notification notice : Shadows.shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (!shown.add(notice)) continue;
            posted = true;
            last = notice;
            System.out.println("notification [" + notice.getChannelId() + "] " + notice.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + (notice.extras.getCharSequence(Notification.EXTRA_TEXT) == null ? "" : " / " + notice.extras.getCharSequence(Notification.EXTRA_TEXT))
                    + (notice.extras.containsKey(Notification.EXTRA_PICTURE) ? " (with picture)" : ""));
        }
        return posted;
    }

    private View content() {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void screen() {
        System.out.println("screen: " + (content() instanceof WebView ? "WebView" : "calculator"));
    }

    private static void press(View view, String label) {
        if (view instanceof Button button && button.getText().toString().equals(label)) {
            button.performClick();
        } else if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) press(group.getChildAt(i), label);
        }
    }
}
