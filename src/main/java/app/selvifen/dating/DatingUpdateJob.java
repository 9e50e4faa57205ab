/*
 * Runs one poll-based check per scheduled job. It first confirms that the installation is allowed,
 * subscribed and holds a "poll:" token for its own id. It then posts to the check endpoint on a
 * worker thread, prepares any notice, and hands the result back to the main thread. current
 * records the running job so that a result arriving after onStopJob is dropped.
 */
package app.selvifen.dating;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.os.Handler;

/**
 * Checks for a new-profile notice once per job run when the installation is subscribed through
 * polling.
 */
public final class DatingUpdateJob extends JobService {
  private JobParameters current;

  @Override public boolean onStartJob(JobParameters params) {
    SharedPreferences prefs = PushConfiguration.preferences(this);
    String installation = prefs.getString("installation", "");
    if (!PushConfiguration.allowed(this)
        || !PushConfiguration.validInstallation(installation)
        || !prefs.getBoolean("subscribed", false)
        || !("poll:" + installation).equals(prefs.getString("token", ""))) {
      // Returning false tells the system no work is pending for this run.
      return false;
    }
    current = params;
    DatingServer server = DatingServer.live(this);
    new Thread(() -> {
      DatingNotice notice = DatingNotice.fromPoll(
          server.request("POST", DatingNotice.CHECK, "{}", installation),
          false
      );
      DatingNotice.Ready ready = notice == null ? null : notice.prepare(this, server);
      runOnMainThread(() -> finishCheck(params, ready));
    }, "selvifen-new-profiles").start();
    // Returning true keeps the job open until finishCheck calls jobFinished.
    return true;
  }

  @Override public boolean onStopJob(JobParameters params) {
    if (current == params) {
      current = null;
    }
    // Returning true asks the system to reschedule the stopped job.
    return true;
  }

  private void finishCheck(JobParameters params, DatingNotice.Ready ready) {
    if (current != params) {
      return;
    }
    current = null;
    // ready may be null when no notice arrived or prepare suppressed it.
    PushConfiguration.notifyUpdate(this, ready);
    jobFinished(params, false);
  }

  /** Runs the action on the main thread. */
  private void runOnMainThread(Runnable action) {
    new Handler(getMainLooper()).post(action);
  }
}
