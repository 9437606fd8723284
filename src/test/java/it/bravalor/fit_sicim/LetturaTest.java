/*
 * Checks the reads the service does after a login, the bookkeeping in new_files, and what the
 * service does without a login or with a key the server refuses. Each test prepares app_data,
 * launches the activity, starts the service and polls until the expected files or rows appear. The
 * results are then compared with what ServerApi holds in its copy of stubs/data.
 */
package it.bravalor.fit_sicim;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static it.bravalor.fit_sicim.Ambiente.APP_DATA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The read sync, the new shared files, the logout.
@RunWith(RobolectricTestRunner.class)
public class LetturaTest {

    @Rule
    public Ambiente ambiente = new Ambiente(true);

    /**
     * The five files a full read leaves in app_data. The test waits until all of them exist.
     */
    private static final String[] LETTI = {"fileshare.json", "walkabout.json", "cantieri.json", "walkabout_domande.json", "attendance.json"};

    private static boolean tuttiLetti() {
        for (String nome : LETTI)
            if (!new File(APP_DATA, nome).exists())
                return false;
        return true;
    }

    @Test
    public void conIlLoginScriveLeCinqueRisposte() throws Exception {
        Ambiente.login("chiave-demo", "1");
        Ambiente.apri();
        Ambiente.servizio();
        assertTrue(Ambiente.attendi(15000, LetturaTest::tuttiLetti));

        // The answers are saved byte for byte. voci.json on the server is saved locally as
        // walkabout_domande.json.
        assertEquals(Ambiente.leggi(new File(ambiente.datiServer, "cantieri.json")), Ambiente.leggi(new File(APP_DATA, "cantieri.json")));
        assertEquals(Ambiente.leggi(new File(ambiente.datiServer, "voci.json")), Ambiente.leggi(new File(APP_DATA, "walkabout_domande.json")));
        JSONArray condivisi = new JSONObject(Ambiente.leggi(new File(APP_DATA, "fileshare.json"))).getJSONArray("records");
        assertEquals(5, condivisi.length());
        JSONObject primo = condivisi.getJSONObject(0);
        assertEquals("avviso_meteo", primo.getString("Fileshare_nome"));
        // The size is expected as the server file's length in bytes, written as a string.
        assertEquals(String.valueOf(new File(ambiente.datiServer, "condivisi/avviso_meteo.txt").length()), primo.getString("Fileshare_dimensione"));
        assertEquals(0, new JSONObject(Ambiente.leggi(new File(APP_DATA, "attendance.json"))).getJSONArray("records").length());
        // Exactly five requests, one for each saved file.
        assertEquals(5, ambiente.server.richieste());
    }

    @Test
    public void senzaLoginNessunaChiamata() {
        Ambiente.apri();
        Ambiente.servizio();
        // The condition never holds, so the full 2.5 s pass before the request count is read.
        Ambiente.attendi(2500, () -> false);
        assertEquals(0, ambiente.server.richieste());
        assertFalse(new File(APP_DATA, "fileshare.json").exists());
    }

    /**
     * Maps each id in new_files to its categoria. If an id appeared twice, the later row would
     * win.
     */
    private static Map<String, String> nuovi() {
        Map<String, String> nuovi = new HashMap<>();
        SQLiteDatabase db = Ambiente.db();
        Cursor c = db.rawQuery("SELECT id, categoria FROM new_files", null);
        while (c.moveToNext())
            nuovi.put(c.getString(0), c.getString(1));
        c.close();
        db.close();
        return nuovi;
    }

    @Test
    public void iNuoviFileCondivisi() throws Exception {
        // last list: 1 (category, type D), 3 (type F) and 4 (no category) changed since, 99 gone; 2 and 5 are new
        Ambiente.scrivi("fileshare.json", new JSONObject().put("records", new JSONArray().put(Ambiente.condiviso("1", "procedura_scavi", ""))
                .put(Ambiente.condiviso("3", "modulo_ingresso", "")).put(Ambiente.condiviso("4", "avviso_meteo", ""))
                .put(Ambiente.condiviso("99", "vecchio", ""))).toString());
        for (String copia : new String[]{"1_procedura_scavi.txt", "3_modulo_ingresso.txt", "4_avviso_meteo.txt"})
            Ambiente.scrivi(copia, "vecchia copia");
        Ambiente.login("chiave-demo", "2");
        Ambiente.apri();
        // The row is inserted after apri() has created the table. Id 99 is missing from the
        // server's list, and the wait below is for the service to remove it.
        Ambiente.sql("INSERT INTO new_files VALUES(?, ?)", "99", "2");
        Ambiente.servizio();
        assertTrue(Ambiente.attendi(15000, () -> !nuovi().containsKey("99")));

        // Only ids 1 and 5 remain, each with categoria "2". Ids 3 and 4 and the stale 99 are gone.
        Map<String, String> attesi = new HashMap<>();
        attesi.put("1", "2");
        attesi.put("5", "2");
        assertEquals(attesi, nuovi());
        // The local copies of the three changed files are deleted.
        for (String copia : new String[]{"1_procedura_scavi.txt", "3_modulo_ingresso.txt", "4_avviso_meteo.txt"})
            assertFalse(copia, new File(APP_DATA, copia).exists());

        // an empty list empties new_files
        for (File f : new File(ambiente.datiServer, "condivisi").listFiles())
            assertTrue(f.delete());
        // Launching again records a second start request, which the next servizio() call takes.
        Ambiente.apri();
        Ambiente.servizio();
        assertTrue(Ambiente.attendi(15000, () -> nuovi().isEmpty()));
    }

    @Test
    public void unaChiaveSconosciutaFaIlLogout() throws Exception {
        Ambiente.login("chiave-scaduta", "1");
        Ambiente.apri();
        Ambiente.servizio();
        // The logout shows as login.json being deleted.
        assertTrue(Ambiente.attendi(15000, () -> !new File(APP_DATA, "login.json").exists()));
    }
}
