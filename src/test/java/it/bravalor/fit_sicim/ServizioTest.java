/*
 * Checks the app's start: the tables MainActivity creates, the rows they keep when the app opens
 * again, and the ongoing notification the service shows. It also checks that a destroyed service
 * ends its threads and that a new start of Sincronizzazione is requested.
 */
package it.bravalor.fit_sicim;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The app's start, and the service that comes back when it is killed.
@RunWith(RobolectricTestRunner.class)
public class ServizioTest {

    @Rule
    public Ambiente ambiente = new Ambiente(true);

    @Test
    public void lAvvioCreaLeTabelleEIlServizioMostraLaNotifica() {
        Ambiente.apri();
        Set<String> tabelle = new HashSet<>();
        SQLiteDatabase db = Ambiente.db();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (c.moveToNext())
            tabelle.add(c.getString(0));
        c.close();
        db.close();
        // The same twelve names that MainActivity creates.
        for (String t : new String[]{"plat_version", "deviceID", "appuid", "attendance_to_upload", "attendance_0",
                "walkabout_to_upload", "walkabout", "walkabout_to_update", "walkabout_to_update2", "walkabout1", "walkabout2", "new_files"})
            assertTrue(t, tabelle.contains(t));

        Sincronizzazione servizio = Ambiente.servizio();
        // A second start with a null intent and start id 2. The checks below read the notification
        // that was last shown in the foreground.
        servizio.onStartCommand(null, 0, 2);
        Notification n = shadowOf(servizio).getLastForegroundNotification();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Service is running background", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // An ongoing notification cannot be swiped away.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        PendingIntent tocco = n.contentIntent;
        assertTrue(shadowOf(tocco).isActivityIntent());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(tocco).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void unDatabaseEsistenteTieneLeSueRighe() {
        Ambiente.apri();
        Ambiente.sql("INSERT INTO new_files VALUES(?, ?)", "7", "2");
        // The second launch runs onCreate again over the existing database.
        Ambiente.apri();
        assertEquals(1, Ambiente.righe("new_files"));
    }

    @Test
    public void ilServizioDistruttoVieneRichiesto() {
        Ambiente.apri();
        // Threads already running before the service starts are taken out of the comparison, so
        // only the service's own threads are judged.
        Set<Thread> prima = Ambiente.fili();
        Sincronizzazione servizio = Ambiente.servizio();
        servizio.onDestroy();
        Ambiente.attendi(2000, () -> false);
        Set<Thread> rimasti = Ambiente.fili();
        rimasti.removeAll(prima);
        assertTrue("the destroyed service's threads end: " + rimasti, rimasti.isEmpty());
        // The destroyed service leaves a new start request for Sincronizzazione, which Robolectric
        // records.
        Intent richiesto = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Sincronizzazione.class.getName(), richiesto.getComponent().getClassName());
    }
}
