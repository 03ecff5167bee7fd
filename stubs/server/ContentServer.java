/*
 * ContentServer: a stand-in for the SK content and sync server, for running and
 * testing the client locally. It is not the real server.
 *
 *   java -cp <classes> ContentServer <port> <folder> [postlog]
 *
 * Binds 127.0.0.1:<port> only.
 * GET  /path        -> the file <folder>/path, or 404.
 * GET  /dir/ or /dir?list -> plain text listing of every file under that folder, recursively,
 *                      one path per line, relative to that folder, '/' separated, sorted.
 *                      (?list on a file, or a missing folder, is 404.)
 * POST (any path)   -> appends a block to the post log (default <folder>/../posts.log),
 *                      saves the body as posts/<n>.bin beside the log, answers 200 "OK".
 * One line per request on stdout: METHOD path status.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.*;

public class ContentServer {
    static final Charset UTF8 = Charset.forName("UTF-8");
    static File root;
    static File postLog;
    static File postDir;
    static int postCount;

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: ContentServer <port> <folder> [postlog]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        root = new File(args[1]).getCanonicalFile();
        postLog = args.length > 2 ? new File(args[2]) : new File(root.getParentFile(), "posts.log");
        postDir = new File(postLog.getAbsoluteFile().getParentFile(), "posts");
        String[] old = postDir.list();
        postCount = old == null ? 0 : old.length;

        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ContentServer::handle);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop(0);
            System.out.println("stopped");
            System.out.flush();
        }));
        server.start();
        System.out.println("ContentServer on 127.0.0.1:" + port + " serving " + root);
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        int status;
        try {
            if (method.equals("POST")) {
                status = post(ex, path, query);
            } else if (method.equals("GET")) {
                status = get(ex, path, query);
            } else {
                status = send(ex, 405, "text/plain", "Method not allowed\n".getBytes(UTF8));
            }
        } catch (IOException e) {
            status = 500;
            System.out.println("error: " + e);
        } finally {
            ex.close();
        }
        System.out.println(method + " " + path + (query != null ? "?" + query : "") + " " + status);
        System.out.flush();
    }

    static int get(HttpExchange ex, String path, String query) throws IOException {
        File f = new File(root, path).getCanonicalFile();
        if (!f.equals(root) && !f.getPath().startsWith(root.getPath() + File.separator)) {
            return send(ex, 404, "text/plain", "Not found\n".getBytes(UTF8));
        }
        if (f.isDirectory()) { // "/dir/", "/dir?list" (and plain "/dir") list the folder
            List<String> names = new ArrayList<String>();
            list(f, "", names);
            Collections.sort(names);
            StringBuilder sb = new StringBuilder();
            for (String n : names) sb.append(n).append('\n');
            return send(ex, 200, "text/plain; charset=utf-8", sb.toString().getBytes(UTF8));
        }
        if (!f.isFile() || hasParam(query, "list")) {
            return send(ex, 404, "text/plain", "Not found\n".getBytes(UTF8));
        }
        return send(ex, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
    }

    static synchronized int post(HttpExchange ex, String path, String query) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        postDir.mkdirs();
        postCount++;
        File bin = new File(postDir, postCount + ".bin");
        Files.write(bin.toPath(), body);
        StringBuilder sb = new StringBuilder();
        sb.append("=== POST ").append(postCount).append('\n');
        sb.append("path: ").append(path).append('\n');
        sb.append("query: ").append(query == null ? "" : query).append('\n');
        sb.append("length: ").append(body.length).append('\n');
        sb.append("saved: ").append(bin.getPath()).append('\n');
        sb.append("body:\n").append(new String(body, UTF8)).append("\n\n");
        try (OutputStream log = new FileOutputStream(postLog, true)) {
            log.write(sb.toString().getBytes(UTF8));
        }
        return send(ex, 200, "text/plain", "OK".getBytes(UTF8));
    }

    static void list(File dir, String prefix, List<String> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) list(f, prefix + f.getName() + "/", out);
            else out.add(prefix + f.getName());
        }
    }

    static boolean hasParam(String query, String name) {
        if (query == null) return false;
        for (String p : query.split("&")) {
            if (p.equals(name) || p.startsWith(name + "=")) return true;
        }
        return false;
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        String ext = n.substring(n.lastIndexOf('.') + 1);
        String[] types = {"png", "image/png", "gif", "image/gif", "jpg", "image/jpeg",
            "jpeg", "image/jpeg", "wav", "audio/x-wav", "mid", "audio/midi", "midi", "audio/midi",
            "txt", "text/plain", "html", "text/html", "htm", "text/html"};
        for (int i = 0; i < types.length; i += 2) if (types[i].equals(ext)) return types[i + 1];
        return "application/octet-stream";
    }

    static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
        return status;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) buf.write(b, 0, n);
        return buf.toByteArray();
    }
}
