/*
 * Stand-in for the app's web API (http://api.example), which can't be had here: a small working HTTP
 * server on 127.0.0.1, reached through the JVM's http.proxyHost/http.proxyPort. It works on a data
 * folder (stubs/data as shipped):
 *   utenti.json      the users it knows, by apikey: any other key gets {"ResponseCode":"401"};
 *   condivisi/       the shared files, served at /condivisi/<name>; condivisi.json holds their catalogue
 *                    fields by file name, the list adds name, extension, size, path and dates from the file;
 *   cantieri.json, voci.json   the sites and the inspection questions, answered as they are;
 *   riunioni.json, ispezioni.json   the meetings and inspections the app uploaded, answered by the reads;
 *   foto/            the photos the uploads sent, served at /foto/<name>.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ServerApi {

    private final File dati;
    private final AtomicInteger richieste = new AtomicInteger();
    private HttpServer server;

    public ServerApi(File dati) {
        this.dati = dati;
    }

    /** Starts on a free port of 127.0.0.1 and returns it. */
    public int avvia() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::gestisci);
        server.start();
        return server.getAddress().getPort();
    }

    public void ferma() {
        server.stop(0);
    }

    /** How many requests it has had. */
    public int richieste() {
        return richieste.get();
    }

    private synchronized void gestisci(HttpExchange ex) throws IOException {
        richieste.incrementAndGet();
        String percorso = ex.getRequestURI().getPath();
        byte[] corpo = ex.getRequestBody().readAllBytes();
        System.out.println("[ServerApi] " + ex.getRequestMethod() + " " + percorso);
        try {
            if (percorso.startsWith("/API/")) {
                String risposta;
                if ("POST".equals(ex.getRequestMethod()))
                    risposta = carica(percorso, parti(corpo, ex.getRequestHeaders().getFirst("Content-Type")));
                else if (!utenti().has(parametri(ex.getRequestURI().getRawQuery()).getOrDefault("apikey", "")))
                    risposta = codice("401");
                else
                    risposta = leggiApi(percorso);
                rispondi(ex, 200, risposta.getBytes(StandardCharsets.UTF_8));
                return;
            }
            File f = new File(dati, percorso).getCanonicalFile();
            boolean servito = f.getPath().startsWith(new File(dati, "condivisi").getCanonicalPath() + File.separator)
                    || f.getPath().startsWith(new File(dati, "foto").getCanonicalPath() + File.separator);
            if (servito && f.isFile())
                rispondi(ex, 200, Files.readAllBytes(f.toPath()));
            else
                rispondi(ex, 404, new byte[0]);
        } catch (JSONException e) {
            rispondi(ex, 200, codice("400").getBytes(StandardCharsets.UTF_8));
        }
    }

    private String leggiApi(String percorso) throws IOException, JSONException {
        switch (percorso) {
            case "/API/v1.4/fileshare/read.php":
                return new JSONObject().put("records", condivisi()).toString();
            case "/API/v1.4/inspection/read.php":
                return archivio("ispezioni.json").toString();
            case "/API/v1.4/meeting/read.php":
                return archivio("riunioni.json").toString();
            case "/API/v1.4/cantieri/":
                return testo("cantieri.json");
            case "/API/v1.4/inspection/read-voci.php":
                return testo("voci.json");
            default:
                return codice("404");
        }
    }

    private JSONArray condivisi() throws IOException, JSONException {
        JSONObject catalogo = new JSONObject(testo("condivisi.json"));
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONArray elenco = new JSONArray();
        File[] files = new File(dati, "condivisi").listFiles();
        if (files == null)
            return elenco;
        Arrays.sort(files);
        for (File f : files) {
            JSONObject voce = catalogo.optJSONObject(f.getName());
            if (voce == null || !f.isFile())
                continue;
            String nome = f.getName();
            int punto = nome.lastIndexOf('.');
            BasicFileAttributes attributi = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
            JSONObject record = new JSONObject(voce.toString());
            record.put("Fileshare_nome", punto > 0 ? nome.substring(0, punto) : nome);
            record.put("Fileshare_estensione", punto > 0 ? nome.substring(punto + 1) : "");
            record.put("Fileshare_dimensione", String.valueOf(f.length()));
            record.put("Fileshare_percorso", "/condivisi/" + nome);
            record.put("Fileshare_data_caricamento", formato.format(new Date(attributi.creationTime().toMillis())));
            record.put("Fileshare_data_modifica", formato.format(new Date(f.lastModified())));
            elenco.put(record);
        }
        return elenco;
    }

    /** The three uploads: part "dati" is the Base64 of {"autenticazione":[{"apikey":..}], "records":[..]}. */
    private String carica(String percorso, Map<String, Parte> parti) throws IOException, JSONException {
        Parte p = parti.get("dati");
        if (p == null)
            return codice("400");
        JSONObject richiesta = new JSONObject(new String(p.contenuto, StandardCharsets.UTF_8));
        String apikey = richiesta.getJSONArray("autenticazione").getJSONObject(0).optString("apikey");
        if (!utenti().has(apikey))
            return codice("401");
        JSONArray records = richiesta.getJSONArray("records");
        switch (percorso) {
            case "/API/v1.4/meeting/create.php":
                JSONObject riunioni = archivio("riunioni.json");
                for (int i = 0; i < records.length(); i++) {
                    JSONObject riunione = records.getJSONObject(i);
                    String id = String.valueOf(riunioni.getJSONArray("records").length() + 1);
                    String foto = salvaFoto(parti.get("foto"));
                    JSONArray testata = riunione.getJSONArray("testata");
                    for (int t = 0; t < testata.length(); t++)
                        testata.getJSONObject(t).put("Appello_id", id).put("Appello_foto", foto);
                    riunioni.getJSONArray("records").put(riunione);
                }
                salva("riunioni.json", riunioni);
                return codice("200");
            case "/API/v1.4/inspection/create.php":
                JSONObject ispezioni = archivio("ispezioni.json");
                for (int i = 0; i < records.length(); i++) {
                    JSONObject ispezione = records.getJSONObject(i);
                    ispezione.put("Checklist_id", String.valueOf(ispezioni.getJSONArray("records").length() + 1));
                    ispezioni.getJSONArray("records").put(ispezione);
                    JSONArray righe = ispezione.optJSONArray("righe");
                    for (int r = 0; righe != null && r < righe.length(); r++)
                        nuovaRiga(ispezioni, ispezione, righe.getJSONObject(r), parti);
                    JSONArray azioni = ispezione.optJSONArray("azioni");
                    for (int a = 0; azioni != null && a < azioni.length(); a++)
                        nuovaAzione(ispezioni, ispezione, azioni.getJSONObject(a), parti);
                }
                salva("ispezioni.json", ispezioni);
                return codice("200");
            case "/API/v1.4/inspection/update.php":
                JSONObject archivio = archivio("ispezioni.json");
                for (int i = 0; i < records.length(); i++) {
                    JSONArray righe = records.getJSONObject(i).optJSONArray("righe");
                    for (int r = 0; righe != null && r < righe.length(); r++) {
                        JSONObject riga = righe.getJSONObject(r);
                        JSONObject salvata = trova(archivio, "righe", "Checklist_r_id", riga.optString("Checklist_r_id"));
                        if (salvata != null)
                            aggiorna(salvata, riga, "Checklist_r_foto", parti.get("fotoriga" + riga.optString("Checklist_v_id")));
                    }
                    JSONArray azioni = records.getJSONObject(i).optJSONArray("azioni");
                    for (int a = 0; azioni != null && a < azioni.length(); a++) {
                        JSONObject azione = azioni.getJSONObject(a);
                        JSONObject salvata = trova(archivio, "azioni", "Checklist_a_id", azione.optString("Checklist_a_id"));
                        if (salvata != null) {
                            aggiorna(salvata, azione, "Checklist_a_foto", parti.get("fotoaction" + azione.optString("Checklist_a_app_id")));
                            continue;
                        }
                        JSONObject ispezione = ispezione(archivio, azione.optString("Checklist_id"));
                        if (ispezione != null)
                            ispezione.getJSONArray("azioni").put(nuovaAzione(archivio, ispezione, azione, parti));
                    }
                }
                salva("ispezioni.json", archivio);
                return codice("200");
            default:
                return codice("404");
        }
    }

    private JSONObject nuovaRiga(JSONObject archivio, JSONObject ispezione, JSONObject riga, Map<String, Parte> parti) throws IOException, JSONException {
        riga.put("Checklist_id", ispezione.getString("Checklist_id"));
        riga.put("Checklist_r_id", prossimo(archivio, "righe", "Checklist_r_id"));
        return riga.put("Checklist_r_foto", salvaFoto(parti.get("fotoriga" + riga.optString("Checklist_v_id"))));
    }

    private JSONObject nuovaAzione(JSONObject archivio, JSONObject ispezione, JSONObject azione, Map<String, Parte> parti) throws IOException, JSONException {
        azione.put("Checklist_id", ispezione.getString("Checklist_id"));
        azione.put("Checklist_a_id", prossimo(archivio, "azioni", "Checklist_a_id"));
        return azione.put("Checklist_a_foto", salvaFoto(parti.get("fotoaction" + azione.optString("Checklist_a_app_id"))));
    }

    /** Copies what the update sends over the stored entry; a photo it sends replaces the stored one. */
    private void aggiorna(JSONObject salvata, JSONObject nuova, String campoFoto, Parte foto) throws IOException, JSONException {
        for (Iterator<String> k = nuova.keys(); k.hasNext(); ) {
            String chiave = k.next();
            if (!chiave.equals(campoFoto))
                salvata.put(chiave, nuova.get(chiave));
        }
        if (foto != null)
            salvata.put(campoFoto, salvaFoto(foto));
    }

    /** The next free id of the stored inspections' rows or actions. */
    private String prossimo(JSONObject archivio, String elenco, String chiave) throws JSONException {
        int massimo = 0;
        JSONArray records = archivio.getJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
            JSONArray voci = records.getJSONObject(i).optJSONArray(elenco);
            for (int j = 0; voci != null && j < voci.length(); j++)
                massimo = Math.max(massimo, voci.getJSONObject(j).optInt(chiave, 0));
        }
        return String.valueOf(massimo + 1);
    }

    private JSONObject trova(JSONObject archivio, String elenco, String chiave, String valore) throws JSONException {
        JSONArray records = archivio.getJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
            JSONArray voci = records.getJSONObject(i).optJSONArray(elenco);
            for (int j = 0; voci != null && j < voci.length(); j++)
                if (!valore.isEmpty() && valore.equals(voci.getJSONObject(j).optString(chiave)))
                    return voci.getJSONObject(j);
        }
        return null;
    }

    private JSONObject ispezione(JSONObject archivio, String id) throws JSONException {
        JSONArray records = archivio.getJSONArray("records");
        for (int i = 0; i < records.length(); i++)
            if (records.getJSONObject(i).optString("Checklist_id").equals(id))
                return records.getJSONObject(i);
        return null;
    }

    /** Saves an uploaded photo under foto/ and returns the path it is served at; "" when none came. */
    private String salvaFoto(Parte foto) throws IOException {
        if (foto == null)
            return "";
        File cartella = new File(dati, "foto");
        cartella.mkdirs();
        String[] presenti = cartella.list();
        int punto = foto.file.lastIndexOf('.');
        String nome = "foto" + (presenti.length + 1) + (punto >= 0 ? foto.file.substring(punto) : "");
        Files.write(new File(cartella, nome).toPath(), foto.contenuto);
        return "/foto/" + nome;
    }

    private JSONObject utenti() throws IOException, JSONException {
        return new JSONObject(testo("utenti.json"));
    }

    private JSONObject archivio(String nome) throws IOException, JSONException {
        return new File(dati, nome).isFile() ? new JSONObject(testo(nome)) : new JSONObject().put("records", new JSONArray());
    }

    private void salva(String nome, JSONObject archivio) throws IOException {
        Files.write(new File(dati, nome).toPath(), archivio.toString().getBytes(StandardCharsets.UTF_8));
    }

    private String testo(String nome) throws IOException {
        return new String(Files.readAllBytes(new File(dati, nome).toPath()), StandardCharsets.UTF_8);
    }

    private static String codice(String codice) {
        return "{\"ResponseCode\":\"" + codice + "\"}";
    }

    private static Map<String, String> parametri(String query) {
        Map<String, String> parametri = new HashMap<>();
        if (query != null)
            for (String coppia : query.split("&")) {
                int uguale = coppia.indexOf('=');
                if (uguale > 0)
                    parametri.put(coppia.substring(0, uguale), coppia.substring(uguale + 1));
            }
        return parametri;
    }

    private static class Parte {
        String file = "";
        byte[] contenuto;
    }

    /** The parts of a multipart/form-data body, by name, each decoded from Base64. */
    private static Map<String, Parte> parti(byte[] corpo, String tipo) {
        Map<String, Parte> parti = new HashMap<>();
        int b = tipo == null ? -1 : tipo.indexOf("boundary=");
        if (b < 0)
            return parti;
        byte[] separatore = ("--" + tipo.substring(b + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        int inizio = cerca(corpo, separatore, 0);
        while (inizio >= 0) {
            int testa = inizio + separatore.length + 2;
            int fineTesta = cerca(corpo, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), testa);
            int prossimo = cerca(corpo, separatore, testa);
            if (fineTesta < 0 || prossimo < 0)
                break;
            String intestazioni = new String(corpo, testa, fineTesta - testa, StandardCharsets.UTF_8);
            String nome = attributo(intestazioni, "name");
            if (nome != null) {
                Parte p = new Parte();
                String file = attributo(intestazioni, "filename");
                p.file = file == null ? "" : file;
                byte[] grezzo = Arrays.copyOfRange(corpo, fineTesta + 4, prossimo - 2);
                p.contenuto = Base64.getMimeDecoder().decode(grezzo);
                parti.put(nome, p);
            }
            inizio = prossimo;
        }
        return parti;
    }

    private static String attributo(String intestazioni, String nome) {
        String chiave = " " + nome + "=\"";
        int i = intestazioni.indexOf(chiave);
        return i < 0 ? null : intestazioni.substring(i + chiave.length(), intestazioni.indexOf('"', i + chiave.length()));
    }

    private static int cerca(byte[] dove, byte[] cosa, int da) {
        for (int i = da; i <= dove.length - cosa.length; i++) {
            int j = 0;
            while (j < cosa.length && dove[i + j] == cosa[j])
                j++;
            if (j == cosa.length)
                return i;
        }
        return -1;
    }

    private static void rispondi(HttpExchange ex, int stato, byte[] corpo) throws IOException {
        ex.sendResponseHeaders(stato, corpo.length == 0 ? -1 : corpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(corpo);
        }
    }
}
