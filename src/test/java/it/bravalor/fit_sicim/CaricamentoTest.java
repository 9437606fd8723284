/*
 * Checks that the service uploads queued meetings, new inspections and inspection updates, and
 * then clears their rows, local photos and temporary JSON files. Each test seeds app_data and the
 * database after apri() has created the tables. It then starts the service and polls with attendi
 * until the server's data shows the result. Two tests check the opposite: when the server refuses
 * the key, or answers with something other than the API's JSON, every queued row and photo stays.
 */
package it.bravalor.fit_sicim;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import static it.bravalor.fit_sicim.Ambiente.APP_DATA;
import static it.bravalor.fit_sicim.Ambiente.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The uploads of meetings, new inspections and inspection updates.
@RunWith(RobolectricTestRunner.class)
public class CaricamentoTest {

    @Rule
    public Ambiente ambiente = new Ambiente(true);

    /**
     * An absent or half-written file gives an empty array instead of an exception, so an attendi
     * condition can poll before the file exists.
     */
    private static JSONArray letti(String nome) {
        try {
            return new JSONObject(Ambiente.leggi(new File(APP_DATA, nome))).getJSONArray("records");
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** What the stand-in serves at a path it gave. */
    private String servito(String percorso) throws Exception {
        // Photo fields in the saved JSON hold server paths. Reading the file at that path in the
        // server's data shows what was uploaded.
        return Ambiente.leggi(new File(ambiente.datiServer, percorso));
    }

    private static void riunione(String id) throws Exception {
        // The photo's text carries the id, so each uploaded photo can be matched to its meeting
        // through Appello_note.
        Ambiente.scrivi("riunione" + id + ".jpg", "foto della riunione " + id);
        sql("INSERT INTO attendance_0 VALUES(?, ?)", id, "{\"testata\":[{\"Appello_foto\":\"riunione" + id + ".jpg\",\"Appello_note\":\"" + id + "\"}],"
                + "\"presenti\":[{\"nome\":\"Luca\"}]}");
        // Only ids listed in attendance_to_upload are sent. The row in attendance_0 carries the
        // content.
        sql("INSERT INTO attendance_to_upload VALUES(?)", id);
    }

    @Test
    public void leRiunioniVengonoCaricate() throws Exception {
        Ambiente.login("chiave-demo", "1");
        Ambiente.apri();
        riunione("1");
        riunione("2");
        Ambiente.servizio();
        // Both conditions are needed. The file can list both meetings before the local rows have
        // been deleted.
        assertTrue(Ambiente.attendi(15000, () -> letti("attendance.json").length() == 2 && Ambiente.righe("attendance_0") == 0));

        assertEquals(0, Ambiente.righe("attendance_to_upload"));
        for (String f : new String[]{"riunione1.jpg", "riunione2.jpg", "carica_attendance_1.json", "carica_attendance_2.json"})
            assertFalse(f, new File(APP_DATA, f).exists());
        JSONArray riunioni = letti("attendance.json");
        for (int i = 0; i < riunioni.length(); i++) {
            JSONObject testata = riunioni.getJSONObject(i).getJSONArray("testata").getJSONObject(0);
            // Example: the meeting with note "2" must point to a served file whose text is "foto
            // della riunione 2".
            assertEquals("foto della riunione " + testata.getString("Appello_note"), servito(testata.getString("Appello_foto")));
        }
    }

    @Test
    public void unaNuovaIspezioneVieneCaricata() throws Exception {
        Ambiente.login("chiave-demo", "1");
        Ambiente.apri();
        Ambiente.scrivi("riga1.jpg", "foto della riga 1");
        Ambiente.scrivi("azione1.jpg", "foto dell'azione 1");
        // The first row is KO and has a photo. The second is OK and has none, so its
        // Checklist_r_foto is expected to stay empty.
        sql("INSERT INTO walkabout VALUES(?, ?)", "4", "{\"Checklist_cantiere\":\"1\","
                + "\"righe\":[{\"Checklist_v_id\":\"1\",\"Checklist_r_esito\":\"KO\",\"Checklist_app_foto\":\"riga1.jpg\"},"
                + "{\"Checklist_v_id\":\"2\",\"Checklist_r_esito\":\"OK\",\"Checklist_app_foto\":\"\"}],"
                + "\"azioni\":[{\"Checklist_a_app_id\":\"1\",\"Checklist_a_testo\":\"Chiudere il varco\",\"Checklist_app_foto\":\"azione1.jpg\"}]}");
        sql("INSERT INTO walkabout_to_upload VALUES(?)", "4");
        Ambiente.servizio();
        assertTrue(Ambiente.attendi(15000, () -> letti("walkabout.json").length() == 1 && Ambiente.righe("walkabout") == 0));

        assertEquals(0, Ambiente.righe("walkabout_to_upload"));
        for (String f : new String[]{"riga1.jpg", "azione1.jpg", "carica_walkabout_4.json"})
            assertFalse(f, new File(APP_DATA, f).exists());
        JSONObject ispezione = letti("walkabout.json").getJSONObject(0);
        assertEquals("foto della riga 1", servito(ispezione.getJSONArray("righe").getJSONObject(0).getString("Checklist_r_foto")));
        assertEquals("", ispezione.getJSONArray("righe").getJSONObject(1).getString("Checklist_r_foto"));
        assertEquals("foto dell'azione 1", servito(ispezione.getJSONArray("azioni").getJSONObject(0).getString("Checklist_a_foto")));
    }

    @Test
    public void unIspezioneVieneAggiornata() throws Exception {
        // Written into the server's data before the service starts, so the update has an
        // inspection with id 1 to change. Its single row starts as KO with no photo.
        Files.write(new File(ambiente.datiServer, "ispezioni.json").toPath(), ("{\"records\":[{\"Checklist_id\":\"1\",\"righe\":[{\"Checklist_id\":\"1\","
                + "\"Checklist_r_id\":\"1\",\"Checklist_v_id\":\"1\",\"Checklist_r_esito\":\"KO\",\"Checklist_r_foto\":\"\"}],\"azioni\":[]}]}").getBytes(StandardCharsets.UTF_8));
        Ambiente.login("chiave-demo", "1");
        Ambiente.apri();
        Ambiente.scrivi("riga_nuova.jpg", "foto della riga sistemata");
        Ambiente.scrivi("azione5.jpg", "foto dell'azione 5");
        sql("INSERT INTO walkabout_to_update VALUES(?)", "1");
        // The columns are the inspection id, then its new actions, then its changed rows, each as
        // JSON text.
        sql("INSERT INTO walkabout_to_update2 VALUES(?, ?, ?)", "1",
                "[{\"Checklist_id\":\"1\",\"Checklist_a_app_id\":\"5\",\"Checklist_a_testo\":\"Sostituire il cartello\",\"Checklist_app_foto\":\"azione5.jpg\"}]",
                "[{\"Checklist_r_id\":\"1\",\"Checklist_v_id\":\"1\",\"Checklist_r_esito\":\"OK\",\"Checklist_app_foto\":\"riga_nuova.jpg\"}]");
        sql("INSERT INTO walkabout1 VALUES(?)", "1");
        sql("INSERT INTO walkabout2 VALUES(?)", "1");
        Ambiente.servizio();
        // The wait is for the update's own result, the new action's text in walkabout.json, not
        // just for any read to finish.
        assertTrue(Ambiente.attendi(15000, () -> Ambiente.righe("walkabout_to_update2") == 0
                && letti("walkabout.json").toString().contains("Sostituire il cartello")));

        for (String t : new String[]{"walkabout1", "walkabout2", "walkabout_to_update"})
            assertEquals(t, 0, Ambiente.righe(t));
        for (String f : new String[]{"riga_nuova.jpg", "azione5.jpg", "aggiorna_walkabout_1.json"})
            assertFalse(f, new File(APP_DATA, f).exists());
        JSONObject ispezione = letti("walkabout.json").getJSONObject(0);
        JSONObject riga = ispezione.getJSONArray("righe").getJSONObject(0);
        assertEquals("OK", riga.getString("Checklist_r_esito"));
        assertEquals("foto della riga sistemata", servito(riga.getString("Checklist_r_foto")));
        assertEquals("foto dell'azione 5", servito(ispezione.getJSONArray("azioni").getJSONObject(0).getString("Checklist_a_foto")));
    }

    @Test
    public void unCaricamentoRifiutatoTieneLeSueRighe() throws Exception {
        // ServerApi does not accept this key, as unaChiaveSconosciutaFaIlLogout shows.
        Ambiente.login("chiave-scaduta", "1");
        Ambiente.apri();
        riunione("1");
        Ambiente.servizio();
        // The wait is for six requests, followed by a short pause so that any late handling of the
        // rejected upload has time to run before the tables are checked.
        assertTrue(Ambiente.attendi(15000, () -> ambiente.server.richieste() == 6));
        Ambiente.attendi(500, () -> false);

        assertEquals(1, Ambiente.righe("attendance_0"));
        assertEquals(1, Ambiente.righe("attendance_to_upload"));
        assertTrue(new File(APP_DATA, "riunione1.jpg").exists());
        // No meeting reached the server's data.
        assertFalse(new File(ambiente.datiServer, "riunioni.json").exists());
    }

    @Test
    public void unaRispostaSenzaCodiceTieneLeRighe() throws Exception {
        // a server that answers every call with a page of its own, not with the API's JSON
        HttpServer pagina = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger caricamenti = new AtomicInteger();
        pagina.createContext("/", ex -> {
            if ("POST".equals(ex.getRequestMethod()))
                caricamenti.incrementAndGet();
            // The request body is read in full before the answer is sent.
            ex.getRequestBody().readAllBytes();
            byte[] corpo = "<html>Servizio non disponibile</html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, corpo.length);
            ex.getResponseBody().write(corpo);
            ex.close();
        });
        pagina.start();
        System.setProperty("http.proxyPort", String.valueOf(pagina.getAddress().getPort()));
        try {
            Ambiente.login("chiave-demo", "1");
            Ambiente.apri();
            riunione("1");
            sql("INSERT INTO walkabout VALUES(?, ?)", "4", "{\"righe\":[],\"azioni\":[]}");
            sql("INSERT INTO walkabout_to_upload VALUES(?)", "4");
            sql("INSERT INTO walkabout_to_update VALUES(?)", "1");
            sql("INSERT INTO walkabout_to_update2 VALUES(?, ?, ?)", "1", "[]", "[]");
            Ambiente.servizio();
            // Three POSTs are expected: the meeting, the new inspection and the update.
            assertTrue(Ambiente.attendi(15000, () -> caricamenti.get() == 3));
            Ambiente.attendi(500, () -> false);

            // After the three answers that are not JSON, every queue and data table still holds
            // its one row.
            for (String t : new String[]{"attendance_0", "attendance_to_upload", "walkabout", "walkabout_to_upload", "walkabout_to_update", "walkabout_to_update2"})
                assertEquals(t, 1, Ambiente.righe(t));
            assertTrue(new File(APP_DATA, "riunione1.jpg").exists());
        } finally {
            // Stops right away, without waiting for exchanges that are still open.
            pagina.stop(0);
        }
    }
}
