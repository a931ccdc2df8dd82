/*
 * Reports this device to a stats server when an alarm broadcast arrives. onReceive reads the saved
 * name and two registration flags from the "data" preferences, builds either an add request or a
 * last-seen update, and passes the URL to RetrieveResponse. RetrieveResponse fetches it off the
 * main thread and, on a "{done}" reply, sets registeredFromService so later runs send only
 * last-seen updates. With no network connected, setAlarm schedules this receiver again twelve
 * minutes later. cancelAlarm removes that pending alarm by rebuilding the identical PendingIntent.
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

public class Alarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception here, such as an encoding failure, is only logged; unlike the offline
        // branch it schedules no retry.
        try{
            if(isNetworkAvailable(context)){
                Date c = Calendar.getInstance().getTime();
                SharedPreferences pref = context.getSharedPreferences("data", Context.MODE_PRIVATE);
                // A missing name falls back to the text "null", which is then sent as the name
                // parameter.
                String name = pref.getString("name", "null");
                boolean serverRegistered = pref.getBoolean("registered", false);
                boolean registeredFromService = pref.getBoolean("registeredFromService", false);

                // The date is a two-digit day, a two-digit month and a four-digit year joined by
                // slashes, and it is appended to the query without URL encoding.
                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                String formattedDate = df.format(c);

                String url;
                // The device is identified by its Bluetooth adapter name. String.valueOf turns a
                // null name, or no adapter at all, into the text "null" before encoding.
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                String deviceId = adapter == null ? null : adapter.getName();
                // The add request goes out only while both flags are false; once either is true,
                // each run sends only the last-seen date.
                if(!serverRegistered && !registeredFromService){
                    url = System.getProperty("stats.server", "https://stats.example") + "/statsServer.php?task=add&deviceId=" + URLEncoder.encode(String.valueOf(deviceId), "UTF-8") + "&name="
                            + URLEncoder.encode(name, "UTF-8") + "&lastseen=" + formattedDate + "&review=nothing";
                }else{
                    url = System.getProperty("stats.server", "https://stats.example") + "/statsServer.php?task=setLastSeen&lastSeen="
                            + formattedDate + "&name=" + URLEncoder.encode(name, "UTF-8");
                }
                // The request runs asynchronously, so onReceive returns before any reply arrives
                // and the flag is saved later in onPostExecute.
                new RetrieveResponse(context).execute(url);
            }else{
                // No connection yet: try again later
                setAlarm(context);
            }
        }
        catch(Exception e){
            Log.e("Stats Server", e.toString());
        }
    }

    private void setAlarm(Context context)
    {
        try{
            AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(context, Alarm.class);
            // cancelAlarm must reproduce this request code and target class to find the same
            // PendingIntent.
            PendingIntent pi = PendingIntent.getBroadcast(context, 6171, i, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // 1000 * 60 * 12 = 720000 ms, a twelve-minute delay; setExact is used from KitKat
                // on because set() may be deferred and batched there.
                am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * 60 * 12), pi);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * 60 * 12), pi);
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
        // getActiveNetworkInfo returns null when no network is active, so the null check must come
        // before isConnected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Blocking fetch that returns the joined body on HTTP 200, an empty string on other status
     * codes, and the exception message on failure, which may be null.
     */
    private String getResponseText(String stringUrl) {
        String json = null;
        try{
            StringBuilder response  = new StringBuilder();
            URL url = new URL(stringUrl);
            HttpURLConnection httpconn = (HttpURLConnection)url.openConnection();
            if(httpconn.getResponseCode()==HttpURLConnection.HTTP_OK)
            {
                BufferedReader input = new BufferedReader(new InputStreamReader(httpconn.getInputStream()),8192);
                String strLine = null;
                while ((strLine = input.readLine()) != null)
                {
                    response.append(strLine);
                }
                input.close();
            }
            json = response.toString();
        }catch (Exception e) { Log.e("Unity",e.toString()); json = e.getMessage();}
        return json;
    }

    class RetrieveResponse extends AsyncTask<String, String, String> {

        private Exception exception;

        /**
         * The context is held weakly so the pending task does not keep it alive; if it has been
         * collected, the reply is dropped and the flag stays unset, so the next run sends the add
         * request again.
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
                // Any status other than 200 leaves the body empty, so an empty string is returned
                // and onPostExecute changes nothing.
                if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader input = new BufferedReader(new InputStreamReader(httpconn.getInputStream()), 8192);
                    String strLine = null;
                    while ((strLine = input.readLine()) != null) {
                        // Lines are joined without separators, so a reply of "{done}" followed by
                        // a newline still matches exactly.
                        response.append(strLine);
                    }
                    input.close();
                }
                return response.toString();
            } catch (Exception e) {
                this.exception = e;

                // Returning the exception text rather than null keeps result non-null for the
                // equals call in onPostExecute.
                return e.toString();
            } finally {
                // Releases the connection and its stream, also when reading fails.
                if (httpconn != null) httpconn.disconnect();
            }
        }

        protected void onPostExecute(String result) {
            Context ctx = contextRef.get();
            // Only the exact reply "{done}" counts as success; commit writes synchronously, so the
            // flag is stored before this returns.
            if(result.equals("{done}") && ctx != null){
                SharedPreferences pref = ctx.getSharedPreferences("data", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("registeredFromService", true);
                editor.commit();
            }
        }
    }


    public void cancelAlarm(Context context)
    {
        Intent intent = new Intent(context, Alarm.class);
        // Flags 0 with the same request code and target as setAlarm make getBroadcast return the
        // matching PendingIntent, so cancel removes the scheduled retry.
        PendingIntent sender = PendingIntent.getBroadcast(context, 6171, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        Log.e("Stats Server", "Stopped Broadcast service");
    }
}
