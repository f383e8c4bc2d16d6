/*
 * Because each request parses the data file again, edits written between requests show in the next
 * answer. The version check returns the version record without its apk field, plus an aDownloadUrl
 * built from the request's Host header. That URL's path serves the named file from the data file's
 * folder. A POST under the table prefix picks the company by comId and the table by the rest of
 * the path, then pages the rows through page(). Both answers are wrapped in an ok/type/data
 * envelope, and any other request gets an empty 404.
 */
package com.galnedex.contacts.server;

/*
 * Stand-in for the company's directory server, which no machine here can reach. It serves the endpoints that the
 * app's ApiService calls, computed for each request from one data file (stubs/company.json), and the installer that
 * its version record names. Start: CompanyServer <port> [data file]; it listens on 127.0.0.1 only.
 */

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompanyServer {

    private static final String TABLES = "/ADRL/wap/c/";
    private static final String VERSION = "/ADRL/wap/m/checkVersion.do";
    private static final String DOWNLOAD = "/ADRL/download/";
    private static final String JSON = "application/json; charset=utf-8";

    private final HttpServer server;
    private final File dataFile;

    public CompanyServer(int port, File dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, JsonObject.class);
        }
        JsonObject version = data.getAsJsonObject("version");
        String apk = version.get("apk").getAsString();
        if (path.equals(VERSION)) {
            JsonObject record = version.deepCopy();
            record.remove("apk");
            record.addProperty("aDownloadUrl", "http://" + exchange.getRequestHeaders().getFirst("Host") + DOWNLOAD + apk);
            send(exchange, 200, JSON, answer(record));
        } else if (path.equals(DOWNLOAD + apk)) {
            send(exchange, 200, "application/vnd.android.package-archive",
                    Files.readAllBytes(new File(dataFile.getParentFile(), apk).toPath()));
        } else if (path.startsWith(TABLES) && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            JsonObject company = data.getAsJsonObject("companies").getAsJsonObject(query.get("comId"));
            JsonArray table = company == null ? null : company.getAsJsonArray(path.substring(TABLES.length()));
            if (table == null) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            send(exchange, 200, JSON, answer(page(table, query.get("uTime"),
                    Integer.parseInt(query.get("pagesize")), Integer.parseInt(query.get("pageindex")))));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** The rows updated after uTime, oldest first, page pageindex (from 1), and the latest update among them. */
    static JsonObject page(JsonArray table, String uTime, int pageSize, int pageIndex) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement row : table) {
            if (updated(row.getAsJsonObject()).compareTo(uTime) > 0) {
                rows.add(row.getAsJsonObject());
            }
        }
        rows.sort((a, b) -> updated(a).compareTo(updated(b)));
        JsonArray list = new JsonArray();
        String updateTime = uTime;
        for (int i = (pageIndex - 1) * pageSize; i < Math.min(rows.size(), pageIndex * pageSize); i++) {
            list.add(rows.get(i));
            updateTime = updated(rows.get(i));
        }
        JsonObject page = new JsonObject();
        page.add("list", list);
        page.addProperty("updateTime", updateTime);
        return page;
    }

    private static String updated(JsonObject row) {
        return (row.has("updatedate") ? row.get("updatedate") : row.get("update_date")).getAsString();
    }

    private static byte[] answer(JsonObject data) {
        JsonObject result = new JsonObject();
        result.addProperty("ok", true);
        result.addProperty("type", "success");
        result.add("data", data);
        return result.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File data = new File(args.length > 1 ? args[1] : "stubs/company.json");
        CompanyServer server = new CompanyServer(port, data);
        System.out.println("Company server stand-in on http://127.0.0.1:" + server.getPort() + " serving " + data);
    }
}
