/*
 * Runs as a sticky foreground Android service that keeps the app's local JSON files and SQLite
 * database in step with a remote API, using two long-lived threads and one shared Volley queue.
 * The first thread wakes after one second and then every five minutes. It reads the login record,
 * refreshes the server lists into JSON files, marks newly shared files in new_files, and uploads
 * pending attendance and inspection records with their photos. The second thread downloads every
 * referenced file or photo not yet in app_data, then sleeps a minute. Both threads and the Volley
 * callbacks share the pending-id lists and the files on disk.
 */
package it.bravalor.fit_sicim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in fields because the two Runnables and the many anonymous Volley listeners all read
 * and change it. The Runnables run on their own threads. Listeners of a queue built by
 * Volley.newRequestQueue are delivered on the main thread, so the same lists are touched from both
 * sides.
 */
public class Sincronizzazione extends Service {

    private static String LOG_TAG = "Sincronizzazione";
    /**
     * Both threads are created once in onCreate. A Java Thread can be started only once, which is
     * why every start below is guarded by a check for State.NEW.
     */
    private Thread backgroundThread, backgroundThread2;
    /**
     * Reset to zero when the sync thread is first started. It is then raised once for every row
     * read from attendance_to_upload in every cycle, so it counts rows seen across cycles, not
     * distinct records.
     */
    private int uploadCount = 0;
    /**
     * Snapshot of fileshare.json taken just before the fileshare list is requested again. The
     * response listener compares the fresh list against it to find new and changed entries. When
     * the file is missing or unreadable the snapshot is empty, and every fetched entry then counts
     * as new.
     */
    private ArrayList<HashMap<String, String>> last_fileshare;

    private String url = "http://sync.example/insert_data2.php";
    /**
     * Base for every API path. It is also the base for the server-relative file paths found in the
     * JSON records, which are appended as they stand to build download URLs.
     */
    private String link = "http://api.example";

    private boolean finished = true;
    private String plat_ver = "";
    private String device_id = "";
    private String app_uid = "";
    /**
     * Sent as App_version in the metadata of every upload and as appversion in the query of every
     * read.
     */
    private String app_ver ="1.6.2";
    /**
     * User level, read from Referente_livello on each cycle. Shared files whose Fileshare_livello
     * is above it are not marked as new. Example: with ref_level 2, an entry at level 3 is skipped
     * and one at level 2 is recorded.
     */
    private int ref_level = 0;
    /**
     * Bookkeeping list for downloads. The download loop scans it before queuing a request, and the
     * failure paths of each download remove the entry whose value is their rif_scarico.
     */
    private ArrayList<String> sto_scaricando = new ArrayList<String>();
    /**
     * Ids of attendance records waiting for upload, gathered from attendance_to_upload. An id
     * leaves this list only when the server answers 200 for it. Any other outcome keeps it, so it
     * is posted again in a later cycle.
     */
    ArrayList<String> attendance_da_caricare = new ArrayList<String>();
    /**
     * Ids whose upload request is queued and not yet answered. The cycle skips these ids so that a
     * record still pending from an earlier cycle is not posted a second time. Every outcome of the
     * request (200, other code, or error) removes the id again.
     */
    ArrayList<String> processi_attendance_da_caricare = new ArrayList<String>();
    /**
     * Same pair of pending and in-flight lists for new inspections. They are filled from
     * walkabout_to_upload and posted to inspection/create.php.
     */
    ArrayList<String> inspection_da_caricare = new ArrayList<String>();
    ArrayList<String> processi_inspection_da_caricare = new ArrayList<String>();
    /**
     * Same pair for edited inspections. They are filled from walkabout_to_update and posted to
     * inspection/update.php.
     */
    ArrayList<String> inspection_da_caricare2 = new ArrayList<String>();
    ArrayList<String> processi_inspection_da_caricare2 = new ArrayList<String>();
    /**
     * True while the download thread is inside a pass. The pass sets it on entry and clears it at
     * the end, and the code resets it to false just before that thread is started.
     */
    private boolean sto_scaricando_file=false;
    /**
     * Single Volley queue shared by all list reads, uploads and downloads. It is created in
     * onCreate and stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    private String NOTIF_CHANNEL_ID = "1";

    /**
     * Only builds the two threads and the queue. Nothing runs until onStartCommand starts the
     * threads, so a service that is created but never started does no syncing.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        backgroundThread = new Thread(myTask);
        backgroundThread2 = new Thread(myTask2);
        requestQueue = Volley.newRequestQueue(getThis());

    }

    @Override
    public void onRebind(Intent arg) {
        super.onRebind(arg);
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again after
     * all have unbound.
     */
    @Override
    public boolean onUnbind(Intent arg) {
        return true;
    }

    /**
     * Interrupting a thread makes its current or next Thread.sleep throw InterruptedException.
     * Every sleep in both loops returns when that happens, which ends the thread. Stopping the
     * queue halts its dispatchers, so requests still waiting in it are not sent.
     */
    @Override
    public void onDestroy() {
        backgroundThread.interrupt();
        backgroundThread2.interrupt();
        requestQueue.stop();
        // Sends a broadcast with this action before the service goes away. onTaskRemoved,
        // onLowMemory and onTrimMemory send the same action.
        Intent broadcastIntent = new Intent("YouWillNeverKillMe");
        sendBroadcast(broadcastIntent);
        super.onDestroy();
    }

    /**
     * Called when the user removes the app's task. This method only sends the broadcast; it does
     * not interrupt the threads itself.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent broadcastIntent = new Intent("YouWillNeverKillMe");
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onLowMemory(){
        Intent broadcastIntent = new Intent("YouWillNeverKillMe");
        sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts at every trim level, because level is not checked.
     */
    @Override
    public void onTrimMemory(int level){
        Intent broadcastIntent = new Intent("YouWillNeverKillMe");
        sendBroadcast(broadcastIntent);
    }

