/*
 * Forwards every launch to MainActivity in a new task and finishes at once, leaving no screen of
 * its own.
 */
package app.selvifen.dating;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Opens the main activity and closes itself. */
public final class LauncherActivity extends Activity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    startActivity(new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    finish();
  }
}
