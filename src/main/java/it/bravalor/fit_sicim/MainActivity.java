/*
 * Prepares the app's local SQLite database at a fixed path, creating each table it lacks, and then
 * asks Android to start Sincronizzazione. The tables exist before the service is requested, so the
 * service finds them on its first run. Rows already in the database are kept, so opening the app
 * again loses nothing.
 */
package it.bravalor.fit_sicim;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.io.File;

// The app's start: it lays out the local data where Sincronizzazione reads it, then starts the service.
public class MainActivity extends Activity {

    /**
     * Each entry is a table name followed by its column list, and is appended to "CREATE TABLE IF
     * NOT EXISTS". The tests check this same set of names.
     */
    private static final String[] TABELLE = {
            "plat_version(dati TEXT)", "deviceID(dati TEXT)", "appuid(dati TEXT)",
            "attendance_to_upload(dati TEXT)", "attendance_0(id TEXT, dati TEXT)",
            "walkabout_to_upload(dati TEXT)", "walkabout(id TEXT, dati TEXT)",
            "walkabout_to_update(dati TEXT)", "walkabout_to_update2(dati TEXT, dati2 TEXT, dati3 TEXT)",
            "walkabout1(id TEXT)", "walkabout2(id TEXT)", "new_files(id TEXT, categoria TEXT)"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // openOrCreateDatabase cannot create the file unless its folder exists. mkdirs returns
        // false when the folder is already there, and that result is ignored.
        new File("/data/user/0/it.bravalor.fit_sicim/app_data/").mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase("/data/user/0/it.bravalor.fit_sicim/app_data/fit_sicim.db", null);
        for (String tabella : TABELLE)
            db.execSQL("CREATE TABLE IF NOT EXISTS " + tabella);
        db.close();

        startService(new Intent(this, Sincronizzazione.class));
    }
}
