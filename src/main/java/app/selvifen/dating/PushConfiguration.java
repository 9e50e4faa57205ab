/*
 * Decides whether to show a push notice about a refreshed profile selection and posts it, keeping
 * Firebase setup, a polling job for "poll:" transports and a private preferences file alongside.
 * notifyUpdate runs canPost against the subscribed flag and the stored notice ids, builds the
 * notification, then records the id so the same notice is not posted twice. When PrivacyLock is
 * enabled the preview is dropped and a generic, secret notification is posted instead.
 */
package app.selvifen.dating;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class PushConfiguration {
    static final String PROFILE_ID = "app.selvifen.dating.UPDATE_PROFILE_ID";
    static final String OPEN = "app.selvifen.dating.OPEN_UPDATE";
    static final String TOKEN = "token";
    static final String SUBSCRIBED = "subscribed";
    static final String INSTALLATION = "installation";
    static final String CHANNEL = "updates";
    private static final String PREVIEW_CHANNEL = "profile-previews";
    /**
     * Job id shared by the schedule and cancel calls in updatePolling, so both always address the
     * same job.
     */
    private static final int CHECK_JOB = 2901;
    private PushConfiguration() {}
    static boolean configured() {
        return !BuildConfig.DATING_FIREBASE_API_KEY.isEmpty() && !BuildConfig.DATING_FIREBASE_APP_ID.isEmpty()
            && !BuildConfig.DATING_FIREBASE_PROJECT_ID.isEmpty() && !BuildConfig.DATING_FIREBASE_SENDER_ID.isEmpty();
    }
    static FirebaseMessaging messaging(Context context) {
        return initialize(context) ? FirebaseMessaging.getInstance() : null;
    }
    /**
     * Returns false without touching Firebase when configured() is false; otherwise it creates the
     * default FirebaseApp only if none exists, under the class lock so two threads cannot both
     * create it.
     */
    static boolean initialize(Context context) {
        if (!configured()) return false;
        synchronized (PushConfiguration.class) {
            if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId(BuildConfig.DATING_FIREBASE_APP_ID).setApiKey(BuildConfig.DATING_FIREBASE_API_KEY)
                .setProjectId(BuildConfig.DATING_FIREBASE_PROJECT_ID).setGcmSenderId(BuildConfig.DATING_FIREBASE_SENDER_ID).build());
            return true;
        }
    }
    static boolean allowed(Context context) {
        // On API 33 and later the runtime POST_NOTIFICATIONS grant is needed; the app-level
        // notifications switch is checked on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }
    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("selvifen-notices", Context.MODE_PRIVATE);
    }
    static boolean validInstallation(String value) {
        // Accepts exactly 64 lowercase hex characters; uppercase letters or a 63-character value
        // fail.
        return value != null && value.matches("[a-f0-9]{64}");
    }
    static void updatePolling(Context context, String transport) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (transport == null || !transport.startsWith("poll:")) {
            scheduler.cancel(CHECK_JOB);
            return;
        }
        // A pending job is left alone so repeated calls don't restart its 15-minute (900000 ms)
        // period; the job survives reboots and runs on any network.
        if (scheduler.getPendingJob(CHECK_JOB) != null) return;
        scheduler.schedule(new JobInfo.Builder(CHECK_JOB, new ComponentName(context, DatingUpdateJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setPeriodic(15 * 60 * 1000).build());
    }

    static boolean canPost(Context context, DatingNotice notice) {
        SharedPreferences preferences = preferences(context);
        // Expiry is compared in epoch seconds; the id must match neither the last posted id nor
        // any entry of the newline-separated recent list.
        return preferences.getBoolean(SUBSCRIBED, false) && allowed(context)
            && notice.expiresAt() > System.currentTimeMillis() / 1000 && !notice.id().equals(preferences.getString("last_notice_id", ""))
            && !Arrays.asList(preferences.getString("recent_notice_ids", "").split("\n")).contains(notice.id());
    }

    /**
     * Synchronized so the duplicate check in canPost and the id record at the end act as one step;
     * two calls with the same notice cannot both pass.
     */
    static synchronized void notifyUpdate(Context context, DatingNotice.Ready ready) {
        if (ready == null || !canPost(context, ready.notice())) return;
        DatingNotice notice = ready.notice();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        boolean locked = new PrivacyLock(context).enabled();
        // With the lock on, name, text and photo never reach the notification.
        DatingNotice.Preview preview = locked ? null : ready.preview();
        String channel = preview == null ? CHANNEL : PREVIEW_CHANNEL;
        manager.createNotificationChannel(new NotificationChannel(channel, preview == null ? "Обновления" : "Новые анкеты", preview == null
            ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_HIGH));
        Intent open = new Intent(context, MainActivity.class).setAction(OPEN).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra(PROFILE_ID, notice.profileId());
        // Fixed request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent, replacing its
        // profile id extra with the newest notice's.
        PendingIntent action = PendingIntent.getActivity(context, 1, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Only a plain update with the lock off is PRIVATE; a locked notice or a shown preview is
        // SECRET.
        int visibility = !locked && preview == null ? Notification.VISIBILITY_PRIVATE : Notification.VISIBILITY_SECRET;
        long seconds = notice.expiresAt() - System.currentTimeMillis() / 1000;
        // Time has passed since canPost, so expiry is rechecked; a notice dropped here is not
        // recorded.
        if (seconds <= 0) return;
        // Timeout is the remaining lifetime capped at one day: 120 s left gives 120000 ms, two
        // days left gives 86400000 ms.
        Notification.Builder builder = new Notification.Builder(context, channel).setSmallIcon(R.drawable.ic_notice)
            .setContentTitle("Подборка обновилась").setVisibility(visibility).setAutoCancel(true)
            .setContentIntent(action).setTimeoutAfter(Math.min(seconds, 24 * 60 * 60) * 1000);
        if (preview != null) {
            String title = preview.name().isEmpty() ? "Новая анкета" : "Новая анкета · " + preview.name();
            String text = preview.about().isEmpty() ? "Открыть анкету" : preview.about();
            builder.setContentTitle(title).setContentText(text);
            if (preview.photo() != null) {
                Notification.BigPictureStyle style = new Notification.BigPictureStyle().bigPicture(preview.photo())
                    .setSummaryText(text).setBigContentTitle(title);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) style.showBigPictureWhenCollapsed(true);
                builder.setStyle(style);
            } else builder.setStyle(new Notification.BigTextStyle().bigText(text));
        }
        // Fixed id 1 means each new notice replaces the one currently shown.
        manager.notify(1, builder.build());
        SharedPreferences preferences = preferences(context);
        // Splitting an empty stored string yields one empty entry, which stays until trimmed out.
        List<String> ids = new ArrayList<>(Arrays.asList(preferences.getString("recent_notice_ids", "").split("\n")));
        ids.add(notice.id());
        // Keep only the 16 most recent notice ids
        ids = ids.subList(Math.max(0, ids.size() - 16), ids.size());
        preferences.edit().putString("last_notice_id", notice.id()).putString("recent_notice_ids", String.join("\n", ids)).apply();
    }
}
