/*
 * Stores a player name and a registration flag in the private "data" preferences, then schedules a
 * one-shot broadcast to the Alarm or Register receiver one minute later. It also opens the store
 * page, reads a stored flag, returns the Bluetooth adapter name and shows toasts. The static
 * helpers take their own Context, while the shared instance only keeps the one passed to
 * setContext.
 */
package com.welravo.dualchallenge;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

public class nativeFunctions
{
	public static nativeFunctions instance = null;

	public Context ctx;

	/**
	 * Creates the shared instance on the first call and returns it after that, unless the
	 * constructor has since run again.
	 */
	public static nativeFunctions instance()
	{
		if (instance == null)
		{
			instance = new nativeFunctions();
		}

		return instance;
	}

	/**
	 * Each construction overwrites the static instance, so instance() returns the newest object.
	 */
	public nativeFunctions()
	{
		instance = this;
	}

	public void setContext(Context ctx)
	{
		this.ctx = ctx;
	}

	public static void setAlarm(Context context, String name, boolean serverRegistered)
	{
		try
		{
			// The preferences are committed before the alarm is set, so the values are on disk
			// before the broadcast can fire.
			SharedPreferences pref = context.getSharedPreferences("data", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			if (!serverRegistered)
				editor.putBoolean("registered", false);
			else
				editor.putBoolean("registered", true);

			editor.putString("name", name);
			editor.commit();

			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent(context, Alarm.class);
			// Request code 6171 keeps this PendingIntent apart from the Register one (1716). An
			// equal PendingIntent replaces a pending alarm, so repeated calls reschedule it
			// instead of adding another.
			PendingIntent pi = PendingIntent.getBroadcast(context, 6171, i, 0);

			// From KitKat on, set is inexact, so setExact is used to wake the device 60000 ms
			// (1000*60) from now.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000*60, pi);
			}
			else
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+1000*60, pi);
		}
		catch (Exception e)
		{
			// Failures are only logged: the caller gets no signal, and the alarm may not be
			// scheduled.
			Log.e("goodONE Server", e.toString());
		}
	}

	public static void setAlarmForReg(Context context, String name)
	{
		try
		{
			SharedPreferences pref = context.getSharedPreferences("data", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();

			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent(context, Register.class);

			editor.putString("name", name);
			editor.commit();

			PendingIntent pi = PendingIntent.getBroadcast(context, 1716, i, 0);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000*60, pi);
			} else
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+1000*60, pi);
		}
		catch (Exception e)
		{
			Log.e("goodONE Server", e.toString());
		}
	}

	public static void openInStore(Context ctx) {
		String market_uri = "https://play.google.com/store/apps/details?id=com.welravo.dualchallenge";
		Intent intent = new Intent(Intent.ACTION_VIEW); 
		intent.setData(Uri.parse(market_uri));	
		// NEW_TASK is required because ctx may not be an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP |
		Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	/**
	 * Returns the "userReg" flag from the same preferences, or false if it was never stored.
	 */
	public static boolean isAlreadyRegisteredFromService(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences("data", Context.MODE_PRIVATE);

		return pref.getBoolean("userReg", false);

	}

	public static String getDeviceName() {
		BluetoothAdapter mydevice = BluetoothAdapter.getDefaultAdapter();

		return mydevice.getName();
	}

	public static void showToast(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
	}
}
