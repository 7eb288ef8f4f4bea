/*
 * Serves two kinds of replies over the JDK HttpServer, keyed by host plus path: mapped .prc files,
 * sent whole or from an open-ended bytes=N- offset, and the sou.fcg catalog XML, rebuilt from the
 * catalog text file on each request and deflated when compress=1. Anything else gets 404, and a
 * read or parse failure gets 500.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the servers the MIDlet talks to: the dictionary download server
 * (downloads.example, the .prc databases, resumable with Range) and the catalog /
 * update-check server (updates.example/fcgid/sou.fcg, zlib-compressed catalog XML).
 * The MIDlet reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT),
 * so requests arrive with absolute URLs.
 *
 * Usage: java -cp target/test-classes server.StubServer PORT PRC_DIR [current]
 * The catalog is read from stubs/server/catalog.txt (system property stub.catalog);
 * "current" makes it report no newer version of this application.
 */
public final class StubServer {
    /** Download URLs of AppConfig (catalogUrl, fallbackUrl) and the files they serve. */
    private static final Map<String, String> FILES = new HashMap<>();
    static {
        FILES.put("downloads.example/files/18531", "02A3.prc");
        FILES.put("downloads.example/files/18530", "02A4.prc");
    }

    private final File prcDir;
    private final File catalog;
    private final boolean current;

    public StubServer(File prcDir, File catalog, boolean current) {
        this.prcDir = prcDir;
        this.catalog = catalog;
        this.current = current;
    }

    public static void main(String[] args) throws IOException {
        File catalog = new File(System.getProperty("stub.catalog", "stubs/server/catalog.txt"));
        boolean current = args.length > 2 && args[2].equals("current");
        HttpServer server = new StubServer(new File(args[1]), catalog, current).start(Integer.parseInt(args[0]));
        System.out.println("stub server on port " + server.getAddress().getPort());
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
        String key = host + uri.getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        int status;
        byte[] body;
        try {
            if (FILES.containsKey(key)) {
                byte[] data = Files.readAllBytes(new File(prcDir, FILES.get(key)).toPath());
                long from = range != null && range.matches("bytes=\\d+-") ? Long.parseLong(range.substring(6, range.length() - 1)) : -1;
                if (from >= data.length) {
                    status = 416;
                    body = new byte[0];
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                } else if (from >= 0) {
                    status = 206;
                    body = java.util.Arrays.copyOfRange(data, (int) from, data.length);
                    ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
                } else {
                    status = 200;
                    body = data;
                }
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            } else if (key.equals("updates.example/fcgid/sou.fcg")) {
                Map<String, String> query = parseQuery(uri.getRawQuery());
                byte[] xml = catalogXml(query).getBytes(StandardCharsets.UTF_8);
                body = "1".equals(query.get("compress")) ? deflate(xml) : xml;
                status = 200;
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            } else {
                status = 404;
                body = new byte[0];
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = new byte[0];
        }
        System.out.println(ex.getRequestMethod() + " " + uri + (range != null ? " [" + range + "]" : "")
                + " -> " + status + " " + body.length + " bytes");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The sou.fcg reply: the products when the client's catalog_ver is older than the catalog's
     * version, and the texts of this shell's newer version unless the switch says there is none.
     */
    public String catalogXml(Map<String, String> query) throws IOException {
        String clientVersion = query.get("catalog_ver");
        String shellId = query.get("shell_id");
        List<String[]> products = new ArrayList<>();
        String[] head = null;
        String[] shell = null;
        for (String line : Files.readAllLines(catalog.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty()) continue;
            String[] f = line.split("\\|");
            if (f[0].equals("catalog")) head = f;
            else if (f[0].equals("shell") && f[1].equals(shellId)) shell = f;
            else if (f[0].equals("product")) products.add(f);
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<r>\n");
        xml.append("<catalog id=\"").append(head[1]).append("\" version=\"").append(head[2]).append("\">\n");
        boolean newer = clientVersion == null || Integer.parseInt(clientVersion) < Integer.parseInt(head[2]);
        if (newer) {
            xml.append(" <description lang=\"English\">").append(esc(head[3])).append("</description>\n");
            for (String[] p : products) {
                boolean ownOutdated = current && shell != null && p[1].equals(shell[2]);
                xml.append(" <product id=\"").append(p[1]).append("\" priority=\"").append(p[2]).append("\">\n")
                   .append("  <strings locale=\"English\"><name text=\"").append(esc(p[3])).append("\"/></strings>\n")
                   .append("  <component type=\"dict\" from_lang=\"").append(p[4]).append("\" to_lang=\"").append(p[5]).append("\"/>\n")
                   .append("  <component type=\"dict\" from_lang=\"").append(p[6]).append("\" to_lang=\"").append(p[7]).append("\"/>\n")
                   .append("  <component type=\"file\" url=\"").append(esc(p[8])).append('"')
                   .append(ownOutdated ? "" : " updated=\"" + p[9] + "\"").append(" size=\"").append(p[10]).append("\"/>\n")
                   .append(" </product>\n");
            }
        }
        xml.append("</catalog>\n");
        if (shell != null && !current) {
            xml.append("<shell><strings locale=\"English\"><description>").append(esc(shell[3]))
               .append("</description><changes>").append(esc(shell[4]))
               .append("</changes><conditions>").append(esc(shell[5])).append("</conditions></strings></shell>\n");
        }
        return xml.append("</r>\n").toString();
    }

    private static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
