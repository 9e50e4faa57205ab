/*
 * At process start this calls BackendDirectory.schedule, then sets up push. A RuntimeException
 * from push setup is swallowed so the app still launches.
 */
package app.selvifen.dating;

import android.app.Application;

public final class DatingApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        BackendDirectory.schedule(this);
        try {
            PushConfiguration.initialize(this);
        } catch (RuntimeException accepted) {
            // Startup goes on without push.
        }
    }
}
