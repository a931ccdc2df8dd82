/*
 * Acts as the game at launch in one runnable test. It gives nativeFunctions the application
 * context, asks whether the device is registered, schedules registration only if it is not, then
 * schedules the report and shows a welcome toast. It then fires the alarms due within a minute and
 * waits for their reports on a background executor. Along the way it prints the device name,
 * stored preferences and store intent, so a run can be followed against the server named by
 * stats.server.
 */
package com.welravo.dualchallenge;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the game's part at launch, with Robolectric as the Android device. Run it alone,
 * after starting the stats server stand-in:
 * mvn -q test -Dtest=UnityHostExample -Dname=NAME -Dstats.server=http://127.0.0.1:8099
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void launch() throws Exception {
        // Sends Android log output to the console alongside the printed lines.
        ShadowLog.stream = System.out;
        // The device's Bluetooth adapter is named after this machine.
        BluetoothAdapter.getDefaultAdapter().setName(InetAddress.getLocalHost().getHostName());
        ExecutorService reports = Executors.newSingleThreadExecutor();
        // Unlike in the tests, reports run on a separate thread here, so the executor is shut down
        // and awaited below before any results are read.
        ShadowPausedAsyncTask.overrideExecutor(reports);

        nativeFunctions.instance().setContext(RuntimeEnvironment.getApplication());
        // Read back from the instance, so every later call uses the context that setContext
        // stored.
        Context ctx = nativeFunctions.instance().ctx;
        String name = System.getProperty("name");

        System.out.println("device name: " + nativeFunctions.getDeviceName());
        boolean registered = nativeFunctions.isAlreadyRegisteredFromService(ctx);
        System.out.println("registered: " + registered);
        if (!registered) {
            nativeFunctions.setAlarmForReg(ctx, name);
        }
        // Receives the registration answer from before any alarm fired, so a new device reports as
        // unregistered on this launch.
        nativeFunctions.setAlarm(ctx, name, registered);
        nativeFunctions.showToast(ctx, "Welcome, " + name);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        // A minute passes: the alarms due by then fire, and the reports they send are answered.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        long inAMinute = System.currentTimeMillis() + 60000;
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Only alarms due within the minute fire. Later ones, such as offline retries 11 or 12
            // minutes out, stay scheduled.
            if (alarm.triggerAtTime <= inAMinute) {
                alarms.fireAlarm(alarm);
            }
        }
        // The first idle delivers the fired broadcasts, which start the report tasks on the
        // executor.
        shadowOf(Looper.getMainLooper()).idle();
        reports.shutdown();
        // Waits up to 30 seconds, so a slower server leaves its answer unhandled.
        reports.awaitTermination(30, TimeUnit.SECONDS);
        // The second idle runs the task results posted back to the main looper, so the preferences
        // printed next include them.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("stored data: " + ctx.getSharedPreferences("data", Context.MODE_PRIVATE).getAll());

        nativeFunctions.openInStore(ctx);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("started: " + started + " on " + started.getDataString());
    }
}
