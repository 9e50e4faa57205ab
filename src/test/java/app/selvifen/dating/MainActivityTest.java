package app.selvifen.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.selvifen.dating.backend.BackendStub;

import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity as LauncherActivity opens it, with the bridge called as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainActivity.Bridge bridge;
    private ShadowWebView web;

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendStub.start();
    }

    @Before
    public void openFromTheLauncher() {
        launch(null);
    }

    private void launch(Intent extra) {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent intent = Shadows.shadowOf(launcher).getNextStartedActivity();
        if (extra != null) intent.setAction(extra.getAction()).putExtras(extra);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        WebView view = find();
        web = Shadows.shadowOf(view);
        bridge = (MainActivity.Bridge) web.getJavascriptInterface("SelvifenApp");
    }

    private WebView find() {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    /** Runs the main looper until the page has been answered for this call. */
    private String reply(String call) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            String script = web.getLastEvaluatedJavascript();
            if (script != null && script.contains("\"" + call + "\"")) return script;
            Thread.sleep(50);
        }
        throw new AssertionError("No reply for " + call);
    }

    private static WebResourceRequest get(String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    @Test
    public void pageLoadsTheOriginAndTheBridgeAnswersRequests() throws Exception {
        assertEquals("https://dating-api.example/", web.getLastLoadedUrl());
        bridge.request("feed", "GET", "/api/v1/dating/profiles?city_id=2", null);
        String script = reply("feed");
        assertTrue(script.contains("\"feed\",200,"));
        assertTrue(script.contains("Екатерина"));
        assertFalse(script.contains("Анна"));
        bridge.request("bad", "GET", "/api/v1/dating/admin", null);
        assertTrue(reply("bad").contains("\"bad\",400,"));
    }

    @Test
    public void pageFollowsTheOriginTheDirectoryChose() throws Exception {
        java.lang.reflect.Field shared = BackendDirectory.class.getDeclaredField("resolver");
        shared.setAccessible(true);
        application.getSharedPreferences("dating_backend", 0).edit().putString("origin", "https://dating-mirror.example").commit();
        shared.set(null, null);
        try {
            launch(null);
            assertEquals("https://dating-mirror.example/", web.getLastLoadedUrl());
            controller.newIntent(new Intent(PushConfiguration.OPEN).putExtra(PushConfiguration.PROFILE_ID, 3L));
            assertEquals("https://dating-mirror.example/dating/profiles/3", web.getLastLoadedUrl());
        } finally {
            shared.set(null, null);
        }
    }

    @Test
    public void photosPreviewsAndTilesAreAnsweredNatively() throws Exception {
        WebViewClient client = web.getWebViewClient();
        WebView view = find();
        WebResourceResponse photo = client.shouldInterceptRequest(view, get("https://dating-api.example/dating/photo/2/1", Map.of()));
        assertEquals("image/png", photo.getMimeType());
        WebResourceResponse preview = client.shouldInterceptRequest(view,
                get("https://dating-api.example/storage/profile_previews/anna.mp4", Map.of("Range", "bytes=0-9")));
        assertEquals(206, preview.getStatusCode());
        assertEquals("bytes 0-9/4128", preview.getResponseHeaders().get("Content-Range"));
        assertEquals(10, preview.getData().readAllBytes().length);
        WebResourceResponse tile = client.shouldInterceptRequest(view, get("https://tile.openstreetmap.org/5/3/7.png", Map.of()));
        assertEquals("image/png", tile.getMimeType());
        assertEquals(404, client.shouldInterceptRequest(view, get("https://dating-api.example/dating/photo/4/1", Map.of())).getStatusCode());
        assertNull(client.shouldInterceptRequest(view, get("https://dating-api.example/app.js", Map.of())));
    }

    @Test
    public void contactLinksOpenOutsideAndRevealAnswers() throws Exception {
        WebViewClient client = web.getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(find(), get("tel:+7 (912) 345-67-89", Map.of())));
        Intent dial = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:+7 (912) 345-67-89", dial.getData().toString());
        assertFalse(client.shouldOverrideUrlLoading(find(), get("https://dating-api.example/dating", Map.of())));
        bridge.request("reveal", "POST", "/api/v1/dating/profiles/3/reveal-contact", null);
        assertTrue(reply("reveal").contains("mailto:katya@example.org"));
    }

    @Test
    public void nearbyAsksPermissionThenGivesACoarsePoint() throws Exception {
        bridge.nearby("near");
        ShadowLooper.idleMainLooper();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Shadows.shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {0});
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75311);
        fix.setLongitude(37.62134);
        fix.setTime(System.currentTimeMillis());
        Shadows.shadowOf(application.getSystemService(LocationManager.class)).simulateLocation(fix);
        String script = reply("near");
        assertTrue(script, script.contains("55.76") && script.contains("37.62"));
        assertTrue(script.contains("openstreetmap.org"));
    }

    @Test
    public void pinLockShowsTheCalculatorUntilTheRightPin() throws Exception {
        TestKeystore.install();
        bridge.enablePin("short", "12");
        assertTrue(reply("short").contains("\"short\",400,"));
        bridge.enablePin("pin", "2468");
        assertTrue(reply("pin").contains("\"pin\",200,"));
        assertTrue(new PrivacyLock(application).enabled());
        controller.pause().stop();
        CalculatorPanel calculator = (CalculatorPanel) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED, application.getPackageManager()
                .getComponentEnabledSetting(new android.content.ComponentName(application, "app.selvifen.dating.CalculatorLauncher")));
        controller.start().resume();
        for (String key : new String[] {"2", "4", "6", "8", "%", "%", "%", "%", "%"}) press(calculator, key);
        assertTrue(((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof WebView);
        bridge.disablePin("off");
        assertTrue(reply("off").contains("\"off\",200,"));
        assertFalse(new PrivacyLock(application).enabled());
    }

    private static void press(android.view.View view, String label) {
        if (view instanceof android.widget.Button button && button.getText().toString().equals(label)) {
            button.performClick();
        } else if (view instanceof android.view.ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) press(group.getChildAt(i), label);
        }
    }

    @Test
    public void subscribeKeepsAKeyAndPollsUnsubscribeUndoesIt() throws Exception {
        bridge.subscribe("on");
        assertTrue(reply("on").contains("\"on\",200,"));
        SharedPreferences notices = PushConfiguration.preferences(application);
        String installation = notices.getString(PushConfiguration.INSTALLATION, "");
        assertTrue(PushConfiguration.validInstallation(installation));
        assertEquals("poll:" + installation, notices.getString(PushConfiguration.TOKEN, ""));
        assertTrue(notices.getBoolean(PushConfiguration.SUBSCRIBED, false));
        JobScheduler jobs = application.getSystemService(JobScheduler.class);
        assertTrue(jobs.getPendingJob(2901) != null);

        bridge.unsubscribe("off");
        assertTrue(reply("off").contains("\"off\",204,"));
        assertFalse(notices.getBoolean(PushConfiguration.SUBSCRIBED, true));
        assertNull(jobs.getPendingJob(2901));
        assertEquals(installation, notices.getString(PushConfiguration.INSTALLATION, ""));
    }

    @Test
    public void manualTestNoticeIsPosted() throws Exception {
        Shadows.shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bridge.subscribe("on");
        reply("on");
        bridge.testNotice("test");
        assertTrue(reply("test").contains("\"test\",200,"));
        android.app.Notification posted = Shadows.shadowOf(application.getSystemService(android.app.NotificationManager.class))
                .getNotification(1);
        assertEquals("Подборка обновилась", posted.extras.getString(android.app.Notification.EXTRA_TITLE));
    }

    @Test
    public void savedSearchNeedsNoSubscription() throws Exception {
        bridge.request("search", "POST", "/api/v1/dating/searches", "{\"city_id\":1}");
        assertTrue(reply("search").contains("\"search\",201,"));
    }

    @Test
    public void noticeIntentOpensTheProfile() {
        launch(new Intent(PushConfiguration.OPEN).putExtra(PushConfiguration.PROFILE_ID, 3L));
        assertEquals("https://dating-api.example/dating/profiles/3", web.getLastLoadedUrl());
        controller.newIntent(new Intent(PushConfiguration.OPEN).putExtra(PushConfiguration.PROFILE_ID, 5L));
        assertEquals("https://dating-api.example/dating/profiles/5", web.getLastLoadedUrl());
    }

    @Test
    @Config(shadows = VerifyingPackageManager.class)
    public void updateIsPreparedAndOfferedToTheInstaller() throws Exception {
        VerifyingPackageManager.installSignedByUpdateKey(application);
        bridge.checkUpdate("update");
        assertTrue(reply("update").contains("1.3.71"));
        bridge.installUpdate();
        ShadowLooper.idleMainLooper();
        Intent install = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://app.selvifen.dating.updates/updates/update.apk", install.getData().toString());
    }

    @Test
    public void analyticsStartsItsSessionOnFirstShow() {
        SharedPreferences setup = application.getSharedPreferences("dating_analytics_setup", 0);
        assertTrue(setup.contains("id"));
        controller.pause().stop().destroy();
    }
}
