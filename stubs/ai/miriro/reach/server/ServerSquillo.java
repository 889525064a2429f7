/*
 * Stand-in for the app's server, on this machine (127.0.0.1): it keeps each call's stato by codice,
 * as the server's own side sets it, and answers the app's two requests,
 * GET /api/squillo/stato (200 {"stato": ...}, 404 for an unknown codice) and
 * POST /api/squillo/rifiuto (marks the call refused). A run points Squillo.BASE at it with the
 * system property squillo.base.
 */
package ai.miriro.reach.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ServerSquillo {

    public static final String RIFIUTATA = "rifiutata";

    private final Map<String, String> stati = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ServerSquillo(int porta) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        server.createContext("/api/squillo/stato", x -> rispondi(x, "GET", false));
        server.createContext("/api/squillo/rifiuto", x -> rispondi(x, "POST", true));
        server.start();
    }

    /** Il lato del server: una chiamata squilla, finisce o viene presa da un altro. */
    public void imposta(String codice, String stato) {
        stati.put(codice, stato);
    }

    public String stato(String codice) {
        return stati.get(codice);
    }

    public void ferma() {
        server.stop(0);
    }

    private void rispondi(HttpExchange x, String metodo, boolean rifiuto) throws IOException {
        String codice = codice(x.getRequestURI().getRawQuery());
        int esito;
        String corpo = "";
        if (!x.getRequestMethod().equals(metodo)) {
            esito = 405;
        } else if (codice == null || !stati.containsKey(codice)) {
            esito = 404;
        } else {
            if (rifiuto) {
                stati.put(codice, RIFIUTATA);
            }
            esito = 200;
            corpo = "{\"stato\":" + JSONObject.quote(stati.get(codice)) + "}";
        }
        byte[] b = corpo.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(esito, b.length == 0 ? -1 : b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }

    private static String codice(String query) {
        if (query == null) {
            return null;
        }
        for (String coppia : query.split("&")) {
            if (coppia.startsWith("codice=")) {
                return URLDecoder.decode(coppia.substring(7), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
