// Stand-in for the SDK's registration server, on the JDK's own HttpServer: java stubs/RegistrationServer.java [port]
// POST /register takes {"package_name": ..., "device_id": ...} and answers {"device_number": N}; a device keeps its number.

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistrationServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Map<String, Integer> deviceNumbers = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/register", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String packageName = field(body, "package_name");
            String deviceId = field(body, "device_id");
            int status = 400;
            String answer = "{\"error\":\"POST package_name and device_id\"}";
            if ("POST".equals(exchange.getRequestMethod()) && null != packageName && null != deviceId) {
                int number = deviceNumbers.computeIfAbsent(deviceId, id -> deviceNumbers.size() + 1);
                System.out.println("Registered " + packageName + " device " + deviceId + " as " + number);
                status = 200;
                answer = "{\"device_number\":" + number + "}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Registration server on http://localhost:" + port + "/register");
    }

    /** The string value of a top-level field of a flat JSON object, or null. */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"\\\\]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }
}
