/*
 * A JUnit rule that runs the app under Robolectric against the ServerApi of stubs/. HTTP traffic
 * reaches ServerApi through the JVM's proxy properties. before() starts the server and after()
 * waits for the service's late requests before it stops the server. In test mode, before() also
 * sets the real app_data aside and gives the server a temporary copy of its data, and after()
 * deletes both and restores app_data. The static helpers launch the activity and the service, turn
 * the main looper while waiting for a condition, and read or seed app_data and its database.
 */
package it.bravalor.fit_sicim;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.ServerApi;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as Android runs it, against the API stand-in of stubs/: the stand-in on 127.0.0.1 with the JVM's
 * HTTP proxy pointed at it, MainActivity launched, then the service it asks for. In a test the stand-in
 * works on a copy of stubs/data and app_data is set aside before and put back after.
 */
public class Ambiente extends ExternalResource {

    /**
     * This is the same folder that MainActivity hard-codes, so the tests see exactly what the app
     * writes.
     */
    static final File APP_DATA = new File("/data/user/0/it.bravalor.fit_sicim/app_data");
    /**
     * A sibling folder named app_data.prova, where the real data waits during a test.
     */
    private static final File DA_PARTE = new File(APP_DATA.getPath() + ".prova");

    /**
     * True in the tests, where every run starts from an empty app_data and a fresh copy of the
     * server's data. False in Avvio, which works on the real folders.
     */
    private final boolean prova;
    File datiServer;
    ServerApi server;

    Ambiente(boolean prova) {
        this.prova = prova;
    }

    @Override
    protected void before() throws IOException {
        datiServer = new File("stubs/data");
        if (prova) {
            // If app_data could not be moved aside, the test stops here, so the elimina in after()
            // never reaches data that was not set aside.
            if (APP_DATA.exists() && !APP_DATA.renameTo(DA_PARTE))
                throw new IOException("app_data can't be set aside");
            // Tests write into and delete from the server's data, for example the files in
            // condivisi, so the copy keeps stubs/data unchanged.
            Path copia = Files.createTempDirectory("serverapi");
            copia(datiServer.toPath(), copia);
            datiServer = copia.toFile();
        }
        server = new ServerApi(datiServer);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // avvia returns the port ServerApi listens on. With the proxy set to that port, plain-HTTP
        // requests from the app go to that server whatever host they name.
        System.setProperty("http.proxyPort", String.valueOf(server.avvia()));
    }

    @Override
    protected void after() {
        // the service's threads outlive it: let what they still send reach this stand-in, not the next test's
        for (int prima = -1; prima != server.richieste(); ) {
            prima = server.richieste();
            attendi(1500, () -> false);
        }
        server.ferma();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (prova) {
            elimina(APP_DATA);
            elimina(datiServer);
            // If nothing was set aside, the rename fails quietly and app_data is simply left
            // absent.
            DA_PARTE.renameTo(APP_DATA);
        }
    }

