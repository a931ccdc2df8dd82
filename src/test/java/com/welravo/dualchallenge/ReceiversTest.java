/*
 * Runs the report path end to end. nativeFunctions schedules an alarm, and the test fires it
 * through the shadow alarm manager. The Alarm or Register receiver then sends its query to an
 * in-process StatsServer, and the server's answer decides what ends up in the "data" preferences.
 * Each test gets a fresh server on a free port, whose address is set as the stats.server property.
 * AsyncTasks run inline, so a fired alarm's request and answer are both finished when
 * fireNextAlarm returns. The assertions read the server's rows and requests lists.
 */
package com.welravo.dualchallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.StatsServer;

/** The receivers report to the stats server stand-in when their alarms fire. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences data = ctx.getSharedPreferences("data", Context.MODE_PRIVATE);
    /**
     * Shadow of the same alarm manager the calls schedule on, used both to fire alarms and to
     * count what remains.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
    private StatsServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so repeated or parallel runs do not clash.
        server = StatsServer.start(0);
        System.setProperty("stats.server", server.address());
        // The reports' AsyncTasks run at once, so each fired alarm ends with its answer handled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Fixes the deviceId the receivers send, which the stored rows are checked against as
        // "Test Phone".
        BluetoothAdapter.getDefaultAdapter().setName("Test Phone");
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so that no later test inherits the address of a server that has stopped.
        System.clearProperty("stats.server");
    }

    /** Fires the next scheduled alarm as Android would, and lets the main looper deliver it. */
    private void fireNextAlarm() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Without idling, the broadcast stays queued on the main looper and no request is sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String today() {
        // Uses the same day-first, two-digit pattern that the lastseen values are compared with.
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date());
    }

    @Test
    public void alarmAddsTheDeviceThenOnlyUpdatesLastSeen() {
        nativeFunctions.setAlarm(ctx, "Ann", false);
        fireNextAlarm();

        assertEquals(1, server.rows.size());
        Map<String, String> row = server.rows.get(0);
        assertEquals("Test Phone", row.get("deviceId"));
        assertEquals("Ann", row.get("name"));
        assertEquals(today(), row.get("lastseen"));
        assertEquals("nothing", row.get("review"));
        // The flag is set once the server has accepted the add.
        assertTrue(data.getBoolean("registeredFromService", false));

        // The registered argument is still false, yet this firing sends setLastSeen instead of a
        // second add, so the receiver goes by the registeredFromService flag stored above.
        nativeFunctions.setAlarm(ctx, "Ann", false);
        fireNextAlarm();

        assertEquals(1, server.rows.size());
        // Index 1 is the second request, and the row count staying at 1 shows that no new row was
        // made.
        assertEquals("setLastSeen", server.requests.get(1).get("task"));
        assertEquals(today(), server.requests.get(1).get("lastSeen"));
    }

    @Test
    public void alarmOfARegisteredPlayerSendsLastSeenAndAnErrorLeavesTheFlagUnset() {
        // Passing true skips the add, so the only request is setLastSeen. With no row named Ann,
        // the server answers with an error text.
        nativeFunctions.setAlarm(ctx, "Ann", true);
        fireNextAlarm();

        assertEquals(1, server.requests.size());
        assertEquals("setLastSeen", server.requests.get(0).get("task"));
        assertEquals("Ann", server.requests.get(0).get("name"));
        assertTrue(server.rows.isEmpty());
        // An error answer leaves registeredFromService unset.
        assertFalse(data.getBoolean("registeredFromService", false));
    }

    @Test
    public void registerAddsTheUserOnce() {
        nativeFunctions.setAlarmForReg(ctx, "Bob");
        fireNextAlarm();

        assertEquals(1, server.rows.size());
        assertEquals("Bob", server.rows.get(0).get("name"));
        assertEquals("Test Phone", server.rows.get(0).get("deviceId"));
        assertTrue(nativeFunctions.isAlreadyRegisteredFromService(ctx));

        // Once userReg is set, a second registration round sends nothing and leaves no alarm
        // behind.
        nativeFunctions.setAlarmForReg(ctx, "Bob");
        fireNextAlarm();

        assertEquals(1, server.requests.size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void registerLeavesUserRegUnsetWhenTheServerCantBeReached() {
        // Stopping the server first makes the registration request fail to connect.
        server.stop();
        nativeFunctions.setAlarmForReg(ctx, "Bob");
        fireNextAlarm();

        assertFalse(nativeFunctions.isAlreadyRegisteredFromService(ctx));
    }

    @Test
    public void offlineReceiversTryAgainLater() {
        ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes both receivers treat the device as offline before sending
        // anything.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        long before = System.currentTimeMillis();
        nativeFunctions.setAlarm(ctx, "Ann", false);
        fireNextAlarm();
        nativeFunctions.setAlarmForReg(ctx, "Bob");
        fireNextAlarm();

        assertTrue(server.requests.isEmpty());
        // Each receiver scheduled exactly one retry in place of its report.
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ScheduledAlarm retry : alarms.getScheduledAlarms()) {
            String receiver = shadowOf(retry.operation).getSavedIntent().getComponent().getClassName();
            // Alarm retries after 12 minutes (720000 ms) and Register after 11 minutes (660000
            // ms). Each trigger must fall that long after some moment inside the test.
            long delay = (receiver.equals(Alarm.class.getName()) ? 12 : 11) * 60000L;
            assertTrue(retry.triggerAtTime >= before + delay && retry.triggerAtTime <= System.currentTimeMillis() + delay);
        }
    }
}
