/*
 * Checks the static entry points of nativeFunctions, and Alarm.cancelAlarm, against Robolectric's
 * shadows of the alarm manager, shared preferences, Bluetooth adapter, started activities and
 * toasts. Each test calls the code with the application context and then inspects what the shadows
 * recorded. The alarm tests read the scheduled list afresh through scheduled() and share their
 * wake-up and one-minute checks through assertOneMinuteAhead.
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
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

/** What the game calls on nativeFunctions, and Alarm.cancelAlarm. */
@RunWith(RobolectricTestRunner.class)
public class NativeFunctionsTest {
    /**
     * Every call gets this application context, so its preferences and alarm manager are the ones
     * the tests inspect.
     */
    private final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * Opened by the same name the calls are expected to write to, so it sees the name and flags
     * they store.
     */
    private final SharedPreferences data = ctx.getSharedPreferences("data", Context.MODE_PRIVATE);

    /**
     * Asked anew on each call, so it reflects alarms set or cancelled since the previous call.
     */
    private List<ScheduledAlarm> scheduled() {
        return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private static void assertOneMinuteAhead(ScheduledAlarm alarm, long before, Class<?> receiver) {
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The trigger time must be one minute after some moment inside the call. With before at
        // 1000 ms and this check at 1005 ms, it must lie between 61000 and 61005.
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);
        // The alarm's PendingIntent must target the given receiver, compared by full class name.
        assertEquals(receiver.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void setAlarmStoresNameAndFlagAndSchedulesOneAlarmReport() {
        long before = System.currentTimeMillis();
        nativeFunctions.setAlarm(ctx, "Ann", true);
        // The second identical call must replace the first rather than add to it, as the size
        // check below requires.
        nativeFunctions.setAlarm(ctx, "Ann", true);

        assertEquals("Ann", data.getString("name", null));
        assertTrue(data.getBoolean("registered", false));
        assertEquals(1, scheduled().size());
        assertOneMinuteAhead(scheduled().get(0), before, Alarm.class);
    }

    @Test
    public void cancelAlarmCancelsTheScheduledReport() {
        nativeFunctions.setAlarm(ctx, "Ann", false);
        // A new Alarm object is enough to cancel the alarm, because the test keeps nothing from
        // the setAlarm call.
        new Alarm().cancelAlarm(ctx);

        assertTrue(scheduled().isEmpty());
    }

    @Test
    public void setAlarmForRegStoresNameAndSchedulesOneRegistration() {
        long before = System.currentTimeMillis();
        nativeFunctions.setAlarmForReg(ctx, "Bob");

        assertEquals("Bob", data.getString("name", null));
        assertEquals(1, scheduled().size());
        assertOneMinuteAhead(scheduled().get(0), before, Register.class);
    }

    @Test
    public void isAlreadyRegisteredFromServiceReadsUserReg() {
        // With no userReg stored yet, the answer is false.
        assertFalse(nativeFunctions.isAlreadyRegisteredFromService(ctx));
        // commit writes synchronously, so the next read already sees the flag.
        data.edit().putBoolean("userReg", true).commit();
        assertTrue(nativeFunctions.isAlreadyRegisteredFromService(ctx));
    }

    @Test
    public void getDeviceNameIsTheBluetoothAdaptersName() {
        // The expected device name is whatever the default adapter is called, so setting it here
        // fixes the value.
        BluetoothAdapter.getDefaultAdapter().setName("Test Phone");
        assertEquals("Test Phone", nativeFunctions.getDeviceName());
    }

    @Test
    public void openInStoreViewsTheStorePage() {
        nativeFunctions.openInStore(ctx);

        Intent started = shadowOf(ctx).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.welravo.dualchallenge", started.getDataString());
        // The flags must equal exactly these three, so an extra or a missing flag fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK,
                started.getFlags());
    }

    @Test
    public void showToastShowsALongToast() {
        nativeFunctions.showToast(ctx, "Hello");

        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        // The duration is compared with the LENGTH_LONG constant, not with a time in milliseconds.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
