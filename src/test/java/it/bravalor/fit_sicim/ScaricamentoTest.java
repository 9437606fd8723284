/*
 * Checks the downloads: shared files missing from app_data, and the photos listed in the saved
 * meetings and inspections. All downloads share one Volley queue, and each file is compared byte
 * for byte with what the server holds.
 */
package it.bravalor.fit_sicim;

import com.android.volley.CacheDispatcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static it.bravalor.fit_sicim.Ambiente.APP_DATA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The second thread fetches the shared files and the photos that the last reads list.
@RunWith(RobolectricTestRunner.class)
public class ScaricamentoTest {

    @Rule
    public Ambiente ambiente = new Ambiente(true);

    @Test
    public void scaricaIFileCheMancano() throws Exception {
        // what the stand-in serves, by the local name each is fetched to
        Map<String, File> attesi = new HashMap<>();
        // Shared files are saved as id_name.ext. Example: record 5 with name piano_emergenza
        // becomes 5_piano_emergenza.txt.
        attesi.put("5_piano_emergenza.txt", new File(ambiente.datiServer, "condivisi/piano_emergenza.txt"));
        attesi.put("2_manuale_gru.txt", new File(ambiente.datiServer, "condivisi/manuale_gru.txt"));
        new File(ambiente.datiServer, "foto").mkdirs();
        for (String foto : new String[]{"m1.jpg", "m2.png", "r1.jpg", "r2.jpg", "a1.jpg", "a2.jpg"})
            Files.write(new File(ambiente.datiServer, "foto/" + foto).toPath(), (foto + "\0\u00ff\u0080").getBytes(StandardCharsets.ISO_8859_1));
        // Meeting photos are saved as attendance_ plus Appello_id, keeping the server file's
        // extension. Inspection photos keep their own file name.
        attesi.put("attendance_1.jpg", new File(ambiente.datiServer, "foto/m1.jpg"));
        attesi.put("attendance_2.png", new File(ambiente.datiServer, "foto/m2.png"));
        for (String foto : new String[]{"r1.jpg", "r2.jpg", "a1.jpg", "a2.jpg"})
            attesi.put(foto, new File(ambiente.datiServer, "foto/" + foto));

        Ambiente.scrivi("fileshare.json", new JSONObject().put("records", new JSONArray()
                .put(Ambiente.condiviso("1", "procedura_scavi", "/condivisi/procedura_scavi.txt"))
                .put(Ambiente.condiviso("5", "piano_emergenza", "/condivisi/piano_emergenza.txt"))
                .put(Ambiente.condiviso("2", "manuale_gru", "/condivisi/manuale_gru.txt"))
                .put(Ambiente.condiviso("9", "x/../../fuori", "/condivisi/avviso_meteo.txt"))).toString());
        Ambiente.scrivi("1_procedura_scavi.txt", "copia locale");
        Ambiente.scrivi("attendance.json", "{\"records\":[{\"testata\":[{\"Appello_id\":\"1\",\"Appello_foto\":\"/foto/m1.jpg\"}]},"
                + "{\"testata\":[{\"Appello_id\":\"2\",\"Appello_foto\":\"/foto/m2.png\"}]}]}");
        // The empty Checklist_r_foto has no file to fetch.
        Ambiente.scrivi("walkabout.json", "{\"records\":["
                + "{\"righe\":[{\"Checklist_r_foto\":\"/foto/r1.jpg\"},{\"Checklist_r_foto\":\"\"}],\"azioni\":[{\"Checklist_a_foto\":\"/foto/a1.jpg\"}]},"
                + "{\"righe\":[{\"Checklist_r_foto\":\"/foto/r2.jpg\"}],\"azioni\":[{\"Checklist_a_foto\":\"/foto/a2.jpg\"}]}]}");
        Ambiente.apri();
        Ambiente.servizio();
        assertTrue(Ambiente.attendi(30000, () -> attesi.keySet().stream().allMatch(n -> new File(APP_DATA, n).exists())));
        Ambiente.attendi(500, () -> false);

        for (Map.Entry<String, File> e : attesi.entrySet())
            assertArrayEquals(e.getKey(), Files.readAllBytes(e.getValue().toPath()), Files.readAllBytes(new File(APP_DATA, e.getKey()).toPath()));
        assertEquals("copia locale", Ambiente.leggi(new File(APP_DATA, "1_procedura_scavi.txt")));
        assertFalse(new File(APP_DATA.getParentFile(), "fuori.txt").exists());
        // Eight requests, one for each expected file, so records 1 and 9 cause none.
        assertEquals(8, ambiente.server.richieste());
        // Checked while the service is still alive after the wait.
        assertEquals("one request queue for all the downloads", 1, Ambiente.fili().stream().filter(f -> f instanceof CacheDispatcher).count());
    }
}