    /**
     * Returning null means clients cannot bind, so the service is driven only through start
     * commands.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Called on every start command, including the system's restart of a sticky service. It posts
     * the foreground notification each time, but starts each thread only on the first call.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Posting the notification again on each start replaces the one with the same id 1, so
        // repeated starts leave a single notification.
        startForeground();

        if(backgroundThread.getState()==Thread.State.NEW) {
            backgroundThread.start();
            uploadCount = 0;
        }
        if(backgroundThread2.getState()==Thread.State.NEW) {
            // Clearing the flag before the start lets the first pass of the download loop run at
            // once instead of waiting a minute.
            sto_scaricando_file=false;
            backgroundThread2.start();
        }

        // START_STICKY asks the system to recreate the service after it kills it. The intent may
        // then be null, which has no effect here because this method only passes it on to super.
        return START_STICKY;
    }
    /**
     * Notification channels exist only from Android O onward. On older versions the method returns
     * "0", and NotificationCompat ignores the channel id there. On O and later, any existing
     * channel with this id is deleted and created again with high importance and no badge. The
     * method returns its id.
     */
    private String createNotificationChannel() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String channelId=NOTIF_CHANNEL_ID;
            String channelName = "Sinc operations";
            String channelDescription = "Service that alows to sinc all the data in background!";
            int channelPriotity = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, channelPriotity);
            channel.setDescription(channelDescription);
            channel.setShowBadge(false);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.deleteNotificationChannel(channel.getId());
            manager.createNotificationChannel(channel);
            channel.setSound(null,null);
            return channel.getId();
        }else{
            return "0";
        }
    }

    /**
     * Builds an ongoing notification that opens MainActivity when tapped, then passes it with id 1
     * to the platform's Service.startForeground overload, which keeps the service in the
     * foreground state. The call at the end resolves to the platform method, not to this
     * no-argument helper.
     */
    private void startForeground(){
        String channelId = createNotificationChannel();

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,0,new Intent(
                        this,MainActivity.class),0);
        Notification notification = new NotificationCompat.Builder(getThis(), channelId)
                .setOngoing(true)
                .setSound(null)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Service is running background")
                .setContentIntent(pendingIntent)
                .build();

        startForeground(1,notification);
    }

    /**
     * Starts the download thread only if it has never been started. Once that thread is running,
     * this call just prints the two thread states, and the thread's own one-minute loop does the
     * work.
     */
    private void scaricaFile() {
        System.out.println(backgroundThread.isAlive()+" && "+(backgroundThread2.getState()==Thread.State.NEW));

        if(backgroundThread2.getState()==Thread.State.NEW) {
            sto_scaricando_file=false;
            backgroundThread2.start();
        }
    }

    /**
     * Sync loop. It sleeps, loads the login record and, when one exists, reads the device identity
     * and pending ids from SQLite. It then queues the list refreshes and one upload per pending id
     * not already in flight. Every request is asynchronous, so the loop goes back to sleep without
     * waiting for any answer.
     */
    private Runnable myTask = new Runnable() {
        public void run() {
            boolean firstTime=true;
            while (true) {
                // the first sync starts after one second, then every five minutes
                if(firstTime){
                    long futureTime = System.currentTimeMillis() + 1000;
                    try {
                        Thread.sleep(futureTime - System.currentTimeMillis());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt from onDestroy ends the sync thread here; the same holds
                        // for the five-minute sleep below.
                        return;
                    }
                    firstTime=false;
                }else{
                    long futureTime = System.currentTimeMillis() + 300000;
                    try {
                        Thread.sleep(futureTime - System.currentTimeMillis());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }

                // Each of these keys must be present in the autenticazione records.
                // loadHashFromJSONFile stops at the first missing key and returns whatever it
                // collected before that point.
                ArrayList<String> session_keys = new ArrayList<String>();
                session_keys.add("apikey");
                session_keys.add("Referente_id");
                session_keys.add("Referente_cognome");
                session_keys.add("Referente_nome");
                session_keys.add("Referente_mansione");
                session_keys.add("Referente_email");
                session_keys.add("Referente_telefono");
                session_keys.add("Referente_livello");
                session_keys.add("Referente_hse_score");
                session_keys.add("Referente_news_counter");
                // A null last argument makes the method read login.json from app_data. If the file
                // is missing, for instance after a 401 or 404 answer deleted it, the map is empty
                // and the whole cycle is skipped until the file appears again.
                HashMap<String, String> userdata = loadHashFromJSONFile("login.json", "autenticazione", session_keys,null);
                //check if i got any data
                if(userdata.size()>0) {
                    // parseInt throws NumberFormatException for a missing or non-numeric level.
                    // Nothing in this loop catches it, so such a value would end the sync thread.
                    ref_level = Integer.parseInt(userdata.get("Referente_livello"));
                    Log.v(LOG_TAG,"AGGIORNO");
                    // One connection serves every read in this cycle and is closed before any
                    // request is queued. The listeners and the upload loops open their own
                    // connections later.
                    SQLiteDatabase db2 = SQLiteDatabase.openDatabase("/data/user/0/it.bravalor.fit_sicim/app_data/fit_sicim.db", null, SQLiteDatabase.OPEN_READWRITE);
                    // Each identity table is read only for the dati column of its first row. If a
                    // table is empty, the field keeps its value from the previous cycle, or "" on
                    // the first cycle.
                    Cursor plat_version_c = db2.rawQuery("SELECT * FROM plat_version", null);
                    if (plat_version_c != null && plat_version_c.moveToFirst()) {
                        plat_version_c.moveToFirst();
                        plat_ver = plat_version_c.getString(plat_version_c.getColumnIndex("dati"));
                    }
                    plat_version_c.close();
                    Cursor dev_id_c = db2.rawQuery("SELECT * FROM deviceID", null);
                    if (dev_id_c != null && dev_id_c.moveToFirst()) {
                        dev_id_c.moveToFirst();
                        device_id = dev_id_c.getString(dev_id_c.getColumnIndex("dati"));
                    }
                    dev_id_c.close();
                    Cursor appuid_c = db2.rawQuery("SELECT * FROM appuid", null);
                    if (appuid_c != null && appuid_c.moveToFirst()) {
                        appuid_c.moveToFirst();
                        app_uid = appuid_c.getString(appuid_c.getColumnIndex("dati"));
                    }
                    appuid_c.close();


                    // Copies every dati value of attendance_to_upload into attendance_da_caricare,
                    // skipping values already there. This keeps ids in memory across cycles
                    // without repeats. Example: rows 5, 8, 5 with an empty list leave [5, 8], and
                    // the next cycle with the same rows adds nothing.
                    Cursor record_da_caricare_appello = db2.rawQuery("SELECT * FROM attendance_to_upload", null);
                    if (record_da_caricare_appello != null && record_da_caricare_appello.moveToFirst()) {
                        record_da_caricare_appello.moveToFirst();
                        boolean last_row = false;
                        boolean trovato = false;
                        for (int i = 0; i < attendance_da_caricare.size(); i++) {
                            if (attendance_da_caricare.get(i).compareTo(record_da_caricare_appello.getString(record_da_caricare_appello.getColumnIndex("dati"))) == 0)
                                trovato = true;
                        }
                        if (trovato == false)
                            attendance_da_caricare.add(record_da_caricare_appello.getString(record_da_caricare_appello.getColumnIndex("dati")));
                        // The rows are walked by checking isLast before each moveToNext. A table
                        // with one row therefore runs only the block above.
                        last_row = record_da_caricare_appello.isLast();
                        uploadCount++;
                        while (last_row == false) {
                            record_da_caricare_appello.moveToNext();
                            trovato = false;
                            for (int i = 0; i < attendance_da_caricare.size(); i++) {
                                if (attendance_da_caricare.get(i).compareTo(record_da_caricare_appello.getString(record_da_caricare_appello.getColumnIndex("dati"))) == 0)
                                    trovato = true;
                            }
                            if (trovato == false)
                                attendance_da_caricare.add(record_da_caricare_appello.getString(record_da_caricare_appello.getColumnIndex("dati")));
                            last_row = record_da_caricare_appello.isLast();
                            uploadCount++;
                        }
                    }
                    record_da_caricare_appello.close();

                    // Same gathering for new inspections, from walkabout_to_upload into
                    // inspection_da_caricare.
                    Cursor record_da_caricare_inspection = db2.rawQuery("SELECT * FROM walkabout_to_upload", null);
                    if (record_da_caricare_inspection != null && record_da_caricare_inspection.moveToFirst()) {
                        record_da_caricare_inspection.moveToFirst();
                        boolean last_row = false;
                        boolean trovato = false;
                        for (int i = 0; i < inspection_da_caricare.size(); i++) {
                            if (inspection_da_caricare.get(i).compareTo(record_da_caricare_inspection.getString(record_da_caricare_inspection.getColumnIndex("dati"))) == 0)
                                trovato = true;
                        }
                        if (trovato == false)
                            inspection_da_caricare.add(record_da_caricare_inspection.getString(record_da_caricare_inspection.getColumnIndex("dati")));
                        last_row = record_da_caricare_inspection.isLast();
                        while (last_row == false) {
                            record_da_caricare_inspection.moveToNext();
                            trovato = false;
                            for (int i = 0; i < inspection_da_caricare.size(); i++) {
                                if (inspection_da_caricare.get(i).compareTo(record_da_caricare_inspection.getString(record_da_caricare_inspection.getColumnIndex("dati"))) == 0)
                                    trovato = true;
                            }
                            if (trovato == false)
                                inspection_da_caricare.add(record_da_caricare_inspection.getString(record_da_caricare_inspection.getColumnIndex("dati")));
                            last_row = record_da_caricare_inspection.isLast();
                        }
                    }
                    record_da_caricare_inspection.close();

                    // Same gathering for edited inspections, from walkabout_to_update into
                    // inspection_da_caricare2. Their content is read later from
                    // walkabout_to_update2, keyed by the same id.
                    Cursor record_da_aggiornare_inspection = db2.rawQuery("SELECT * FROM walkabout_to_update", null);
                    if (record_da_aggiornare_inspection != null && record_da_aggiornare_inspection.moveToFirst()) {
                        record_da_aggiornare_inspection.moveToFirst();
                        boolean last_row = false;
                        boolean trovato = false;
                        for (int i = 0; i < inspection_da_caricare2.size(); i++) {
                            if (inspection_da_caricare2.get(i).compareTo(record_da_aggiornare_inspection.getString(record_da_aggiornare_inspection.getColumnIndex("dati"))) == 0)
                                trovato = true;
                        }
                        if (trovato == false)
                            inspection_da_caricare2.add(record_da_aggiornare_inspection.getString(record_da_aggiornare_inspection.getColumnIndex("dati")));
                        last_row = record_da_aggiornare_inspection.isLast();
                        while (last_row == false) {
                            record_da_aggiornare_inspection.moveToNext();
                            trovato = false;
                            for (int i = 0; i < inspection_da_caricare2.size(); i++) {
                                if (inspection_da_caricare2.get(i).compareTo(record_da_aggiornare_inspection.getString(record_da_aggiornare_inspection.getColumnIndex("dati"))) == 0)
                                    trovato = true;
                            }
                            if (trovato == false)
                                inspection_da_caricare2.add(record_da_aggiornare_inspection.getString(record_da_aggiornare_inspection.getColumnIndex("dati")));
                            last_row = record_da_aggiornare_inspection.isLast();
                        }
                    }
                    record_da_aggiornare_inspection.close();

                    db2.close();

                    // Identity block sent under autenticazione in every upload file. The values
                    // are concatenated into the JSON text as they stand.
                    String metaData = "{" +
                            "\"apikey\": \"" + userdata.get("apikey")+"\", "+
                            "\"App_unique_id\":\""+app_uid+"\", "+
                            "\"App_version\":\""+app_ver+"\", "+
                            "\"Device_version\":\""+plat_ver+"\", "+
                            "\"Device_imei\":\""+device_id+"\""+
                            "}";

                    // Query string appended to every read URL, including the ones re-sent from
                    // upload listeners. The values are placed into it as they stand.
                    String api_params="apikey="+userdata.get("apikey")+
                            "&appuid="+app_uid+
                            "&appversion="+app_ver+
                            "&deviceimei="+device_id+
                            "&deviceversion="+plat_ver;

                    // All twenty keys are required in every fileshare record. A record missing one
                    // ends the parse, so that record and every later one are left out of the list.
                    ArrayList<String> keys_arr = new ArrayList<String>();
                    keys_arr.add("Fileshare_id");
                    keys_arr.add("Fileshare_tipo");
                    keys_arr.add("Fileshare_livello");
                    keys_arr.add("Fileshare_lingua");
                    keys_arr.add("Fileshare_titolo");
                    keys_arr.add("Fileshare_descrizione");
                    keys_arr.add("Fileshare_nome");
                    keys_arr.add("Fileshare_estensione");
                    keys_arr.add("Fileshare_dimensione");
                    keys_arr.add("Fileshare_percorso");
                    keys_arr.add("Fileshare_thumb");
                    keys_arr.add("Fileshare_thumb_percorso");
                    keys_arr.add("Fileshare_ord");
                    keys_arr.add("Fileshare_pubblicato");
                    keys_arr.add("Fileshare_cestinato");
                    keys_arr.add("Fileshare_data_caricamento");
                    keys_arr.add("Fileshare_data_modifica");
                    keys_arr.add("Fileshare_c_id");
                    keys_arr.add("Fileshare_c_nome");
                    keys_arr.add("Fileshare_c_descrizione");

                    // The snapshot has to be read here, before the listener below overwrites
                    // fileshare.json with the server answer. Taken afterwards, it would equal the
                    // new list and no entry would show as new or changed.
                    last_fileshare = loadHashFromJSONFile2("fileshare.json", "records", keys_arr);


                    // Volley runs this listener on the main thread once the list arrives.
                    // Everything inside it, database writes included, happens there, after this
                    // loop has already moved on.
                    StringRequest stringRequest = new StringRequest(Request.Method.GET, link + "/API/v1.4/fileshare/read.php?" + api_params,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {

                                    // A successful read carries no ResponseCode field, so null
                                    // means the body is data: it is saved and compared. A
                                    // ResponseCode of 401 or 404 deletes login.json, which stops
                                    // later cycles at the userdata check. Any other code is
                                    // ignored.
                                    String p_code = loadFiledFromJSONString(response, "ResponseCode");
                                    if (p_code == null) {
                                        ArrayList<HashMap<String, String>> new_data;
                                        // The response is written first and then parsed back from
                                        // disk by the same reader used for the snapshot, so both
                                        // lists have the same shape and key set.
                                        writeToFile(response,"/data/user/0/it.bravalor.fit_sicim/app_data/","fileshare.json");
                                        ArrayList<String> keys_arr = new ArrayList<String>();
                                        keys_arr.add("Fileshare_id");
                                        keys_arr.add("Fileshare_tipo");
                                        keys_arr.add("Fileshare_livello");
                                        keys_arr.add("Fileshare_lingua");
                                        keys_arr.add("Fileshare_titolo");
                                        keys_arr.add("Fileshare_descrizione");
                                        keys_arr.add("Fileshare_nome");
                                        keys_arr.add("Fileshare_estensione");
                                        keys_arr.add("Fileshare_dimensione");
                                        keys_arr.add("Fileshare_percorso");
                                        keys_arr.add("Fileshare_thumb");
                                        keys_arr.add("Fileshare_thumb_percorso");
                                        keys_arr.add("Fileshare_ord");
                                        keys_arr.add("Fileshare_pubblicato");
                                        keys_arr.add("Fileshare_cestinato");
                                        keys_arr.add("Fileshare_data_caricamento");
                                        keys_arr.add("Fileshare_data_modifica");
                                        keys_arr.add("Fileshare_c_id");
                                        keys_arr.add("Fileshare_c_nome");
                                        keys_arr.add("Fileshare_c_descrizione");
                                        new_data = loadHashFromJSONFile2("fileshare.json", "records", keys_arr);

                                        if (new_data.size() > 0) {
                                            for (int j = 0; j < new_data.size(); j++) {
                                                boolean trovato = false;
                                                boolean da_aggiornare = false;
                                                if (last_fileshare.size() > 0) {
                                                    for (int i = 0; i < last_fileshare.size(); i++) {
                                                        // Entries are matched by Fileshare_id. A different
                                                        // Fileshare_data_modifica means the server copy was
                                                        // updated since the snapshot.
                                                        if (new_data.get(j).get("Fileshare_id").compareTo(last_fileshare.get(i).get("Fileshare_id")) == 0) {
                                                            if (new_data.get(j).get("Fileshare_data_modifica").compareTo(last_fileshare.get(i).get("Fileshare_data_modifica")) != 0) {
                                                                // da_aggiornare is set only for a changed entry
                                                                // whose tipo is not F and that passes the category
                                                                // id checks. Such an entry is marked new again below
                                                                // even though its id was already known.
                                                                if (new_data.get(j).get("Fileshare_tipo").compareTo("F") != 0 && new_data.get(j).get("Fileshare_c_id") != "null" && new_data.get(j).get("Fileshare_c_id") != null)
                                                                    da_aggiornare = true;
                                                                // the changed file is removed so that it is downloaded again
                                                                String fname = new_data.get(j).get("Fileshare_id") + "_" + new_data.get(j).get("Fileshare_nome") + "." + new_data.get(j).get("Fileshare_estensione");
                                                                File f = new File("/data/user/0/it.bravalor.fit_sicim/app_data/" + fname);
                                                                // The delete happens only when the name, which is
                                                                // built from server fields, resolves inside
                                                                // app_data. The missing file is then fetched again
                                                                // by the download loop on its next pass.
                                                                if (f.exists() && isInsideAppData(f))
                                                                    f.delete();
                                                            }
                                                            // trovato is set for any id match, changed or not.
                                                            // Only ids absent from the snapshot therefore count
                                                            // as brand new.
                                                            trovato = true;
                                                        }
                                                    }
                                                }

                                                // new files, and changed files in a category, visible at the user's level are marked as new
                                                if ((trovato == false || da_aggiornare) && Integer.parseInt(new_data.get(j).get("Fileshare_livello")) <= ref_level) {
                                                    // Upsert into new_files keyed by id: an existing row
                                                    // gets the current category id, otherwise the pair
                                                    // (id, category id) is inserted. Example on a first
                                                    // run with no snapshot: every entry at or below
                                                    // ref_level is inserted.
                                                    SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/user/0/it.bravalor.fit_sicim/app_data/fit_sicim.db", null, SQLiteDatabase.OPEN_READWRITE);
                                                    Cursor new_files_c = db.rawQuery("SELECT * FROM new_files WHERE id=?;", new String[]{new_data.get(j).get("Fileshare_id")});
                                                    if (new_files_c != null && new_files_c.moveToFirst()) {
                                                        db.execSQL("UPDATE new_files SET categoria=? WHERE id=?;", new Object[]{new_data.get(j).get("Fileshare_c_id"), new_data.get(j).get("Fileshare_id")});
                                                    }else {
                                                        db.execSQL("INSERT INTO new_files VALUES(?, ?)", new Object[]{new_data.get(j).get("Fileshare_id"), new_data.get(j).get("Fileshare_c_id")});
                                                    }
                                                    new_files_c.close();
                                                    db.close();

                                                }
                                            }
                                            // entries no longer in the shared files list are removed
                                            SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/user/0/it.bravalor.fit_sicim/app_data/fit_sicim.db", null, SQLiteDatabase.OPEN_READWRITE);
                                            // Here trovato starts true for each row and turns
                                            // false when the row's id appears in the new list.
                                            // True therefore means the row is stale, and it is
                                            // deleted. Example: new_files holds 3 and 9 and the
                                            // list has only 3, so row 9 is deleted.
                                            Cursor new_files_c = db.rawQuery("SELECT * FROM new_files", null);
                                            if (new_files_c != null && new_files_c.moveToFirst()) {
                                                boolean trovato = true;
                                                for (int i = 0; i < new_data.size(); i++) {
                                                    if (new_files_c.getString(new_files_c.getColumnIndex("id")).compareTo(new_data.get(i).get("Fileshare_id")) == 0)
                                                        trovato = false;
                                                }
                                                if (trovato)
                                                    db.execSQL("DELETE FROM new_files WHERE id=?;", new Object[]{new_files_c.getString(new_files_c.getColumnIndex("id"))});
                                                boolean last_row = new_files_c.isLast();
                                                while (last_row == false) {
                                                    new_files_c.moveToNext();
                                                    trovato = true;
                                                    for (int i = 0; i < new_data.size(); i++) {
                                                        if (new_files_c.getString(new_files_c.getColumnIndex("id")).compareTo(new_data.get(i).get("Fileshare_id")) == 0)
                                                            trovato = false;
                                                    }
                                                    if (trovato)
                                                        db.execSQL("DELETE FROM new_files WHERE id=?;", new Object[]{new_files_c.getString(new_files_c.getColumnIndex("id"))});
                                                    last_row = new_files_c.isLast();
                                                }
                                            }
                                            new_files_c.close();
                                            db.close();
                                        } else {
                                            // An empty list, which comes from an empty array or
                                            // from a body that does not parse as expected, clears
                                            // new_files entirely.
                                            SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/user/0/it.bravalor.fit_sicim/app_data/fit_sicim.db", null, SQLiteDatabase.OPEN_READWRITE);
                                            db.execSQL("DELETE FROM new_files WHERE 1;");
                                            db.close();
                                        }
                                        // Asks for the download thread. Once that thread is
                                        // running, this call does nothing.
                                        scaricaFile();
                                    } else if (p_code.compareTo("401") == 0 || p_code.compareTo("404") == 0) {
                                        File file = new File("/data/user/0/it.bravalor.fit_sicim/app_data/login.json");
                                        file.delete();
                                    }
                                }
                            }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });

                    requestQueue.add(stringRequest);
                    // The inspection, cantieri, inspection questions and meeting lists are fetched
                    // the same way. Each success overwrites its own JSON file: walkabout,
                    // cantieri, walkabout_domande or attendance. A 401 or 404 on any of them
                    // deletes login.json. Network errors are ignored, so the old files stay until
                    // the next cycle.
                    StringRequest walkabout_request = new StringRequest(Request.Method.GET, link + "/API/v1.4/inspection/read.php?" + api_params,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {

                                    String p_code = loadFiledFromJSONString(response, "ResponseCode");
                                    if (p_code == null) {
                                        writeToFile(response,"/data/user/0/it.bravalor.fit_sicim/app_data/","walkabout.json");
                                    } else if (p_code.compareTo("401") == 0 || p_code.compareTo("404") == 0) {
                                        File file = new File("/data/user/0/it.bravalor.fit_sicim/app_data/login.json");
                                        file.delete();
                                    }
                                }
                            }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });

                    requestQueue.add(walkabout_request);
                    StringRequest cantieri_request = new StringRequest(Request.Method.GET, link + "/API/v1.4/cantieri/?" + api_params,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {

                                    String p_code = loadFiledFromJSONString(response, "ResponseCode");
                                    if (p_code == null) {
                                        writeToFile(response,"/data/user/0/it.bravalor.fit_sicim/app_data/","cantieri.json");
                                    } else if (p_code.compareTo("401") == 0 || p_code.compareTo("404") == 0) {
                                        File file = new File("/data/user/0/it.bravalor.fit_sicim/app_data/login.json");
                                        file.delete();
                                    }
                                }
                            }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });

                    requestQueue.add(cantieri_request);
                    StringRequest inspection_voci_request = new StringRequest(Request.Method.GET, link + "/API/v1.4/inspection/read-voci.php?" + api_params,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {

                                    String p_code = loadFiledFromJSONString(response, "ResponseCode");
                                    if (p_code == null) {
                                        writeToFile(response,"/data/user/0/it.bravalor.fit_sicim/app_data/","walkabout_domande.json");
                                    } else if (p_code.compareTo("401") == 0 || p_code.compareTo("404") == 0) {
                                        File file = new File("/data/user/0/it.bravalor.fit_sicim/app_data/login.json");
                                        file.delete();
                                    }
                                }
                            }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });

                    requestQueue.add(inspection_voci_request);
                    StringRequest attendance_request = new StringRequest(Request.Method.GET, link + "/API/v1.4/meeting/read.php?" + api_params,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {

                                    String p_code = loadFiledFromJSONString(response, "ResponseCode");
                                    if (p_code == null) {
                                        writeToFile(response,"/data/user/0/it.bravalor.fit_sicim/app_data/","attendance.json");
                                    } else if (p_code.compareTo("401") == 0 || p_code.compareTo("404") == 0) {
                                        File file = new File("/data/user/0/it.bravalor.fit_sicim/app_data/login.json");
                                        file.delete();
                                    }
                                }
                            }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });

                    requestQueue.add(attendance_request);



                    // Attendance uploads. Each pending id that is not in flight is wrapped with
                    // the metadata into carica_attendance_<id>.json and posted with its photo. The
                    // file stays on disk until the server answers 200, because getByteData reads
                    // it only when the request body is built.
                    for (int k = 0; k < attendance_da_caricare.size(); k++) {
                        boolean to_do = true;
                        for (int l = 0; l < processi_attendance_da_caricare.size(); l++) {
                            if (attendance_da_caricare.get(k).compareTo(processi_attendance_da_caricare.get(l)) == 0)
                                to_do = false;
                        }
                        if (to_do == true) {
                            // If no attendance_0 row matches, the literal "" stays. The photo
                            // parse below then finds nothing and no request is made, so the id is
                            // tried again in the next cycle.
                            String dati = "\"\"";

                            SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/user/0/it.bravalor.fit_sicim/app_data/fit_sicim.db", null, SQLiteDatabase.OPEN_READWRITE);
                            // The record's JSON lives in the dati column of attendance_0, keyed by
                            // the same id held in the pending list.
                            Cursor datiAppello_c = db.rawQuery("SELECT * FROM attendance_0 WHERE id='"+attendance_da_caricare.get(k)+"';", null);
                            if (datiAppello_c != null && datiAppello_c.moveToFirst()) {
                                datiAppello_c.moveToFirst();
                                dati = datiAppello_c.getString(datiAppello_c.getColumnIndex("dati"));

                            }
                            datiAppello_c.close();
                            db.close();

                            // Example: metadata M and record text D give {"autenticazione":[M],
                            // "records":[D]}.
                            String aggiornaAppello = "{\"autenticazione\":[" + metaData + "], "+ "\"records\":[" + dati + "]}";

                            // writeToFile returns false on any IOException. In that case nothing
                            // is queued and the id is not marked in flight, so the next cycle
                            // tries again.
                            boolean scritto = writeToFile(aggiornaAppello, "/data/user/0/it.bravalor.fit_sicim/app_data/", "carica_attendance_" + attendance_da_caricare.get(k) + ".json");
                            if (scritto) {
                                String id;
                                id = attendance_da_caricare.get(k);

                                final File car_at_file = new File("/data/user/0/it.bravalor.fit_sicim/app_data/carica_attendance_" + id + ".json");

                                ArrayList<String> fileshare_keys = new ArrayList<String>();
                                fileshare_keys.add("Appello_foto");
                                // The photo name comes from the testata array inside the record,
                                // and only its first element is used. A record without a testata
                                // array gets no request at all.
                                ArrayList<HashMap<String, String>> fileshare_list = loadHashFromJSONSrring2(dati, "testata", fileshare_keys);
                                File car_at_img = null;
                                for (int i = 0; i < fileshare_list.size(); i++) {
                                    if (i == 0)
                                        car_at_img = new File("/data/user/0/it.bravalor.fit_sicim/app_data/" + fileshare_list.get(i).get("Appello_foto"));
                                }

                                if (car_at_img != null) {
                                    // Final copies are needed because the anonymous request class
                                    // below captures them.
                                    final File car_at_img2 = car_at_img;
                                    String overwriteRequest = link + "/API/v1.4/meeting/create.php";

                                    VolleyMultipartRequest vollRequest = new VolleyMultipartRequest(
                                            Request.Method.POST,
                                            overwriteRequest, new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(
                                                String response) {

                                            String p_code = loadFiledFromJSONString(response, "ResponseCode");

                                            // Only a ResponseCode of exactly 200 counts as
                                            // success. Any other code, or no code at all, just
                                            // clears the in-flight mark so that the next cycle
                                            // posts the record again.
                                            if (p_code != null && p_code.compareTo("200") == 0) {
                                                SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/user/0/it.bravalor.fit_sicim/app_data/fit_sicim.db", null, SQLiteDatabase.OPEN_READWRITE);
                                                // Each delete is issued once with the id quoted and
                                                // once unquoted, so rows match whether the id was
                                                // stored as text or as a number.
                                                db.execSQL("DELETE FROM attendance_0 WHERE id='" + id + "'");
                                                db.execSQL("DELETE FROM attendance_to_upload WHERE dati='" + id + "'");
                                                db.execSQL("DELETE FROM attendance_0 WHERE id=" + id);
                                                db.execSQL("DELETE FROM attendance_to_upload WHERE dati=" + id);
                                                db.close();
                                                // pos holds the index of the last match plus one, so
                                                // 0 means no match. Example: list [7, 9] and id 9
                                                // give pos 2 and remove(1). The argument is an int,
                                                // so remove works by index, not by value.
                                                int pos = 0;
                                                for (int q = 0; q < attendance_da_caricare.size(); q++) {
                                                    if (attendance_da_caricare.get(q).compareTo(id) == 0)
                                                        pos = q + 1;
                                                }
                                                if (pos > 0)
                                                    attendance_da_caricare.remove(pos - 1);
                                                pos = 0;
                                                for (int q = 0; q < processi_attendance_da_caricare.size(); q++) {
                                                    if (processi_attendance_da_caricare.get(q).compareTo(id) == 0)
                                                        pos = q + 1;
                                                }
                                                if (pos > 0)
                                                    processi_attendance_da_caricare.remove(pos - 1);
                                                // The photo and the upload file are deleted only
                                                // after the server has accepted the record. On any
                                                // failure both stay for the retry.
                                                car_at_img2.delete();
                                                car_at_file.delete();


                                                // The meeting list is fetched again so that
                                                // attendance.json reflects the record just created.
                                                // Its answers are handled exactly like the list
                                                // reads of the main cycle.
                                                StringRequest attendance_request = new StringRequest(Request.Method.GET, link + "/API/v1.4/meeting/read.php?" + api_params,
                                                        new Response.Listener<String>() {
                                                            @Override
                                                            public void onResponse(String response) {

                                                                String p_code = loadFiledFromJSONString(response, "ResponseCode");
                                                                if (p_code == null) {
                                                                    writeToFile(response,"/data/user/0/it.bravalor.fit_sicim/app_data/","attendance.json");
                                                                } else if (p_code.compareTo("401") == 0 || p_code.compareTo("404") == 0) {
                                                                    File file = new File("/data/user/0/it.bravalor.fit_sicim/app_data/login.json");
                                                                    file.delete();
                                                                }


                                                            }
                                                        }, new Response.ErrorListener() {

                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                    }
                                                });

                                                requestQueue.add(attendance_request);
                                            } else {
                                                // A failed answer keeps the id in
                                                // attendance_da_caricare. Clearing the in-flight
                                                // mark is what lets the next cycle retry it.
                                                int pos = 0;
                                                for (int s = 0; s < processi_attendance_da_caricare.size(); s++) {
                                                    if (processi_attendance_da_caricare.get(s).compareTo(id) == 0)
                                                        pos = s + 1;
                                                }
                                                if (pos > 0)
                                                    processi_attendance_da_caricare.remove(pos - 1);

                                            }
                                        }
                                    },
                                            new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(
                                                        VolleyError error) {
                                                    // Network and HTTP errors take the same path as a
                                                    // non-200 answer.
                                                    int pos = 0;
                                                    for (int s = 0; s < processi_attendance_da_caricare.size(); s++) {
                                                        if (processi_attendance_da_caricare.get(s).compareTo(id) == 0)
                                                            pos = s + 1;
                                                    }
                                                    if (pos > 0)
                                                        processi_attendance_da_caricare.remove(pos - 1);
                                                }
                                            }) {

                                        // Builds the multipart parts when the request body is
                                        // needed. The JSON file goes base64-encoded under "dati"
                                        // and the photo under "foto", each labelled with its file
                                        // name. Base64.DEFAULT breaks lines every 76 characters. A
                                        // file that is missing or empty has length 0, and its part
                                        // is left out.
                                        @Override
                                        protected Map<String, DataPart> getByteData() {
                                            Map<String, DataPart> params_nb = new HashMap<>();
                                            // The buffer is sized from File.length() at the moment
                                            // the body is built. A missing file gives length 0,
                                            // and the FileNotFoundException is only printed.
                                            byte[] data = new byte[(int) car_at_file.length()];
                                            try {
                                                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(car_at_file));
                                                buf.read(data, 0, data.length);
                                                buf.close();
                                            } catch (FileNotFoundException e1) {
                                                e1.printStackTrace();
                                            } catch (IOException e2) {
                                                e2.printStackTrace();
                                            }
                                            if (data.length > 0) {
                                                byte[] all_files_part = Base64.encodeToString(data, Base64.DEFAULT).getBytes();
                                                params_nb.put("dati", new DataPart(car_at_file.getName(), all_files_part));
                                            }

                                            byte[] data_nb = new byte[(int) car_at_img2.length()];
                                            try {
                                                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(car_at_img2));
                                                buf.read(data_nb, 0, data_nb.length);
                                                buf.close();
                                            } catch (FileNotFoundException e1) {
                                                e1.printStackTrace();
                                            } catch (IOException e2) {
                                                e2.printStackTrace();
                                            }
                                            if (data_nb.length > 0) {
                                                byte[] all_files_part = Base64.encodeToString(data_nb, Base64.DEFAULT).getBytes();
                                                params_nb.put("foto", new DataPart(car_at_img2.getName(), all_files_part));
                                            }
                                            return params_nb;
                                        }

                                    };
                                    // The id is marked in flight just before queuing, so later
                                    // cycles skip it while this request is pending.
                                    processi_attendance_da_caricare.add(id);
                                    requestQueue.add(vollRequest);
                                }
                            }


                        }
                    }

                    // New inspections follow the same pattern as attendance, reading from the
                    // walkabout table and posting to create.php with any number of photos. Unlike
                    // attendance, the request is sent even when the record names no photos.
                    for (int k = 0; k < inspection_da_caricare.size(); k++) {
                        boolean to_do = true;
                        for (int l = 0; l < processi_inspection_da_caricare.size(); l++) {
                            if (inspection_da_caricare.get(k).compareTo(processi_inspection_da_caricare.get(l)) == 0)
                                to_do = false;
                        }
                        if (to_do == true) {
                            // With no walkabout row, the literal "" is uploaded as the record, and
                            // both photo parses below find nothing.
                            String dati = "\"\"";

                            SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/user/0/it.bravalor.fit_sicim/app_data/fit_sicim.db", null, SQLiteDatabase.OPEN_READWRITE);
                            Cursor datiWalkabout_c = db.rawQuery("SELECT * FROM walkabout WHERE id='"+inspection_da_caricare.get(k)+"';", null);
                            if (datiWalkabout_c != null && datiWalkabout_c.moveToFirst()) {
                                datiWalkabout_c.moveToFirst();
                                dati = datiWalkabout_c.getString(datiWalkabout_c.getColumnIndex("dati"));

                            }
                            datiWalkabout_c.close();
                            db.close();

                            String aggiornaInspection = "{\"autenticazione\":[" + metaData + "], "+ "\"records\":[" + dati + "]}";

                            boolean scritto = writeToFile(aggiornaInspection, "/data/user/0/it.bravalor.fit_sicim/app_data/", "carica_walkabout_" + inspection_da_caricare.get(k) + ".json");
                            if (scritto) {
                                String id;
                                id = inspection_da_caricare.get(k);

                                final File car_at_file = new File("/data/user/0/it.bravalor.fit_sicim/app_data/carica_walkabout_" + id + ".json");

                                // car_at_img and car_at_img2_nomi are parallel lists: entry i of
                                // the second names the part for file i of the first. They must
                                // always be appended together, or photos would be sent under the
                                // wrong names.
                                ArrayList<File> car_at_img = new ArrayList<File>();
                                ArrayList<String> car_at_img2_nomi = new ArrayList<String>();

                                ArrayList<String> fileshare_keys = new ArrayList<String>();
                                fileshare_keys.add("Checklist_app_foto");
                                fileshare_keys.add("Checklist_a_app_id");
                                // loadHashFromJSONSrring2 leaves absent keys out of each map,
                                // which is why containsKey is checked before the photo name is
                                // used. Example: an action with Checklist_app_foto p.jpg and
                                // Checklist_a_app_id 12 adds p.jpg as part fotoaction12.
                                ArrayList<HashMap<String, String>> fileshare_list = loadHashFromJSONSrring2(dati, "azioni", fileshare_keys);
                                for (int i = 0; i < fileshare_list.size(); i++) {
                                    if(fileshare_list.get(i).containsKey("Checklist_app_foto")) {
                                        File file2=new File("/data/user/0/it.bravalor.fit_sicim/app_data/" + fileshare_list.get(i).get("Checklist_app_foto"));
                                        // isFile skips photos that are named in the record but not
                                        // present on disk, so they are not sent.
                                        if(file2.isFile()){
                                            car_at_img.add(file2);
                                            car_at_img2_nomi.add("fotoaction"+fileshare_list.get(i).get("Checklist_a_app_id"));
                                        }

                                    }
                                }
                                ArrayList<String> fileshare_keys2 = new ArrayList<String>();
                                fileshare_keys2.add("Checklist_app_foto");
                                fileshare_keys2.add("Checklist_v_id");
                                // Checklist rows add their photos in the same way, under part
                                // names fotoriga<Checklist_v_id>.
                                ArrayList<HashMap<String, String>> fileshare_list2 = loadHashFromJSONSrring2(dati, "righe", fileshare_keys2);
                                for (int i = 0; i < fileshare_list2.size(); i++) {
                                    if(fileshare_list2.get(i).containsKey("Checklist_app_foto")) {
                                        File file2=new File("/data/user/0/it.bravalor.fit_sicim/app_data/" + fileshare_list2.get(i).get("Checklist_app_foto"));
                                        if(file2.isFile()){
                                            car_at_img.add(file2);
                                            car_at_img2_nomi.add("fotoriga"+fileshare_list2.get(i).get("Checklist_v_id"));
                                        }
                                    }
                                }


                                String overwriteRequest = link + "/API/v1.4/inspection/create.php";

                                VolleyMultipartRequest vollRequest = new VolleyMultipartRequest(
                                        Request.Method.POST,
                                        overwriteRequest, new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(
                                            String response) {
                                            Log.d("Response",response);
                                        String p_code = loadFiledFromJSONString(response, "ResponseCode");

                                        if (p_code != null && p_code.compareTo("200") == 0) {
                                            SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/user/0/it.bravalor.fit_sicim/app_data/fit_sicim.db", null, SQLiteDatabase.OPEN_READWRITE);
                                            // On success both walkabout and walkabout_to_upload
                                            // are cleared for the id, in quoted and unquoted
                                            // forms.
                                            db.execSQL("DELETE FROM walkabout WHERE id='" + id + "'");
                                            db.execSQL("DELETE FROM walkabout WHERE id=" + id);
                                            db.execSQL("DELETE FROM walkabout_to_upload WHERE dati='" + id + "'");
                                            db.execSQL("DELETE FROM walkabout_to_upload WHERE dati=" + id);
                                            db.close();
                                            int pos = 0;
                                            for (int q = 0; q < inspection_da_caricare.size(); q++) {
                                                if (inspection_da_caricare.get(q).compareTo(id) == 0)
                                                    pos = q + 1;
                                            }
                                            if (pos > 0)
                                                inspection_da_caricare.remove(pos - 1);
                                            pos = 0;
                                            for (int q = 0; q < processi_inspection_da_caricare.size(); q++) {
                                                if (processi_inspection_da_caricare.get(q).compareTo(id) == 0)
                                                    pos = q + 1;
                                            }
                                            if (pos > 0)
                                                processi_inspection_da_caricare.remove(pos - 1);
                                            for (int i = 0; i < car_at_img.size(); i++) {
                                                car_at_img.get(i).delete();
                                            }
                                            car_at_file.delete();

                                            // After a successful create, the inspection list is
                                            // fetched again into walkabout.json.
                                            StringRequest walkabout_request = new StringRequest(Request.Method.GET, link + "/API/v1.4/inspection/read.php?" + api_params,
                                                    new Response.Listener<String>() {
                                                        @Override
                                                        public void onResponse(String response) {

                                                            String p_code = loadFiledFromJSONString(response, "ResponseCode");
                                                            if (p_code == null) {
                                                                writeToFile(response,"/data/user/0/it.bravalor.fit_sicim/app_data/","walkabout.json");
                                                            } else if (p_code.compareTo("401") == 0 || p_code.compareTo("404") == 0) {
                                                                File file = new File("/data/user/0/it.bravalor.fit_sicim/app_data/login.json");
                                                                file.delete();
                                                            }


                                                        }
                                                    }, new Response.ErrorListener() {

                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                }
                                            });

                                            requestQueue.add(walkabout_request);
                                        } else{
                                            int pos=0;
                                            for(int s=0;s<processi_inspection_da_caricare.size();s++){
                                                if(processi_inspection_da_caricare.get(s).compareTo(id)==0)
                                                    pos=s+1;
                                            }
                                            if(pos>0)
                                                processi_inspection_da_caricare.remove(pos-1);

                                        }
                                    }
                                },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(
                                                    VolleyError error) {
                                                int pos=0;
                                                for(int s=0;s<processi_inspection_da_caricare.size();s++){
                                                    if(processi_inspection_da_caricare.get(s).compareTo(id)==0)
                                                        pos=s+1;
                                                }
                                                if(pos>0)
                                                    processi_inspection_da_caricare.remove(pos-1);
                                            }
                                        }) {

                                    // Same body as the attendance upload, except that each photo
                                    // part is keyed by its entry in car_at_img2_nomi. Two photos
                                    // with the same part name leave only the later one in the map.
                                    @Override
                                    protected Map<String, DataPart> getByteData() {
                                        Map<String, DataPart> params_nb = new HashMap<>();
                                        byte[] data = new byte[(int) car_at_file.length()];
                                        try {
                                            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(car_at_file));
                                            buf.read(data, 0, data.length);
                                            buf.close();
                                        } catch (FileNotFoundException e1) {
                                            e1.printStackTrace();
                                        } catch (IOException e2) {
                                            e2.printStackTrace();
                                        }
                                        if (data.length > 0) {
                                            byte[] all_files_part = Base64.encodeToString(data, Base64.DEFAULT).getBytes();
                                            params_nb.put("dati", new DataPart(car_at_file.getName(), all_files_part));
                                        }
                                        for(int i=0;i<car_at_img.size();i++) {
                                            byte[] data_nb = new byte[(int) car_at_img.get(i).length()];
                                            try {
                                                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(car_at_img.get(i)));
                                                buf.read(data_nb, 0, data_nb.length);
                                                buf.close();
                                            } catch (FileNotFoundException e1) {
                                                e1.printStackTrace();
                                            } catch (IOException e2) {
                                                e2.printStackTrace();
                                            }
                                            if (data_nb.length > 0) {
                                                byte[] all_files_part = Base64.encodeToString(data_nb, Base64.DEFAULT).getBytes();
                                                params_nb.put(car_at_img2_nomi.get(i), new DataPart(car_at_img.get(i).getName(), all_files_part));
                                            }
                                        }
                                        return params_nb;
                                    }

                                };
                                // Marks the new inspection in flight before it is queued.
                                processi_inspection_da_caricare.add(id);
                                requestQueue.add(vollRequest);
                            }


                        }
                    }

                    // Edited inspections take their content from walkabout_to_update2. Its dati
                    // column holds the id, and dati2 and dati3 hold the actions and rows arrays as
                    // JSON text. Both arrays are spliced into one record and posted to update.php.
                    for (int k = 0; k < inspection_da_caricare2.size(); k++) {
                        boolean to_do = true;
                        for (int l = 0; l < processi_inspection_da_caricare2.size(); l++) {
                            if (inspection_da_caricare2.get(k).compareTo(processi_inspection_da_caricare2.get(l)) == 0)
                                to_do = false;
                        }
                        if (to_do == true) {
                            // With no matching row both values stay the literal "", so the record
                            // becomes {"azioni":"", "righe":""} and the array parses below yield
                            // empty lists.
                            String actions = "\"\"";
                            String rows = "\"\"";

                            SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/user/0/it.bravalor.fit_sicim/app_data/fit_sicim.db", null, SQLiteDatabase.OPEN_READWRITE);
                            Cursor datiWalkabout2_c = db.rawQuery("SELECT * FROM walkabout_to_update2 WHERE dati='"+inspection_da_caricare2.get(k)+"';", null);
                            if (datiWalkabout2_c != null && datiWalkabout2_c.moveToFirst()) {
                                datiWalkabout2_c.moveToFirst();
                                actions = datiWalkabout2_c.getString(datiWalkabout2_c.getColumnIndex("dati2"));
                                rows = datiWalkabout2_c.getString(datiWalkabout2_c.getColumnIndex("dati3"));

                            }
                            datiWalkabout2_c.close();
                            db.close();

                            // Example: actions [A] and rows [R] give {"autenticazione":[M],
                            // "records":[{"azioni":[A], "righe":[R]}]}.
                            String aggiornaInspection = "{\"autenticazione\":[" + metaData + "], \"records\":[{"+ "\"azioni\":" + actions +
                                    ", \"righe\":" + rows + "}]}";

                            boolean scritto = writeToFile(aggiornaInspection, "/data/user/0/it.bravalor.fit_sicim/app_data/", "aggiorna_walkabout_" + inspection_da_caricare2.get(k) + ".json");
                            if (scritto) {
                                String id;
                                id = inspection_da_caricare2.get(k);

                                final File car_at_file = new File("/data/user/0/it.bravalor.fit_sicim/app_data/aggiorna_walkabout_" + id + ".json");

                                ArrayList<File> car_at_img = new ArrayList<File>();
                                ArrayList<String> car_at_img2_nomi = new ArrayList<String>();

                                ArrayList<String> fileshare_keys = new ArrayList<String>();
                                fileshare_keys.add("Checklist_app_foto");
                                fileshare_keys.add("Checklist_a_app_id");

                                // These arrays are parsed with loadFiledFromJSONString2, which
                                // requires every listed key in every element. The first element
                                // missing one ends the list, so photos after it are not attached.
                                ArrayList<HashMap<String, String>> fileshare_list = loadFiledFromJSONString2(actions, "azioni", fileshare_keys);

                                for (int i = 0; i < fileshare_list.size(); i++) {
                                    File file2=new File("/data/user/0/it.bravalor.fit_sicim/app_data/" + fileshare_list.get(i).get("Checklist_app_foto"));
                                    if(file2.isFile()){
                                        car_at_img.add(file2);
                                        car_at_img2_nomi.add("fotoaction"+fileshare_list.get(i).get("Checklist_a_app_id"));
                                    }
                                }
                                ArrayList<String> fileshare_keys2 = new ArrayList<String>();
                                fileshare_keys2.add("Checklist_app_foto");
                                fileshare_keys2.add("Checklist_v_id");

                                ArrayList<HashMap<String, String>> fileshare_list2 = loadFiledFromJSONString2(rows, "righe", fileshare_keys2);
                                for (int i = 0; i < fileshare_list2.size(); i++) {
                                    File file2=new File("/data/user/0/it.bravalor.fit_sicim/app_data/" + fileshare_list2.get(i).get("Checklist_app_foto"));
                                    if(file2.isFile()){
                                        car_at_img.add(file2);
                                        car_at_img2_nomi.add("fotoriga"+fileshare_list2.get(i).get("Checklist_v_id"));
                                    }
                                }

                                String overwriteRequest = link + "/API/v1.4/inspection/update.php";

                                VolleyMultipartRequest vollRequest = new VolleyMultipartRequest(
                                        Request.Method.POST,
                                        overwriteRequest, new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(
                                            String response) {
                                        Log.d("Response",response);

                                        String p_code = loadFiledFromJSONString(response, "ResponseCode");

                                        if (p_code != null && p_code.compareTo("200") == 0) {
                                            SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/user/0/it.bravalor.fit_sicim/app_data/fit_sicim.db", null, SQLiteDatabase.OPEN_READWRITE);
                                            // A successful update clears both content tables and
                                            // both queue tables for the id, each in quoted and
                                            // unquoted forms.
                                            db.execSQL("DELETE FROM walkabout1 WHERE id='" + id + "'");
                                            db.execSQL("DELETE FROM walkabout2 WHERE id='" + id + "'");
                                            db.execSQL("DELETE FROM walkabout_to_update WHERE dati='" + id + "'");
                                            db.execSQL("DELETE FROM walkabout_to_update2 WHERE dati='" + id + "'");
                                            db.execSQL("DELETE FROM walkabout1 WHERE id=" + id);
                                            db.execSQL("DELETE FROM walkabout2 WHERE id=" + id);
                                            db.execSQL("DELETE FROM walkabout_to_update WHERE dati=" + id);
                                            db.execSQL("DELETE FROM walkabout_to_update2 WHERE dati=" + id);
                                            db.close();
                                            int pos = 0;
                                            for (int q = 0; q < inspection_da_caricare2.size(); q++) {
                                                if (inspection_da_caricare2.get(q).compareTo(id) == 0)
                                                    pos = q + 1;
                                            }
                                            if (pos > 0)
                                                inspection_da_caricare2.remove(pos - 1);
                                            pos = 0;
                                            for (int q = 0; q < processi_inspection_da_caricare2.size(); q++) {
                                                if (processi_inspection_da_caricare2.get(q).compareTo(id) == 0)
                                                    pos = q + 1;
                                            }
                                            if (pos > 0)
                                                processi_inspection_da_caricare2.remove(pos - 1);
                                            for (int i = 0; i < car_at_img.size(); i++) {
                                                car_at_img.get(i).delete();
                                            }
                                            car_at_file.delete();

                                        } else{
                                            int pos=0;
                                            for(int s=0;s<processi_inspection_da_caricare2.size();s++){
                                                if(processi_inspection_da_caricare2.get(s).compareTo(id)==0)
                                                    pos=s+1;
                                            }
                                            if(pos>0)
                                                processi_inspection_da_caricare2.remove(pos-1);

                                        }
                                        // In the update path the inspection list is fetched after
                                        // any answer, success or not. Only a network error,
                                        // handled by the error listener below, skips the refresh.
                                        StringRequest walkabout_request = new StringRequest(Request.Method.GET, link + "/API/v1.4/inspection/read.php?" + api_params,
                                                new Response.Listener<String>() {
                                                    @Override
                                                    public void onResponse(String response) {

                                                        String p_code = loadFiledFromJSONString(response, "ResponseCode");
                                                        if (p_code == null) {
                                                            writeToFile(response,"/data/user/0/it.bravalor.fit_sicim/app_data/","walkabout.json");
                                                        } else if (p_code.compareTo("401") == 0 || p_code.compareTo("404") == 0) {
                                                            File file = new File("/data/user/0/it.bravalor.fit_sicim/app_data/login.json");
                                                            file.delete();
                                                        }


                                                    }
                                                }, new Response.ErrorListener() {

                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                            }
                                        });

                                        requestQueue.add(walkabout_request);
                                    }
                                },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(
                                                    VolleyError error) {
                                                int pos=0;
                                                for(int s=0;s<processi_inspection_da_caricare2.size();s++){
                                                    if(processi_inspection_da_caricare2.get(s).compareTo(id)==0)
                                                        pos=s+1;
                                                }
                                                if(pos>0)
                                                    processi_inspection_da_caricare2.remove(pos-1);
                                            }
                                        }) {

                                    // Same body as the create request: the update file under
                                    // "dati" plus one part per photo, named from the parallel
                                    // list.
                                    @Override
                                    protected Map<String, DataPart> getByteData() {
                                        Map<String, DataPart> params_nb = new HashMap<>();
                                        byte[] data = new byte[(int) car_at_file.length()];
                                        try {
                                            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(car_at_file));
                                            buf.read(data, 0, data.length);
                                            buf.close();
                                        } catch (FileNotFoundException e1) {
                                            e1.printStackTrace();
                                        } catch (IOException e2) {
                                            e2.printStackTrace();
                                        }
                                        if (data.length > 0) {
                                            byte[] all_files_part = Base64.encodeToString(data, Base64.DEFAULT).getBytes();
                                            params_nb.put("dati", new DataPart(car_at_file.getName(), all_files_part));
                                        }
                                        for(int i=0;i<car_at_img.size();i++) {
                                            byte[] data_nb = new byte[(int) car_at_img.get(i).length()];
                                            try {
                                                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(car_at_img.get(i)));
                                                buf.read(data_nb, 0, data_nb.length);
                                                buf.close();
                                            } catch (FileNotFoundException e1) {
                                                e1.printStackTrace();
                                            } catch (IOException e2) {
                                                e2.printStackTrace();
                                            }
                                            if (data_nb.length > 0) {
                                                byte[] all_files_part = Base64.encodeToString(data_nb, Base64.DEFAULT).getBytes();
                                                params_nb.put(car_at_img2_nomi.get(i), new DataPart(car_at_img.get(i).getName(), all_files_part));
                                            }
                                        }
                                        return params_nb;
                                    }

                                };
                                // Marks the edited inspection in flight before it is queued.
                                processi_inspection_da_caricare2.add(id);
                                requestQueue.add(vollRequest);
                            }


                        }
                    }

                    // The loop then sleeps again. Answers to the requests queued above arrive
                    // later on the main thread.
                    scaricaFile();
                }

            }
        }
    };

    /**
     * Download loop. Each pass reads the saved JSON lists and queues a GET for every referenced
     * file that is not yet in app_data, then sleeps a minute. A file's presence on disk is what
     * marks it as done, so a file deleted elsewhere is fetched again on the next pass.
     */
    private Runnable myTask2 = new Runnable() {
        public void run() {

            while (true) {
                // The flag is set for the whole pass and cleared at its end. A pass ended by an
                // interrupt leaves it true, but by then the thread has returned.
                if (sto_scaricando_file==false) {
                    sto_scaricando_file = true;
                    ArrayList<String> fileshare_keys = new ArrayList<String>();
                    fileshare_keys.add("Fileshare_id");
                    fileshare_keys.add("Fileshare_tipo");
                    fileshare_keys.add("Fileshare_livello");
                    fileshare_keys.add("Fileshare_lingua");
                    fileshare_keys.add("Fileshare_titolo");
                    fileshare_keys.add("Fileshare_descrizione");
                    fileshare_keys.add("Fileshare_nome");
                    fileshare_keys.add("Fileshare_estensione");
                    fileshare_keys.add("Fileshare_dimensione");
                    fileshare_keys.add("Fileshare_percorso");
                    fileshare_keys.add("Fileshare_thumb");
                    fileshare_keys.add("Fileshare_thumb_percorso");
                    fileshare_keys.add("Fileshare_ord");
                    fileshare_keys.add("Fileshare_pubblicato");
                    fileshare_keys.add("Fileshare_cestinato");
                    fileshare_keys.add("Fileshare_data_caricamento");
                    fileshare_keys.add("Fileshare_data_modifica");
                    fileshare_keys.add("Fileshare_c_id");
                    fileshare_keys.add("Fileshare_c_nome");
                    fileshare_keys.add("Fileshare_c_descrizione");
                    // Shared files come from the latest fileshare.json. A missing or unparseable
                    // file gives an empty list, and this part is skipped.
                    ArrayList<HashMap<String, String>> fileshare_list = loadHashFromJSONFile2("fileshare.json", "records", fileshare_keys);
                    if (fileshare_list.size() > 0) {
                        for (int j = 0; j < fileshare_list.size(); j++) {
                            String url = "";
                            String f_name = "";

                            final String rif_scarico = fileshare_list.get(j).get("Fileshare_id");
                            url = link + fileshare_list.get(j).get("Fileshare_percorso");
                            // The local name is <id>_<nome>.<estensione>. The fileshare listener
                            // in the sync loop builds the same name when it deletes a changed
                            // file, so the two formulas must stay in step. Example: id 4, nome
                            // guide, estensione pdf give 4_guide.pdf.
                            f_name = fileshare_list.get(j).get("Fileshare_id") + "_" + fileshare_list.get(j).get("Fileshare_nome") + "." + fileshare_list.get(j).get("Fileshare_estensione");

                            File f = new File("/data/user/0/it.bravalor.fit_sicim/app_data/" + f_name);
                            // A download is queued only when the file is absent and its name
                            // resolves inside app_data.
                            if (f.exists() == false && isInsideAppData(f)) {
                                int trovato = 0;
                                for (int i = 0; i < sto_scaricando.size(); i++) {
                                    if (sto_scaricando.get(i) == fileshare_list.get(j).get("Fileshare_id"))
                                        trovato = 1;
                                }
                                if (trovato == 0) {
                                    final String f_name2 = f_name;

                                    // The listener receives the body as bytes and writes them to
                                    // the target file in one call.
                                    InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, url,
                                            new Response.Listener<byte[]>() {
                                                @Override
                                                public void onResponse(byte[] response) {
                                                    if (response != null) {
                                                        try {
                                                            String f_pos = "/data/user/0/it.bravalor.fit_sicim/app_data/" + f_name2;

                                                            FileOutputStream outputStream;
                                                            outputStream = new FileOutputStream(new File(f_pos));
                                                            outputStream.write(response);
                                                            outputStream.close();
                                                        } catch (Exception e) {
                                                            // A write failure is logged, and the entry for this
                                                            // download is removed from the bookkeeping list.
                                                            Log.d("KEY_ERROR", "UNABLE TO DOWNLOAD FILE");
                                                            e.printStackTrace();
                                                            int loc_pos = 0;
                                                            for (int i = 0; i < sto_scaricando.size(); i++) {
                                                                if (sto_scaricando.get(i) == rif_scarico)
                                                                    loc_pos = i + 1;
                                                            }
                                                            if (loc_pos > 0)
                                                                sto_scaricando.remove(loc_pos - 1);
                                                        }
                                                    }
                                                }
                                            },
                                            new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    int loc_pos = 0;
                                                    for (int i = 0; i < sto_scaricando.size(); i++) {
                                                        if (sto_scaricando.get(i) == rif_scarico)
                                                            loc_pos = i + 1;
                                                    }
                                                    if (loc_pos > 0)
                                                        sto_scaricando.remove(loc_pos - 1);
                                                }
                                            }, null);

                                    requestQueue.add(request);
                                    try {
                                        // A one-second pause after each queued download spreads
                                        // the requests out over time. An interrupt during the
                                        // pause ends the thread.
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                }
                            }
                        }
                    }

                    ArrayList<String> attendance_keys = new ArrayList<String>();
                    attendance_keys.add("testata");
                    // Attendance photos: each record's testata field holds a JSON array as text,
                    // which is parsed for Appello_id and Appello_foto. Entries with an empty
                    // Appello_foto are skipped.
                    ArrayList<HashMap<String, String>> attendance_list = loadHashFromJSONFile2("attendance.json", "records", attendance_keys);
                    if (attendance_list.size() > 0) {
                        for (int k = 0; k < attendance_list.size(); k++) {
                            String attendance_azioni=attendance_list.get(k).get("testata");
                            ArrayList<String> appello_details_keys = new ArrayList<String>();
                            appello_details_keys.add("Appello_id");
                            appello_details_keys.add("Appello_foto");
                            ArrayList<HashMap<String, String>> appello_details_list = loadFiledFromJSONString2(attendance_azioni, "azioni", appello_details_keys);
                            if (appello_details_list.size() > 0) {
                                for (int j = 0; j < appello_details_list.size(); j++) {
                                    String url = "";
                                    String f_name = "";

                                    if(appello_details_list.get(j).get("Appello_foto").compareTo("")!=0) {
                                        url = link + appello_details_list.get(j).get("Appello_foto");
                                        // Example: Appello_id 31 and photo path /up/x.jpg give
                                        // attendance_31.jpg, with get_ext supplying the extension.
                                        f_name = "attendance_" + appello_details_list.get(j).get("Appello_id") + "." + get_ext(appello_details_list.get(j).get("Appello_foto"));

                                        File f=new File("/data/user/0/it.bravalor.fit_sicim/app_data/" + f_name);
                                        if (f.exists() == false && isInsideAppData(f)) {
                                            int trovato = 0;
                                            for (int i = 0; i < sto_scaricando.size(); i++) {
                                                if (sto_scaricando.get(i) == "attendance_" + appello_details_list.get(j).get("Appello_id"))
                                                    trovato = 1;
                                            }
                                            if (trovato == 0) {
                                                final String f_name2 = f_name;
                                                final String rif_scarico = "attendance_" + appello_details_list.get(j).get("Appello_id");

                                                InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, url,
                                                        new Response.Listener<byte[]>() {
                                                            @Override
                                                            public void onResponse(byte[] response) {
                                                                if (response != null) {
                                                                    try {
                                                                        String f_pos = "/data/user/0/it.bravalor.fit_sicim/app_data/" + f_name2;

                                                                        FileOutputStream outputStream;
                                                                        outputStream = new FileOutputStream(new File(f_pos));
                                                                        outputStream.write(response);
                                                                        outputStream.close();
                                                                    } catch (Exception e) {
                                                                        Log.d("KEY_ERROR", "UNABLE TO DOWNLOAD FILE");
                                                                        e.printStackTrace();
                                                                        int loc_pos = 0;
                                                                        for (int i = 0; i < sto_scaricando.size(); i++) {
                                                                            if (sto_scaricando.get(i) == rif_scarico)
                                                                                loc_pos = i + 1;
                                                                        }
                                                                        if (loc_pos > 0)
                                                                            sto_scaricando.remove(loc_pos - 1);
                                                                    }
                                                                }
                                                            }
                                                        },
                                                        new Response.ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(VolleyError error) {
                                                                int loc_pos = 0;
                                                                for (int i = 0; i < sto_scaricando.size(); i++) {
                                                                    if (sto_scaricando.get(i) == rif_scarico)
                                                                        loc_pos = i + 1;
                                                                }
                                                                if (loc_pos > 0)
                                                                    sto_scaricando.remove(loc_pos - 1);
                                                            }
                                                        }, null);

                                                requestQueue.add(request);
                                                try {
                                                    Thread.sleep(1000);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                    return;
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }

                    ArrayList<String> righe_keys = new ArrayList<String>();
                    righe_keys.add("righe");
                    // Inspection row photos: walkabout.json records hold righe as a JSON array in
                    // text form. Each non-empty Checklist_r_foto is saved under the last segment
                    // of its path.
                    ArrayList<HashMap<String, String>> righe_list = loadHashFromJSONFile2("walkabout.json", "records", righe_keys);
                    if (righe_list.size() > 0) {
                        for (int k = 0; k < righe_list.size(); k++) {
                            String righe_azioni=righe_list.get(k).get("righe");
                            ArrayList<String> riga_foto_keys = new ArrayList<String>();
                            riga_foto_keys.add("Checklist_r_foto");
                            ArrayList<HashMap<String, String>> riga_foto_list = loadFiledFromJSONString2(righe_azioni, "azioni", riga_foto_keys);
                            if (riga_foto_list.size() > 0) {
                                for (int j = 0; j < riga_foto_list.size(); j++) {
                                    String url = "";
                                    String f_name = "";

                                    if(riga_foto_list.get(j).get("Checklist_r_foto").compareTo("")!=0) {
                                        url = link + riga_foto_list.get(j).get("Checklist_r_foto");
                                        // Example: /media/foto/r5.png is stored as r5.png, so two
                                        // server paths ending in the same name share one local
                                        // file.
                                        f_name = get_file(riga_foto_list.get(j).get("Checklist_r_foto"));

                                        File f=new File("/data/user/0/it.bravalor.fit_sicim/app_data/" + f_name);
                                        if (f.exists() == false && isInsideAppData(f)) {
                                            int trovato = 0;
                                            for (int i = 0; i < sto_scaricando.size(); i++) {
                                                if (sto_scaricando.get(i) == f_name)
                                                    trovato = 1;
                                            }
                                            if (trovato == 0) {
                                                final String f_name2 = f_name;
                                                final String rif_scarico = f_name;

                                                InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, url,
                                                        new Response.Listener<byte[]>() {
                                                            @Override
                                                            public void onResponse(byte[] response) {
                                                                if (response != null) {
                                                                    try {
                                                                        String f_pos = "/data/user/0/it.bravalor.fit_sicim/app_data/" + f_name2;

                                                                        FileOutputStream outputStream;
                                                                        outputStream = new FileOutputStream(new File(f_pos));
                                                                        outputStream.write(response);
                                                                        outputStream.close();
                                                                    } catch (Exception e) {
                                                                        Log.d("KEY_ERROR", "UNABLE TO DOWNLOAD FILE");
                                                                        e.printStackTrace();
                                                                        int loc_pos = 0;
                                                                        for (int i = 0; i < sto_scaricando.size(); i++) {
                                                                            if (sto_scaricando.get(i) == rif_scarico)
                                                                                loc_pos = i + 1;
                                                                        }
                                                                        if (loc_pos > 0)
                                                                            sto_scaricando.remove(loc_pos - 1);
                                                                    }
                                                                }
                                                            }
                                                        },
                                                        new Response.ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(VolleyError error) {
                                                                int loc_pos = 0;
                                                                for (int i = 0; i < sto_scaricando.size(); i++) {
                                                                    if (sto_scaricando.get(i) == rif_scarico)
                                                                        loc_pos = i + 1;
                                                                }
                                                                if (loc_pos > 0)
                                                                    sto_scaricando.remove(loc_pos - 1);
                                                            }
                                                        }, null);

                                                requestQueue.add(request);
                                                try {
                                                    Thread.sleep(1000);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                    return;
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }

                    ArrayList<String> azioni_keys = new ArrayList<String>();
                    azioni_keys.add("azioni");
                    // Inspection action photos, found the same way from the azioni field and
                    // Checklist_a_foto. walkabout.json is read and parsed a second time for this.
                    ArrayList<HashMap<String, String>> azioni_list = loadHashFromJSONFile2("walkabout.json", "records", azioni_keys);
                    if (azioni_list.size() > 0) {
                        for (int k = 0; k < azioni_list.size(); k++) {
                            String azioni_azioni=azioni_list.get(k).get("azioni");
                            ArrayList<String> azione_foto_keys = new ArrayList<String>();
                            azione_foto_keys.add("Checklist_a_foto");
                            ArrayList<HashMap<String, String>> azione_foto_list = loadFiledFromJSONString2(azioni_azioni, "azioni", azione_foto_keys);
                            if (azione_foto_list.size() > 0) {
                                for (int j = 0; j < azione_foto_list.size(); j++) {
                                    String url = "";
                                    String f_name = "";

                                    if(azione_foto_list.get(j).get("Checklist_a_foto").compareTo("")!=0) {
                                        url = link + azione_foto_list.get(j).get("Checklist_a_foto");
                                        f_name = get_file(azione_foto_list.get(j).get("Checklist_a_foto"));

                                        File f=new File("/data/user/0/it.bravalor.fit_sicim/app_data/" + f_name);
                                        if (f.exists() == false && isInsideAppData(f)) {
                                            int trovato = 0;
                                            for (int i = 0; i < sto_scaricando.size(); i++) {
                                                if (sto_scaricando.get(i) == f_name)
                                                    trovato = 1;
                                            }
                                            if (trovato == 0) {
                                                final String f_name2 = f_name;
                                                final String rif_scarico = f_name;

                                                InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, url,
                                                        new Response.Listener<byte[]>() {
                                                            @Override
                                                            public void onResponse(byte[] response) {
                                                                if (response != null) {
                                                                    try {
                                                                        String f_pos = "/data/user/0/it.bravalor.fit_sicim/app_data/" + f_name2;

                                                                        FileOutputStream outputStream;
                                                                        outputStream = new FileOutputStream(new File(f_pos));
                                                                        outputStream.write(response);
                                                                        outputStream.close();
                                                                    } catch (Exception e) {
                                                                        Log.d("KEY_ERROR", "UNABLE TO DOWNLOAD FILE");
                                                                        e.printStackTrace();
                                                                        int loc_pos = 0;
                                                                        for (int i = 0; i < sto_scaricando.size(); i++) {
                                                                            if (sto_scaricando.get(i) == rif_scarico)
                                                                                loc_pos = i + 1;
                                                                        }
                                                                        if (loc_pos > 0)
                                                                            sto_scaricando.remove(loc_pos - 1);
                                                                    }
                                                                }
                                                            }
                                                        },
                                                        new Response.ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(VolleyError error) {
                                                                int loc_pos = 0;
                                                                for (int i = 0; i < sto_scaricando.size(); i++) {
                                                                    if (sto_scaricando.get(i) == rif_scarico)
                                                                        loc_pos = i + 1;
                                                                }
                                                                if (loc_pos > 0)
                                                                    sto_scaricando.remove(loc_pos - 1);
                                                            }
                                                        }, null);

                                                requestQueue.add(request);
                                                try {
                                                    Thread.sleep(1000);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                    return;
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }
                    // Reached only after a full pass, which leaves the flag clear for the next
                    // wake-up.
                    sto_scaricando_file = false;
                }
                try {
                    // One minute between passes, counted from the end of the previous pass, so the
                    // period grows with the time a pass takes.
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }

            }
        }
    };




    /**
     * Returns the text after the last dot, trimmed. Example: "/up/a.JPG " gives "JPG". With no
     * dot, lastIndexOf returns -1, so the whole trimmed string comes back.
     */
    public String get_ext(String filen){
        String estensione=filen.substring(filen.lastIndexOf(".")+1);

        return estensione.trim();
    }
    /**
     * Returns the text after the last slash, trimmed. Example: "/x/y/img.jpg" gives "img.jpg". A
     * string without a slash is returned whole.
     */
    public String get_file(String filen){
        String estensione=filen.substring(filen.lastIndexOf("/")+1);

        return estensione.trim();
    }

    /**
     * Resolves both the app_data folder and the target to canonical paths, which removes . and ..
     * segments and follows symlinks. It then requires the target to start with the folder path
     * plus a separator. Example: app_data/../x resolves outside and returns false, and the
     * separator rejects a sibling folder whose name merely begins with app_data. An IOException
     * while resolving counts as outside.
     */
    private boolean isInsideAppData(File f) {
        try {
            String base = new File("/data/user/0/it.bravalor.fit_sicim/app_data/").getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Returns the named field of a JSON object as a string, or null when the input is null, is not
     * a JSON object, or lacks the field. A numeric code such as 200 comes back as "200". The sync
     * code treats null as a normal data answer, so any response without ResponseCode is saved.
     */
    public String loadFiledFromJSONString(String json_data, String target) {
        String elem = null;
        if (json_data != null) {
            try {
                JSONObject obj = new JSONObject(json_data);
                elem = obj.getString(target);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return elem;
    }
    /**
     * Parses json_data as a JSON array of objects and returns one map per element holding the
     * listed keys, with values coerced to strings. A missing key or a non-object element throws,
     * and the elements read before it are kept. Text that is not an array, such as the literal "",
     * gives an empty list.
     */
    public ArrayList<HashMap<String, String>> loadFiledFromJSONString2(String json_data,String obj_name,ArrayList<String> el_names) {
        ArrayList<HashMap<String, String>> recs = new ArrayList<>();
        if(json_data!=null) {
            try {
                JSONArray obj = new JSONArray(json_data);
                for(int i=0;i<obj.length();i++) {
                    JSONObject rec=obj.getJSONObject(i);
                    HashMap<String, String> single_rec=new HashMap<>();
                    for(int j=0;j<el_names.size();j++){
                        single_rec.put(el_names.get(j),rec.getString(el_names.get(j)));
                    }
                    recs.add(single_rec);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return recs;
    }

    /**
     * Merges every element of the named array into a single map, so when several elements exist
     * each key ends up with the value from the last one. Example: two records with apikey a and
     * then b give apikey b. A non-null json_data2 replaces the file content. A missing key stops
     * parsing with the entries collected so far. A missing file, or null for both sources, gives
     * an empty map.
     */
    public HashMap<String, String> loadHashFromJSONFile(String file,String json_data,ArrayList<String> dati_da_cercare,String json_data2) {
        HashMap<String, String> recs = new HashMap<>();
        try {
            String json = null;
            if(file!=null)
                json = loadJSONFromFile(file);
            if(json_data2!=null)
                json=json_data2;

            if(json!=null) {
                JSONObject obj = new JSONObject(json);
                JSONArray subobj = obj.getJSONArray(json_data);
                for (int i = 0; i < subobj.length(); i++) {
                        JSONObject rec = subobj.getJSONObject(i);
                        for (int j = 0; j < dati_da_cercare.size(); j++)
                            recs.put(dati_da_cercare.get(j), rec.getString(dati_da_cercare.get(j)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return recs;
    }
    /**
     * Parses a JSON object, reads the array named obj_name, and gives one map per element. Unlike
     * the other readers, it leaves keys that are absent from an element out of that element's map
     * instead of stopping. Callers must therefore check containsKey or be ready for get to return
     * null.
     */
    public ArrayList<HashMap<String, String>> loadHashFromJSONSrring2(String json_data,String obj_name,ArrayList<String> el_names) {
        ArrayList<HashMap<String, String>> recs = new ArrayList<>();
        if(json_data!=null) {
            try {
                JSONObject obj = new JSONObject(json_data);
                JSONArray rec_ = obj.getJSONArray(obj_name);
                for(int i=0;i<rec_.length();i++) {
                    JSONObject rec=rec_.getJSONObject(i);
                    HashMap<String, String> single_rec=new HashMap<>();
                    for(int j=0;j<el_names.size();j++){
                        if(rec.has(el_names.get(j))){
                            single_rec.put(el_names.get(j),rec.getString(el_names.get(j)));
                        }
                    }
                    recs.add(single_rec);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return recs;
    }
    /**
     * List reader over a file: loads app_data/file, takes the named array, and builds one map per
     * element, with every listed key required. A missing file gives an empty list. A missing key
     * keeps only the elements read before it.
     */
    public ArrayList<HashMap<String, String>> loadHashFromJSONFile2(String file,String json_data,ArrayList<String> dati_da_cercare) {
        ArrayList<HashMap<String, String>> recs = new ArrayList<>();
        try {
            String json = null;
            json = loadJSONFromFile(file);
            if(json!=null) {
                JSONObject obj = new JSONObject(json);
                JSONArray subobj = obj.getJSONArray(json_data);
                for (int i = 0; i < subobj.length(); i++) {
                    JSONObject rec = subobj.getJSONObject(i);
                    HashMap<String, String> single_rec=new HashMap<>();
                    for (int j = 0; j < dati_da_cercare.size(); j++)
                        single_rec.put(dati_da_cercare.get(j), rec.getString(dati_da_cercare.get(j)));
                    recs.add(single_rec);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return recs;
    }

    /**
     * Reads the whole file into a buffer sized by available(), which for a local FileInputStream
     * is the number of bytes left, and decodes it as UTF-8. Any IOException, a missing file
     * included, returns null, and the readers above treat null as no data.
     */
    public String loadJSONFromFile(String fname) {
        String json = null;
        try {
            File file = new File("/data/user/0/it.bravalor.fit_sicim/app_data/" + fname);
            InputStream is;
            is = new FileInputStream(file);

            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
            return json;

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }
    /**
     * Replaces the file at path+filen with data. An existing file is deleted and recreated first,
     * so its old content is gone even if the write then fails. The writer uses the platform
     * default charset, which is UTF-8 on Android. Returns true only when every step completes
     * without an IOException.
     */
    private boolean writeToFile(String data,String path,String filen) {
        boolean ret_val=false;
        try {
            File file = new File(path+filen);

            if(file.exists()==false){
                file.createNewFile();
            }else{
                file.delete();
                file.createNewFile();
            }

            FileOutputStream outputStream;
            outputStream = new FileOutputStream(file);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
            outputStreamWriter.append(data);
            outputStreamWriter.close();
            outputStream.flush();
            outputStream.close();
            ret_val=true;
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
            ret_val=false;
        }
        return ret_val;
    }

    /**
     * Returns the service itself as the Context passed to Volley and to the notification builder.
     */
    private Context getThis() {
        return this;
    }
}
