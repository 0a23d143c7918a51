/*
 * Stand-in for the ad server (http://ad.getjar.com/export/) and the MADI server
 * (/madi/newuser.php), which can't be reached from here. A small HTTP server on 127.0.0.1; the
 * JVM that runs the MIDlet reaches it as its http.proxyHost/http.proxyPort, so the addresses in
 * the code stay as they are. Not part of the MIDlet.
 */
package stubs;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubServer {

    public static final Vector users = new Vector(); // The id texts MADI registered, in order
    public static final Vector requests = new Vector(); // One line per ad request, as printed

    private final Map ads = new HashMap(); // publisher ID -> ad lines
    private int lastUser;

    /**
     * Usage: StubServer PORT ADS_FILE
     */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Stub server on 127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port, String adsFile) throws IOException {
        final StubServer stub = new StubServer();
        stub.readAds(adsFile);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/export/", exchange -> reply(exchange, stub.serveAds(form(body(exchange)))));
        server.createContext("/madi/newuser.php", exchange -> {
            Map fields = form(exchange.getRequestURI().getRawQuery()); // the id in the query
            fields.putAll(form(body(exchange))); // or in a form body
            reply(exchange, stub.register((String) fields.get("id")));
        });
        server.start();
        return server;
    }

    private void readAds(String file) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        for (String line; (line = in.readLine()) != null;) {
            String[] fields = line.split("\t");
            if (line.startsWith("#") || fields.length < 4)
                continue;
            if (!ads.containsKey(fields[0]))
                ads.put(fields[0], new StringBuilder());
            ((StringBuilder) ads.get(fields[0])).append("ad=" + fields[1] + "__" + fields[2] + "__" + fields[3] + "\n");
        }
        in.close();
    }

    private synchronized String serveAds(Map fields) {
        String publisher = (String) fields.get("publisherID");
        String user = (String) fields.get("userID");
        String request = "Ad request: version " + fields.get("version") + ", publisher " + publisher
                + ", channel " + fields.get("channelID") + ", userAgent " + fields.get("userAgent")
                + ", userID " + user + ", impressions " + fields.get("impressions");
        System.out.println(request);
        requests.addElement(request);
        if (!ads.containsKey(publisher))
            return "no publisher\n";
        if (user == null || user.length() == 0)
            user = "u" + Long.toString(System.currentTimeMillis(), 36) + (++lastUser);
        return "userID=" + user + "\nlink=http://ad.getjar.com/click/?userID=" + user + "\n" + ads.get(publisher);
    }

    private synchronized String register(String text) {
        users.addElement(text);
        System.out.println("MADI new user " + users.size() + ": " + text);
        return "New user " + users.size() + " registered\n";
    }

    private static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        StringBuilder body = new StringBuilder();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0;)
            body.append(new String(buf, 0, n, "UTF-8"));
        return body.toString();
    }

    private static Map form(String text) throws IOException {
        Map fields = new HashMap();
        String[] pairs = text == null ? new String[0] : text.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0)
                fields.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
