// Stand-in for the restaurant's ordering web service, for runs and tests on this machine only.
// Run from the project root: java -cp <Maven classpath> stubs/SiggeApi.java [port] (8080 by default).
// Users come from stubs/usuarios.txt (usuario:clave), orders from stubs/pedidos.txt (ide;cod;item|item|...).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONObject;

public class SiggeApi {

    private static final String BASE = "/sigge/api/";
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext(BASE + "login/", SiggeApi::login);
        server.createContext(BASE + "reloginW/", ex -> send(ex, authorized(ex) ? 200 : 401, "text/plain", new byte[0]));
        server.createContext(BASE + "pedidos/", SiggeApi::pedidos);
        server.createContext(BASE + "restobar_imprimir/", SiggeApi::imprimir);
        server.start();
        System.out.println("SiggeApi en http://localhost:" + port + BASE);
    }

    private static void login(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String line = q.get("u") + ":" + q.get("p");
        if (!lines("usuarios.txt").contains(line)) {
            send(ex, 401, "text/plain", new byte[0]);
            return;
        }
        String token = UUID.randomUUID().toString();
        TOKENS.add(token);
        send(ex, 200, "application/json", new JSONObject().put("token", token).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void pedidos(HttpExchange ex) throws IOException {
        if (!authorized(ex)) {
            send(ex, 401, "text/plain", new byte[0]);
            return;
        }
        JSONArray data = new JSONArray();
        for (String line : lines("pedidos.txt")) {
            String[] f = line.split(";");
            data.put(new JSONObject().put("ped_ide", f[0]).put("ped_cod", f[1]));
        }
        String body = new JSONObject().put("success", true).put("data", data).toString();
        send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void imprimir(HttpExchange ex) throws IOException {
        if (!authorized(ex)) {
            send(ex, 401, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> q = query(ex);
        for (String line : lines("pedidos.txt")) {
            String[] f = line.split(";");
            if (f[0].equals(q.get("ide")) && f[1].equals(q.get("cod"))) {
                send(ex, 200, "application/pdf", ticket(f[0], f[1], f.length > 2 ? f[2].split("\\|") : new String[0]));
                return;
            }
        }
        send(ex, 404, "text/plain", new byte[0]);
    }

    private static byte[] ticket(String ide, String cod, String[] items) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(136, 60 + 14 * items.length));
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 11);
                cs.setLeading(14);
                cs.newLineAtOffset(6, page.getMediaBox().getHeight() - 18);
                cs.showText("Pedido " + ide);
                cs.newLine();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 10);
                cs.showText("Código: " + cod);
                for (String item : items) {
                    cs.newLine();
                    cs.showText("- " + item);
                }
                cs.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    private static boolean authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") && TOKENS.contains(auth.substring(7));
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static List<String> lines(String file) throws IOException {
        return Files.readAllLines(Paths.get("stubs", file)).stream().filter(l -> !l.isBlank()).toList();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }
}