    /** Launches MainActivity, as the launcher does. */
    static void apri() {
        // setup() runs onCreate and the later lifecycle steps, so the tables exist and the start
        // request is recorded.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Starts the service that the app asked for, as Android does. */
    static Sincronizzazione servizio() {
        // The intent is the one MainActivity passed to startService. startCommand(0, 1) delivers
        // it with no flags and a start id of 1. If no start has been requested, there is no intent
        // to take.
        return Robolectric.buildService(Sincronizzazione.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
    }

    /** Turns the main looper until the condition holds or the milliseconds run out; says whether it held. */
    static boolean attendi(long millisecondi, BooleanSupplier condizione) {
        long fine = System.currentTimeMillis() + millisecondi;
        while (System.currentTimeMillis() < fine) {
            // Volley posts its responses to the main looper, and Robolectric does not run them
            // until the looper is idled. Without this step, the listeners would never run while
            // the test waits.
            shadowOf(Looper.getMainLooper()).idle();
            if (condizione.getAsBoolean())
                return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // When interrupted, the wait gives up and reports that the condition did not hold.
                return false;
            }
        }
        // One last turn and check, so a result that arrives during the final sleep still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return condizione.getAsBoolean();
    }

    /** Writes login.json for the apikey, at the user's level. */
    static void login(String apikey, String livello) throws IOException {
        // The apikey and the Referente_livello are the only fields a test varies. All the other
        // values are fixed.
        scrivi("login.json", "{\"autenticazione\":[{\"apikey\":\"" + apikey + "\",\"Referente_id\":\"1\",\"Referente_cognome\":\"Rossi\","
                + "\"Referente_nome\":\"Mario\",\"Referente_mansione\":\"Preposto\",\"Referente_email\":\"m.rossi@example.org\","
                + "\"Referente_telefono\":\"000\",\"Referente_livello\":\"" + livello + "\",\"Referente_hse_score\":\"0\","
                + "\"Referente_news_counter\":\"0\"}]}");
    }

    static void scrivi(String nome, String testo) throws IOException {
        // mkdirs lets the file be written before the activity has run and created the folder.
        APP_DATA.mkdirs();
        Files.write(new File(APP_DATA, nome).toPath(), testo.getBytes(StandardCharsets.UTF_8));
    }

    static String leggi(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static SQLiteDatabase db() {
        // Opening without the create flag fails if the activity has not yet created the database.
        return SQLiteDatabase.openDatabase(new File(APP_DATA, "fit_sicim.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /** Runs one statement on the app's database. */
    static void sql(String sql, Object... valori) {
        SQLiteDatabase db = db();
        db.execSQL(sql, valori);
        db.close();
    }

    /** A record of fileshare.json with the 20 keys the service reads: the id, name, path and a past change date. */
    static JSONObject condiviso(String id, String nome, String percorso) throws JSONException {
        JSONObject voce = new JSONObject();
        // These 15 keys are set to empty strings. Together with the five set below they make the
        // 20.
        for (String campo : new String[]{"tipo", "livello", "lingua", "titolo", "descrizione", "dimensione", "thumb", "thumb_percorso",
                "ord", "pubblicato", "cestinato", "data_caricamento", "c_id", "c_nome", "c_descrizione"})
            voce.put("Fileshare_" + campo, "");
        return voce.put("Fileshare_id", id).put("Fileshare_nome", nome).put("Fileshare_estensione", "txt").put("Fileshare_percorso", percorso)
                .put("Fileshare_data_modifica", "2020-01-01 00:00:00");
    }

    /** The number of rows of a table of the app's database. */
    static int righe(String tabella) {
        SQLiteDatabase db = db();
        try {
            return (int) android.database.DatabaseUtils.queryNumEntries(db, tabella);
        } finally {
            db.close();
        }
    }

    /** The live threads that run the service's two tasks or a Volley queue's dispatchers. */
    static Set<Thread> fili() {
        Set<Thread> fili = new HashSet<>();
        Thread.getAllStackTraces().forEach((filo, pila) -> {
            // Volley's dispatchers are Thread subclasses from com.android.volley, such as
            // CacheDispatcher. The service's tasks are found by a stack frame of a nested class of
            // Sincronizzazione, whose name contains "$".
            if (filo.getClass().getName().startsWith("com.android.volley.")
                    || Arrays.stream(pila).anyMatch(riga -> riga.getClassName().startsWith(Sincronizzazione.class.getName() + "$")))
                fili.add(filo);
        });
        return fili;
    }

    private static void copia(Path da, Path a) throws IOException {
        try (Stream<Path> tutti = Files.walk(da)) {
            // Files.walk lists a folder before its contents, so each folder exists before the
            // files in it are copied.
            for (Path p : (Iterable<Path>) tutti::iterator) {
                // The relative path is resolved as a string, so the target may lie on a different
                // file system than the source.
                Path dest = a.resolve(da.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(dest);
                else
                    Files.copy(p, dest);
            }
        }
    }

    private static void elimina(File cartella) {
        if (!cartella.exists())
            return;
        try (Stream<Path> tutti = Files.walk(cartella.toPath())) {
            // In reverse order, every path comes after its children, so each folder is empty by
            // the time it is deleted. A failed delete is ignored.
            tutti.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
