package app.selvifen.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class DatingApplicationTest {
    @Test
    public void startSchedulesBackendDirectoryWithoutPushAndOpensMainActivity() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof DatingApplication);
        assertTrue(launcher.isFinishing());
        Intent started = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(new ComponentName(application, MainActivity.class), started.getComponent());

        JobScheduler scheduler = application.getSystemService(JobScheduler.class);
        assertEquals(1, scheduler.getAllPendingJobs().size());
        assertEquals(new ComponentName(application, BackendDirectory.class),
                scheduler.getAllPendingJobs().get(0).getService());
        assertTrue(scheduler.getAllPendingJobs().get(0).isPeriodic());
        assertTrue(FirebaseApp.getApps(application).isEmpty());
        assertEquals(null, PushConfiguration.messaging(application));
    }

    @Test
    public void resourceIdsResolveToTheProjectResources() {
        Application application = RuntimeEnvironment.getApplication();
        assertEquals("Калькулятор", application.getString(R.string.calculator_name));
        assertTrue(application.getString(R.string.privacy_enable_instructions).contains("%"));
        assertEquals("app_name", application.getResources().getResourceEntryName(R.string.app_name));
        assertEquals("branded_launcher_name", application.getResources().getResourceEntryName(R.string.branded_launcher_name));
        assertEquals("privacy_disable_message", application.getResources().getResourceEntryName(R.string.privacy_disable_message));
        assertEquals("AppTheme", application.getResources().getResourceEntryName(R.style.AppTheme));
        for (int id : new int[] {R.drawable.ic_calculator, R.drawable.ic_calculator_reference,
                R.drawable.ic_notice, R.drawable.ic_site_heart}) {
            assertNotNull(application.getDrawable(id));
        }
        assertEquals("update_paths", application.getResources().getResourceEntryName(R.xml.update_paths));
        assertEquals("network_security", application.getResources().getResourceEntryName(R.xml.network_security));
        assertEquals("data_extraction_rules", application.getResources().getResourceEntryName(R.xml.data_extraction_rules));
    }
}
