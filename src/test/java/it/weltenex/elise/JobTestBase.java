package it.weltenex.elise;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import it.weltenex.elise.activities.CoreActivity;
import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.activities.RealTimeActivity;
import it.weltenex.elise.implementation.BluetoothManager;
import it.weltenex.elise.implementation.EliseApplication;
import it.weltenex.elise.services.ActivityRecognitionService;
import server.EliseServer;

/**
 * Starts the server replacement on a free port, points the app's endpoints at it and resets the
 * static state that the app keeps between activities (Robolectric keeps it between tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    protected EliseServer server;

    @Before
    public void startServer() {
        // Frames wait for the clock, so the splash's endless pulse does not keep the looper busy.
        ShadowChoreographer.setPaused(true);
        server = EliseServer.start(0);
        for (String key : CoreActivity.P.stringPropertyNames()) {
            CoreActivity.P.setProperty(key, CoreActivity.P.getProperty(key)
                    .replace("localhost:8089", "localhost:" + server.port()));
        }
        EliseActivity.init = false;
        EliseActivity.token = null;
        EliseActivity.moving = false;
        EliseActivity.arclient = null;
        EliseActivity.locationIntentService = null;
        EliseActivity.btIntentService = null;
        EliseActivity.rbIntentService = null;
        EliseActivity.upIntentService = null;
        EliseActivity.endTripTimer = null;
        EliseActivity.sensorBatteryTimer = null;
        EliseApplication.wasCalled = false;
        BluetoothManager.setmDevice(null);
        ActivityRecognitionService.database = null;
        RealTimeActivity.context = null;
    }

    @After
    public void stopServer() {
        // The battery timer runs on its own thread: left running, it would post into later tests.
        if (EliseActivity.sensorBatteryTimer != null) EliseActivity.sensorBatteryTimer.stopTimerTask();
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds (replies arrive on worker threads). Each turn
     * lets a frame's time pass: a pending layout holds back ordinary messages, such as an
     * AsyncTask's onPostExecute, until the paused Choreographer draws the frame.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached in 10 s");
    }

    /** The services the system reports running. */
    protected static void running(Class<?>... services) {
        Application app = RuntimeEnvironment.getApplication();
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service);
            infos.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    /** Waits for the next activity the app starts and returns its intent. */
    protected static Intent nextStartedActivity() throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Creates, starts and resumes the activity that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T launch(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
