// Stand-in for the game's servers (game config, level downloads, update check, ad config, ad resources, stats).
// Not a rebuild of them: a plain JDK HTTP server on 127.0.0.1 that answers the requests the app makes from the
// data files in stubs/server/data (level zips are built on the fly from the folders in data/levels).
// "${port}" in the JSON data files is replaced by the port it runs on, "${availableLevels}" by
// firstBatchSize (data/server.properties) + the number of level folders. Query parameters p0..p4 are ignored.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer {
    private static final String JSON = "application/json; charset=utf-8";

    private final HttpServer server;
    private final File dataDir;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private StubServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts on 127.0.0.1:port with the data of stubs/server/data (or the system property stubserver.data). */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port, new File(System.getProperty("stubserver.data", "stubs/server/data")));
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Paths (without query) of the requests received so far, in order. */
    public List<String> getRequestPaths() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18089);
        System.out.println("stub server on 127.0.0.1:" + s.getPort() + " data " + s.dataDir.getAbsolutePath());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        boolean zipb64 = query != null && query.contains("zipb64=true");
        requests.add(path);
        try {
            if (path.equals("/hello") || path.startsWith("/config/")) {
                sendJson(ex, readJson("config.json"), zipb64);
            } else if (path.startsWith("/check/") && path.endsWith("/v1")) {
                send(ex, 200, JSON, ("{\"count\":" + availableLevels() + "}").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/levels/")) {
                byte[] zip = levelZip(path.substring("/levels/".length()));
                send(ex, zip == null ? 404 : 200, "application/zip", zip == null ? new byte[0] : zip);
            } else if (path.startsWith("/advar/hello/")) {
                Matcher m = Pattern.compile("\"version\"\\s*:\\s*(\\d+)").matcher(readJson("advar/config.json"));
                send(ex, 200, "text/plain; charset=utf-8", (m.find() ? m.group(1) : "0").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/advar/config/")) {
                sendJson(ex, readJson("advar/config.json"), zipb64);
            } else if (path.startsWith("/advar/resource/")) {
                String resId = query == null ? null : param(query, "resId");
                File f = resId == null ? null : new File(new File(dataDir, "advar"), new File(resId).getName());
                if (f != null && f.isFile()) {
                    send(ex, 200, resId.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(f.toPath()));
                } else {
                    send(ex, 404, "text/plain", new byte[0]);
                }
            } else if (path.startsWith("/stat/") || path.startsWith("/advar/stat/")) {
                send(ex, 200, "text/plain", new byte[0]);
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (IOException | RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String param(String query, String name) {
        for (String p : query.split("&")) {
            if (p.startsWith(name + "=")) return p.substring(name.length() + 1);
        }
        return null;
    }

    private String readJson(String name) throws IOException {
        String s = new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
        return s.replace("${port}", String.valueOf(getPort())).replace("${availableLevels}", String.valueOf(availableLevels()));
    }

    /** firstBatchSize from data/server.properties plus the number of downloadable level folders. */
    private int availableLevels() throws IOException {
        Properties props = new Properties();
        try (Reader r = new FileReader(new File(dataDir, "server.properties"))) {
            props.load(r);
        }
        File[] dirs = new File(dataDir, "levels").listFiles(f -> new File(f, "info.json").isFile());
        return Integer.parseInt(props.getProperty("firstBatchSize").trim()) + (dirs == null ? 0 : dirs.length);
    }

    /** Zip holding <id>/ with every file of data/levels/<id>/, or null for an unknown id. */
    private byte[] levelZip(String id) throws IOException {
        File dir = new File(new File(dataDir, "levels"), id);
        if (id.isEmpty() || id.contains("/") || id.contains("..") || !new File(dir, "info.json").isFile()) return null;
        File[] files = dir.listFiles(File::isFile);
        java.util.Arrays.sort(files);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(id + "/"));
            zip.closeEntry();
            for (File f : files) {
                zip.putNextEntry(new ZipEntry(id + "/" + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** JSON as UTF-8, or with zipb64 the Base64 text of its zlib-deflated bytes. */
    private static void sendJson(HttpExchange ex, String json, boolean zipb64) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        if (zipb64) {
            Deflater deflater = new Deflater();
            deflater.setInput(body);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!deflater.finished()) {
                out.write(buf, 0, deflater.deflate(buf));
            }
            deflater.end();
            body = Base64.getEncoder().encode(out.toByteArray());
        }
        send(ex, 200, zipb64 ? "text/plain; charset=utf-8" : JSON, body);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
