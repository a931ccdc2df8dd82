/*
 * Registers the user with a stats server once, when a broadcast reaches this receiver. onReceive
 * does nothing if the userReg flag is already set. Otherwise it sends an add request built from
 * the device's Bluetooth name, the saved name and the current date through RetrieveResponse. A
 * "{done}" reply to that request sets userReg, so later broadcasts do nothing. With no connection,
 * setAlarmForReg schedules this receiver again eleven minutes later, and each offline attempt
 * schedules the next.
 */
package com.welravo.dualchallenge;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Register extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("Stats Server", "Received Register");
        SharedPreferences pref = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // This receiver's success writes only userReg, not the registered or registeredFromService
        // flags that Alarm checks.
        boolean registered = pref.getBoolean("userReg", false);
        if(!registered) {
            Log.e("Stats Server", "userReg false");
            String name = pref.getString("name", "null");

            if (isNetworkAvailable(context)) {
                try {
                    Date c = Calendar.getInstance().getTime();

                    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                    String formattedDate = df.format(c);

                    String url;
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    // With no adapter, or a null adapter name, String.valueOf yields the text
                    // "null", which is then encoded as the deviceId.
                    String deviceId = adapter == null ? null : adapter.getName();
                    url = System.getProperty("stats.server", "https://stats.example") + "/statsServer.php?task=add&deviceId=" + URLEncoder.encode(String.valueOf(deviceId), "UTF-8") + "&name="
                                + URLEncoder.encode(name, "UTF-8") + "&lastseen=" + formattedDate + "&review=nothing";
                    new RetrieveResponse(context).execute(url);
                } catch (Exception e) {
                    Log.e("Stats Server", "Errror: " + e.toString());
                }
            } else {
                Log.e("Stats Server", "no network");
                // No connection yet: try again later
                setAlarmForReg(context, name);
            }
        }
    }

    /**
     * Static and public so it can be called without an instance. Request code 1716 and the
     * Register target keep this alarm separate from the one Alarm schedules with 6171, so neither
     * replaces the other.
     */
    public static void setAlarmForReg(Context context, String name)
    {
        try{
            SharedPreferences pref = context.getSharedPreferences("data", Context.MODE_PRIVATE);
            pref.edit();
            AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(context, Register.class);
            PendingIntent pi = PendingIntent.getBroadcast(context, 1716, i, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // 60000 * 11 = 660000 ms, an eleven-minute delay; setExact is used from KitKat on,
                // where set() may be deferred.
                am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (60000 * 11), pi);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (60000 * 11), pi);
            }
        }
        catch(Exception e){
            Log.e("Stats Server", e.toString());
        }
    }


    private boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    class RetrieveResponse extends AsyncTask<String, String, String> {

        private Exception exception;

        /**
         * A weak reference lets the context be collected while the request runs; if it is gone
         * when the reply arrives, userReg stays false and the next broadcast sends the add request
         * again.
         */
        private WeakReference<Context> contextRef;

        public RetrieveResponse(Context context) {
            contextRef = new WeakReference<>(context);
        }

        protected String doInBackground(String... urls) {
            HttpURLConnection httpconn = null;
            try {
                StringBuilder response = new StringBuilder();
                URL url = new URL(urls[0]);
                httpconn = (HttpURLConnection) url.openConnection();
                // A non-200 status leaves the body empty, so the empty string never matches
                // "{done}".
                if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader input = new BufferedReader(new InputStreamReader(httpconn.getInputStream()), 8192);
                    String strLine = null;
                    while ((strLine = input.readLine()) != null) {
                        response.append(strLine);
                    }
                    input.close();
                }
                return response.toString();
            } catch (Exception e) {
                this.exception = e;

                // The exception text keeps result non-null, so the equals call in onPostExecute
                // cannot fail on a network error.
                return e.toString();
            } finally {
                // Releases the connection and its stream, also when reading fails.
                if (httpconn != null) httpconn.disconnect();
            }
        }

        protected void onPostExecute(String result) {
            Context ctx = contextRef.get();
            // Only the exact joined reply "{done}" marks success, and commit stores userReg
            // synchronously before this returns.
            if (result.equals("{done}") && ctx != null) {
                Log.e("Stats Server", "Done received");
                SharedPreferences pref = ctx.getSharedPreferences("data", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("userReg", true);
                editor.commit();
            }
        }
    }
}
