// Stand-in for the app's own servers, on this machine: the remote config, the prayer info page,
// the three audio mirrors (each sura as NNN.zip of small placeholder mp3 files, one per aya, made
// from the shipped aya counts) and the bookmark sync API, which keeps each user's folders, items and
// last read in memory; and for the reverse-geocoding web service, over a small list of places. Start it with `main` (port as the argument) or from a test with start(0).
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInServer {

    /** What the remote config answers; a test may change them. */
    public int versionApp = 312;
    public boolean hijriUsingUmm = true;
    public int adjustHijrRemoteUmm = 0;
    public int adjustHijrRemoteJoda = 0;
    public long minuteToShowInterstitial = 30;
    /** Which of the three audio mirrors answer. */
    public final boolean[] mirrorUp = {true, true, true};
    /** When set, the mirrors send archives cut short, as a broken transfer leaves them. */
    public boolean truncateArchives;
    /** When set, every login is answered with this result code instead. */
    public Integer loginResult;
    /** Each user's bookmarks, by uid. */
    public final Map<String, Account> accounts = new HashMap<>();

    private final HttpServer http;
    private final int[] ayaCounts;
    private int nextId = 1;

    public static class Folder {
        public int id;
        public String name;
        public int deleted;
        public final List<Item> items = new ArrayList<>();
    }

    public static class Item {
        public int id;
        public int sura;
        public int aya;
        public int deleted;
        public long timestamp;
    }

    public static class Account {
        public final List<Folder> folders = new ArrayList<>();
        /** Empty until the app exports a last read: the app reads that as nothing stored. */
        public String lastReadSura = "";
        public String lastReadAya = "";
        public String lastReadUpdate = "0";
    }

    private StandInServer(int port, int[] ayaCounts) throws IOException {
        this.ayaCounts = ayaCounts;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/config", exchange -> send(exchange, 200, remoteConfig()));
        http.createContext("/html/", this::infoPage);
        http.createContext("/audio/", this::audio);
        http.createContext("/api/", this::api);
        http.createContext("/data/", this::reverseGeocode);
    }

    /** Starts on a free port (0) or the given one, with the aya counts read from the app's data asset. */
    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port, readAyaCounts(new File("src/main/assets/quran_id.jpg")));
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("stand-in server on " + server.baseUrl());
    }

    public String baseUrl() {
        return "http://localhost:" + http.getAddress().getPort() + "/";
    }

    private static int[] readAyaCounts(File data) throws IOException {
        try (Reader reader = new InputStreamReader(new GZIPInputStream(new FileInputStream(data)), StandardCharsets.UTF_8)) {
            JsonArray suras = JsonParser.parseReader(reader).getAsJsonArray();
            int[] counts = new int[suras.size()];
            for (int i = 0; i < counts.length; i++) {
                counts[i] = suras.get(i).getAsJsonObject().get("total_verses").getAsInt();
            }
            return counts;
        }
    }

    private String remoteConfig() {
        JsonObject config = new JsonObject();
        config.addProperty("version_app", versionApp);
        for (int i = 0; i < 3; i++) {
            config.addProperty(new String[]{"server_satu", "server_dua", "server_tiga"}[i], baseUrl() + "audio/" + (i + 1) + "/");
        }
        config.addProperty("hijriUsingUmm", hijriUsingUmm);
        config.addProperty("adjustHijrRemoteUmm", adjustHijrRemoteUmm);
        config.addProperty("adjustHijrRemoteJoda", adjustHijrRemoteJoda);
        config.addProperty("minuteToShowInterstitial", minuteToShowInterstitial);
        config.addProperty("showInstagram", false);
        config.addProperty("accountInstagram", "");
        config.addProperty("showFacebook", false);
        config.addProperty("accountFacebook", "");
        return config.toString();
    }

    /** /audio/{mirror}/NNN.zip: the sura's aya files, "NNNAAA.mp3", each a tiny silent frame. */
    private void audio(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        int mirror = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
        String file = parts.length > 3 ? parts[3] : "";
        if (mirror < 1 || mirror > 3 || !mirrorUp[mirror - 1] || !file.matches("\\d{3}\\.zip")) {
            send(exchange, 404, "");
            return;
        }
        int sura = Integer.parseInt(file.substring(0, 3));
        if (sura < 1 || sura > ayaCounts.length) {
            send(exchange, 404, "");
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int aya = 1; aya <= ayaCounts[sura - 1]; aya++) {
                zip.putNextEntry(new ZipEntry(String.format("%03d%03d.mp3", sura, aya)));
                zip.write(new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64, 0, 0, 0, 0});
                zip.closeEntry();
            }
        }
        byte[] archive = bytes.toByteArray();
        send(exchange, 200, truncateArchives ? java.util.Arrays.copyOf(archive, archive.length / 2) : archive, "application/zip");
    }

    /** Places the reverse geocoder knows: position, locality, region, country, country code, UTC offset. */
    private static final Object[][] PLACES = {
            {3.1390, 101.6869, "Kuala Lumpur", "Wilayah Persekutuan Kuala Lumpur", "Malaysia", "MY", "+08:00"},
            {5.4141, 100.3288, "George Town", "Pulau Pinang", "Malaysia", "MY", "+08:00"},
            {1.4927, 103.7414, "Johor Bahru", "Johor", "Malaysia", "MY", "+08:00"},
            {1.3521, 103.8198, "Singapore", "Singapore", "Singapore", "SG", "+08:00"},
            {-6.2088, 106.8456, "Jakarta", "Daerah Khusus Ibukota Jakarta", "Indonesia", "ID", "+07:00"},
            {4.9031, 114.9398, "Bandar Seri Begawan", "Brunei-Muara", "Brunei", "BN", "+08:00"},
            {21.4225, 39.8262, "Makkah", "Makkah Province", "Saudi Arabia", "SA", "+03:00"}};

    /** /data/...?latitude=..&longitude=..: the nearest known place, in the web service's form. */
    private void reverseGeocode(HttpExchange exchange) throws IOException {
        String raw = exchange.getRequestURI().getRawQuery();
        Map<String, String> query = fields(raw == null ? "" : raw);
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(query.get("latitude"));
            lng = Double.parseDouble(query.get("longitude"));
        } catch (RuntimeException e) {
            send(exchange, 400, "{}");
            return;
        }
        Object[] nearest = PLACES[0];
        for (Object[] place : PLACES) {
            // Flat distance in degrees over just these seven places: any coordinate, however far
            // away, gets one of them, where a real reverse geocoder names the actual spot.
            if (Math.hypot((double) place[0] - lat, (double) place[1] - lng) < Math.hypot((double) nearest[0] - lat, (double) nearest[1] - lng)) {
                nearest = place;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("locality", (String) nearest[2]);
        answer.addProperty("city", (String) nearest[2]);
        answer.addProperty("principalSubdivision", (String) nearest[3]);
        answer.addProperty("countryName", (String) nearest[4]);
        answer.addProperty("countryCode", (String) nearest[5]);
        JsonObject timeZone = new JsonObject();
        timeZone.addProperty("utcOffset", (String) nearest[6]);
        answer.add("timeZone", timeZone);
        send(exchange, 200, answer.toString());
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        return fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The fields of a URL-encoded form body or query. */
    private static Map<String, String> fields(String encoded) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static int intOf(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    private synchronized void api(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> fields = form(exchange);
        String uid = fields.get("uid");
        if (uid == null || fields.get("email") == null) {
            send(exchange, 200, "{\"result\":11}");
            return;
        }
        if (call.equals("login")) {
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            boolean valid = ("Bearer local-id-token:" + uid).equals(token);
            if (valid && loginResult == null) {
                accounts.computeIfAbsent(uid, key -> new Account());
            }
            send(exchange, 200, "{\"result\":" + (loginResult != null ? loginResult : valid ? 0 : 101) + "}");
            return;
        }
        Account account = accounts.get(uid);
        if (account == null) {
            send(exchange, 200, "{\"result\":" + (call.equals("import") ? "\"10\"" : "10") + "}");
            return;
        }
        switch (call) {
            case "export":
                export(account, fields);
                send(exchange, 200, "{\"result\":0}");
                break;
            case "import":
                send(exchange, 200, importReply(account));
                break;
            case "delete_folder": {
                Folder folder = folder(account, Integer.parseInt(fields.getOrDefault("id_online", "0")));
                if (folder != null) {
                    folder.deleted = 1;
                }
                send(exchange, 200, "{\"result\":" + (folder != null ? 1 : 0) + "}");
                break;
            }
            case "delete_item": {
                Folder folder = folder(account, Integer.parseInt(fields.getOrDefault("folder_id_online", "0")));
                Item item = folder == null ? null : item(folder, Integer.parseInt(fields.getOrDefault("id_online", "0")));
                if (item != null) {
                    item.deleted = 1;
                }
                send(exchange, 200, "{\"result\":" + (item != null ? 1 : 0) + "}");
                break;
            }
            case "rename_folder": {
                Folder folder = folder(account, Integer.parseInt(fields.getOrDefault("id_online", "0")));
                if (folder != null) {
                    folder.name = fields.get("foldername_new");
                }
                send(exchange, 200, "{\"result\":" + (folder != null ? 1 : 0) + "}");
                break;
            }
            case "delete_account":
                accounts.remove(uid);
                send(exchange, 200, "{\"result\":1}");
                break;
            default:
                send(exchange, 404, "");
        }
    }

    private static Folder folder(Account account, int id) {
        for (Folder folder : account.folders) {
            if (folder.id == id) {
                return folder;
            }
        }
        return null;
    }

    private static Item item(Folder folder, int id) {
        for (Item item : folder.items) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /** Merges the client's folders: by online id, else a live folder of the same name (a renamed one comes back without its id), else a new one. */
    private void export(Account account, Map<String, String> fields) {
        account.lastReadSura = fields.getOrDefault("lastread_sura", account.lastReadSura);
        account.lastReadAya = fields.getOrDefault("lastread_aya", account.lastReadAya);
        account.lastReadUpdate = fields.getOrDefault("lastread_lastupdate", account.lastReadUpdate);
        JsonElement bookmark = JsonParser.parseString(fields.getOrDefault("bookmark", "[]"));
        if (!bookmark.isJsonArray()) {
            return;
        }
        for (JsonElement element : bookmark.getAsJsonArray()) {
            JsonObject sent = element.getAsJsonObject();
            Folder folder = folder(account, intOf(sent, "id_online"));
            if (folder == null) {
                for (Folder existing : account.folders) {
                    if (existing.deleted == 0 && existing.name.equals(sent.get("name").getAsString())) {
                        folder = existing;
                    }
                }
            }
            if (folder == null) {
                folder = new Folder();
                folder.id = nextId++;
                account.folders.add(folder);
            }
            folder.name = sent.get("name").getAsString();
            folder.deleted = intOf(sent, "deleted");
            JsonArray items = sent.has("items") ? sent.getAsJsonArray("items") : new JsonArray();
            for (JsonElement itemElement : items) {
                JsonObject sentItem = itemElement.getAsJsonObject();
                Item item = item(folder, intOf(sentItem, "id_online"));
                if (item == null) {
                    for (Item existing : folder.items) {
                        if (existing.sura == intOf(sentItem, "sura") && existing.aya == intOf(sentItem, "aya")) {
                            item = existing;
                        }
                    }
                }
                if (item == null) {
                    item = new Item();
                    item.id = nextId++;
                    folder.items.add(item);
                }
                item.sura = intOf(sentItem, "sura");
                item.aya = intOf(sentItem, "aya");
                item.deleted = intOf(sentItem, "deleted");
                item.timestamp = sentItem.has("date_timestamp") ? sentItem.get("date_timestamp").getAsLong() : System.currentTimeMillis();
            }
        }
    }

    private String importReply(Account account) {
        JsonArray folders = new JsonArray();
        for (Folder folder : account.folders) {
            JsonObject f = new JsonObject();
            f.addProperty("id", folder.id);
            f.addProperty("name", folder.name);
            f.addProperty("deleted", folder.deleted);
            JsonArray items = new JsonArray();
            for (Item item : folder.items) {
                JsonObject i = new JsonObject();
                i.addProperty("id", item.id);
                i.addProperty("folder_id", folder.id);
                i.addProperty("sura", item.sura);
                i.addProperty("aya", item.aya);
                i.addProperty("deleted", item.deleted);
                i.addProperty("date_timestamp", String.valueOf(item.timestamp));
                items.add(i);
            }
            f.add("item", items);
            folders.add(f);
        }
        JsonObject datas = new JsonObject();
        datas.addProperty("lastread_sura", account.lastReadSura);
        datas.addProperty("lastread_aya", account.lastReadAya);
        datas.addProperty("lastread_lastupdate", account.lastReadUpdate);
        datas.add("folder", folders);
        JsonObject reply = new JsonObject();
        reply.addProperty("result", "0");
        reply.add("datas", datas);
        return new Gson().toJson(reply);
    }

    /** The prayer info page in the theme the path ends with: the app's own light or dark page. */
    private void infoPage(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String theme = path.endsWith("_light") ? "light" : path.endsWith("_dark") ? "dark" : null;
        if (theme == null) {
            send(exchange, 404, "");
            return;
        }
        send(exchange, 200, Files.readAllBytes(new File("src/main/assets/html/sholat_" + theme + ".html").toPath()), "text/html");
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8), body.startsWith("<") ? "text/html" : "application/json");
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
