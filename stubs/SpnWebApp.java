// A stand-in for the SPN web app, which can't be had here; not the real one.
// Answers the GET calls that spnservice makes: RECALCULATION and VALIDATE with 200, and EDIT with
// a value from the values file, read on each request: "ImDclCtrl:41.rsTotalTax=1250.00" for a
// declaration's flag, "ImDclCtrlInv:7=2000.00" for an invoice. A key the file lacks answers 204.
// Start: java stubs/SpnWebApp.java [port, default 8081] [values file, default stubs/spn-values.properties]
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class SpnWebApp {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        String valuesFile = args.length > 1 ? args[1] : "stubs/spn-values.properties";
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            System.out.println(query);
            Map<String, String> params = new HashMap<>();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String value = "";
            if ("EDIT".equals(params.get("ACTION"))) {
                String key = params.get("SELITEM");
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if ("Y".equals(param.getValue()) && !"SPNSERVICE".equals(param.getKey())) {
                        key += "." + param.getKey();
                    }
                }
                value = null;
                for (String line : Files.readAllLines(Path.of(valuesFile))) {
                    if (line.startsWith(key + "=")) {
                        value = line.substring(key.length() + 1).trim();
                    }
                }
            }
            if (value == null) {
                exchange.sendResponseHeaders(204, -1);
            } else {
                byte[] body = value.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("SPN web app stand-in on http://localhost:" + port + "/, values from " + valuesFile);
    }
}
