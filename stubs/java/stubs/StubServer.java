/*
 * Stands in for the operator's backend, which cannot be had here:
 * - the server that runs the app's SQL on its MariaDB (POST /sql, on the local MariaDB of db.sh),
 * - the file server (POST /upload_sms_img.jsp, /upload_sms_attach.jsp; GET /sms_img/, /sms_attach/,
 *   /ad_img/; POST /delete_sms_img.jsp, /delete_sms_attach.jsp with form fields name=...), files kept
 *   under target/stubfiles,
 * - the SMS gateway (a device network): a loop that takes the due rows of SDK_SMS_SEND /
 *   SDK_MMS_SEND, delivers them (a Korean mobile number 01[016789] + 7-8 digits succeeds, any
 *   other fails) and writes SDK_*_REPORT, web_send_detail and the web_send counts,
 * - the identity service (POST /users/getToken, GET /certifications/{imp_uid}), answering from the
 *   certification data it holds (a test adds one with addCertification),
 * - the billing pages (GET/POST /pay/..., and the cancel page /KSPayCancel.jsp), answering "not
 *   paid" (not cancelled) through a JavaScript alert 'X|tran|num|message'; only a test's own call
 *   (payNextPaid()) makes the next answer 'O|tran|num|message' (paid).
 * start() makes sure MariaDB runs (bash stubs/db.sh) and starts HTTP on a free loopback port;
 * reset() reloads stubs/schema.sql + stubs/seed.sql; main runs it on ${STUB_HTTP_PORT:-8088}.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {

    static final String DB_URL = "jdbc:mariadb://127.0.0.1:" + env("STUB_DB_PORT", "3307") + "/plssend";
    static final DateTimeFormatter KEY = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private static HttpServer server;
    private static String baseUrl;
    private static File root;
    private static ScheduledExecutorService gateway;
    private static final Object dbLock = new Object();

    private static final AtomicBoolean nextPaid = new AtomicBoolean(false);
    private static final AtomicInteger tranSeq = new AtomicInteger();
    private static final Map<String, Map<String, String>> certifications = new ConcurrentHashMap<>();
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    // ---------------------------------------------------------------- life cycle

    /** Makes sure MariaDB runs and the HTTP server listens (on a free loopback port); returns its base URL. */
    public static synchronized String start() {
        return start(0);
    }

    static synchronized String start(int port) {
        if (server != null) {
            return baseUrl;
        }
        try {
            root = findRoot();
            runDbScript();
            addDefaultCertification();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/sql", StubServer::handleSql);
            server.createContext("/upload_sms_img.jsp", ex -> handleUpload(ex, "sms_img"));
            server.createContext("/upload_sms_attach.jsp", ex -> handleUpload(ex, "sms_attach"));
            server.createContext("/sms_img/", ex -> handleDownload(ex, "sms_img"));
            server.createContext("/sms_attach/", ex -> handleDownload(ex, "sms_attach"));
            server.createContext("/ad_img/", ex -> handleDownload(ex, "ad_img"));
            server.createContext("/delete_sms_img.jsp", ex -> handleDelete(ex, "sms_img"));
            server.createContext("/delete_sms_attach.jsp", ex -> handleDelete(ex, "sms_attach"));
            server.createContext("/users/getToken", StubServer::handleToken);
            server.createContext("/certifications/", StubServer::handleCertification);
            server.createContext("/pay/", StubServer::handlePayPage);
            server.createContext("/KSPayCancel.jsp", StubServer::handlePayPage);
            server.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stub-http");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            gateway = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "stub-gateway");
                t.setDaemon(true);
                return t;
            });
            gateway.scheduleWithFixedDelay(StubServer::gatewayTick, 300, 300, TimeUnit.MILLISECONDS);
            return baseUrl;
        } catch (IOException e) {
            server = null;
            throw new IllegalStateException("stub server did not start: " + e.getMessage(), e);
        }
    }

    /** Reloads schema + seed into a clean database, forgets uploads, certifications added and a pending paid answer. */
    public static void reset() {
        start();
        synchronized (dbLock) {
            try (Connection c = connect(); Statement st = c.createStatement()) {
                for (String file : new String[] {"schema.sql", "seed.sql"}) {
                    String text = new String(Files.readAllBytes(new File(root, "stubs/" + file).toPath()), StandardCharsets.UTF_8);
                    for (String sql : split(text)) {
                        st.execute(sql);
                    }
                }
            } catch (SQLException | IOException e) {
                throw new IllegalStateException("stub reset failed: " + e.getMessage(), e);
            }
        }
        for (String folder : new String[] {"sms_img", "sms_attach"}) {
            File[] files = dir(folder).listFiles();
            for (File f : files == null ? new File[0] : files) {
                f.delete();
            }
        }
        nextPaid.set(false);
        certifications.clear();
        addDefaultCertification();
    }

    public static void main(String[] args) throws Exception {
        String url = start(Integer.parseInt(env("STUB_HTTP_PORT", "8088")));
        System.out.println("stub server on " + url);
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- calls for tests

    /** The folder a file folder (sms_img, sms_attach, ad_img) is served from. */
    public static File dir(String folder) {
        File d = new File(root == null ? findRoot() : root, "target/stubfiles/" + folder);
        d.mkdirs();
        return d;
    }

    /** Makes the next answer of the payment page paid (only a test calls this). */
    public static void payNextPaid() {
        nextPaid.set(true);
    }

    /** Adds a certification the identity service answers for imp_uid. */
    public static void addCertification(String impUid, String name, String phone) {
        addCertification(impUid, name, phone, "male", "1990-01-01", "SKT");
    }

    public static void addCertification(String impUid, String name, String phone, String gender, String birthday, String carrier) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("imp_uid", impUid);
        m.put("name", name);
        m.put("gender", gender);
        m.put("birthday", birthday);
        m.put("phone", phone);
        m.put("carrier", carrier);
        certifications.put(impUid, m);
    }

    /** A connection to the stand-in's database (for a test's own checks). */
    public static Connection connect() throws SQLException {
        Properties p = new Properties();
        p.setProperty("user", "stub");
        p.setProperty("password", "stub");
        // The driver is called directly: DriverManager refuses drivers of another class loader
        // (Robolectric's sandbox).
        return new org.mariadb.jdbc.Driver().connect(DB_URL, p);
    }

    private static void addDefaultCertification() {
        addCertification("imp_stub_1", "홍길동", "01055551234");
    }

    // ---------------------------------------------------------------- SQL

    private static void handleSql(HttpExchange ex) throws IOException {
        Map<String, List<String>> form = parseForm(new String(readBody(ex), StandardCharsets.UTF_8));
        String mode = first(form, "mode", "select");
        String sql = first(form, "sql", "");
        List<String> params = form.getOrDefault("p", new ArrayList<>());
        StringBuilder out = new StringBuilder("{");
        try (Connection c = connect()) {
            List<String> statements = split(sql);
            int next = 0;
            int count = 0;
            String data = null;     // select: the rows of the first statement that gives rows
            for (int i = 0; i < statements.size(); i++) {
                String s = statements.get(i);
                int n = countPlaceholders(s);
                try (PreparedStatement ps = c.prepareStatement(s)) {
                    for (int k = 1; k <= n; k++) {
                        ps.setString(k, next < params.size() ? params.get(next) : null);
                        next++;
                    }
                    String rows = "[]";
                    boolean hasRows = ps.execute();
                    if (hasRows) {
                        rows = rowsJson(ps.getResultSet());
                    } else {
                        count += Math.max(0, ps.getUpdateCount());
                    }
                    if (mode.equals("multi")) {
                        out.append(i == 0 ? "" : ",").append("\"data").append(i + 1).append("\":").append(rows);
                    } else if (data == null && hasRows) {
                        data = rows;
                    }
                }
            }
            if (mode.equals("update")) {
                out.append("\"result\":\"OK\",\"count\":").append(count);
            } else if (!mode.equals("multi")) {
                out.append("\"data\":").append(data == null ? "[]" : data);
            }
            send(ex, 200, "application/json; charset=utf-8", out.append("}").toString());
        } catch (SQLException e) {
            System.err.println("stub /sql error: " + e.getMessage() + " | " + sql);
            send(ex, 500, "application/json; charset=utf-8", "{\"error\":" + quote(e.getMessage()) + "}");
        }
    }

    private static String rowsJson(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        StringBuilder b = new StringBuilder("[");
        boolean firstRow = true;
        while (rs.next()) {
            b.append(firstRow ? "{" : ",{");
            firstRow = false;
            for (int i = 1; i <= md.getColumnCount(); i++) {
                b.append(i == 1 ? "" : ",").append(quote(md.getColumnLabel(i))).append(':').append(quote(rs.getString(i)));
            }
            b.append('}');
        }
        return b.append(']').toString();
    }

    /** Splits ;-joined statements outside quotes, dropping comments and empty statements. */
    static List<String> split(String sql) {
        List<String> list = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int n = sql.length();
        for (int i = 0; i < n; i++) {
            char ch = sql.charAt(i);
            if (ch == '\'' || ch == '"' || ch == '`') {
                int j = i + 1;
                while (j < n && sql.charAt(j) != ch) {
                    j += (sql.charAt(j) == '\\' && ch != '`') ? 2 : 1;
                }
                cur.append(sql, i, Math.min(j + 1, n));
                i = j;
            } else if (ch == '-' && sql.startsWith("-- ", i) || ch == '#') {
                while (i < n && sql.charAt(i) != '\n') {
                    i++;
                }
                cur.append('\n');
            } else if (ch == '/' && sql.startsWith("/*", i)) {
                int end = sql.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 1;
                cur.append(' ');
            } else if (ch == ';') {
                if (!cur.toString().trim().isEmpty()) {
                    list.add(cur.toString().trim());
                }
                cur.setLength(0);
            } else {
                cur.append(ch);
            }
        }
        if (!cur.toString().trim().isEmpty()) {
            list.add(cur.toString().trim());
        }
        return list;
    }

    private static int countPlaceholders(String s) {
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\'' || ch == '"' || ch == '`') {
                int j = i + 1;
                while (j < s.length() && s.charAt(j) != ch) {
                    j += (s.charAt(j) == '\\' && ch != '`') ? 2 : 1;
                }
                i = j;
            } else if (ch == '?') {
                count++;
            }
        }
        return count;
    }

    // ---------------------------------------------------------------- files

    private static void handleUpload(HttpExchange ex, String folder) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (!ex.getRequestMethod().equals("POST") || at < 0) {
            send(ex, 400, "text/plain; charset=utf-8", "multipart/form-data with a file part expected");
            return;
        }
        String boundary = "--" + type.substring(at + 9).split(";")[0].trim().replace("\"", "");
        String body = new String(readBody(ex), StandardCharsets.ISO_8859_1);
        String name = null;
        byte[] content = null;
        int pos = body.indexOf(boundary);
        while (pos >= 0) {
            int headEnd = body.indexOf("\r\n\r\n", pos);
            int next = body.indexOf("\r\n" + boundary, headEnd < 0 ? pos : headEnd);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body.substring(pos, headEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            String fileName = headerParam(head, "filename");
            if (fileName != null && (name == null || "file".equals(headerParam(head, "name")))) {
                name = fileName;
                content = body.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            }
            pos = body.indexOf(boundary, next + 2);
        }
        if (name == null || new File(name).getName().isEmpty()) {
            send(ex, 400, "text/plain; charset=utf-8", "no file part");
            return;
        }
        Files.write(new File(dir(folder), new File(name).getName()).toPath(), content);
        send(ex, 200, "text/plain; charset=utf-8", "OK");
    }

    private static String headerParam(String head, String key) {
        int at = head.indexOf(" " + key + "=\"");
        if (at < 0) {
            at = head.indexOf(";" + key + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int from = at + key.length() + 3;
        int end = head.indexOf('"', from);
        return end < 0 ? null : head.substring(from, end);
    }

    private static void handleDownload(HttpExchange ex, String folder) throws IOException {
        String path = ex.getRequestURI().getPath().substring(folder.length() + 2);
        File f = new File(dir(folder), new File(path.replaceAll("^/+", "")).getName());
        if (path.isEmpty() || !f.isFile()) {
            send(ex, 404, "text/plain; charset=utf-8", "not found");
            return;
        }
        String n = f.getName().toLowerCase();
        String type = n.endsWith(".png") ? "image/png" : n.endsWith(".gif") ? "image/gif"
                : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".txt") ? "text/plain; charset=utf-8" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static void handleDelete(HttpExchange ex, String folder) throws IOException {
        Map<String, List<String>> form = parseForm(new String(readBody(ex), StandardCharsets.UTF_8));
        for (String name : form.getOrDefault("name", new ArrayList<>())) {
            new File(dir(folder), new File(name).getName()).delete();
        }
        send(ex, 200, "text/plain; charset=utf-8", "OK");
    }

    // ---------------------------------------------------------------- identity service

    private static void handleToken(HttpExchange ex) throws IOException {
        // The body is read and dropped, so any caller gets a token here, whereas a real token call
        // checks the key and secret it is sent and refuses wrong ones.
        readBody(ex);
        String token = "stub_" + UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        long now = System.currentTimeMillis() / 1000;
        send(ex, 200, "application/json; charset=utf-8", "{\"code\":0,\"message\":null,\"response\":{\"access_token\":"
                + quote(token) + ",\"now\":" + now + ",\"expired_at\":" + (now + 1800) + "}}");
    }

    private static void handleCertification(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7).trim())) {
            send(ex, 401, "application/json; charset=utf-8", "{\"code\":-1,\"message\":\"Unauthorized\",\"response\":null}");
            return;
        }
        Map<String, String> cert = certifications.get(ex.getRequestURI().getPath().substring("/certifications/".length()));
        if (cert == null) {
            send(ex, 404, "application/json; charset=utf-8", "{\"code\":-1,\"message\":\"certification not found\",\"response\":null}");
            return;
        }
        StringBuilder b = new StringBuilder("{\"code\":0,\"message\":null,\"response\":{");
        for (Map.Entry<String, String> e : cert.entrySet()) {
            b.append(quote(e.getKey())).append(':').append(quote(e.getValue())).append(',');
        }
        send(ex, 200, "application/json; charset=utf-8", b.append("\"certified\":true}}").toString());
    }

    // ---------------------------------------------------------------- billing page

    private static void handlePayPage(HttpExchange ex) throws IOException {
        readBody(ex);
        boolean paid = nextPaid.getAndSet(false);
        String tran = "ST" + LocalDateTime.now().format(KEY) + String.format("%04d", tranSeq.incrementAndGet());
        String alert = paid ? "O|" + tran + "|" + String.format("%08d", tranSeq.get()) + "|payment completed"
                : "X|" + tran + "|0000|payment not completed";
        send(ex, 200, "text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\"></head><body>"
                + "<p>billing stand-in</p><script>alert('" + alert + "');</script></body></html>");
    }

    // ---------------------------------------------------------------- SMS gateway

    private static void gatewayTick() {
        synchronized (dbLock) {
            try (Connection c = connect()) {
                deliver(c, "SDK_SMS_SEND", "SDK_SMS_REPORT");
                deliver(c, "SDK_MMS_SEND", "SDK_MMS_REPORT");
                // web_send counts follow the detail rows (also when web_send was written after them)
                try (Statement st = c.createStatement()) {
                    st.executeUpdate("UPDATE web_send w JOIN (SELECT message_id, SUM(succ_flag) s, SUM(fail_flag) f"
                            + " FROM web_send_detail GROUP BY message_id) d ON d.message_id = w.message_id"
                            + " SET w.success_cnt = d.s, w.fail_cnt = d.f WHERE w.success_cnt <> d.s OR w.fail_cnt <> d.f");
                }
            } catch (Exception e) {
                // the database may be starting or being reset; the next tick tries again
            }
        }
    }

    private static void deliver(Connection c, String sendTable, String reportTable) throws SQLException {
        String now = LocalDateTime.now().format(KEY);
        List<Map<String, String>> due = new ArrayList<>();
        List<String> reportColumns = new ArrayList<>();
        try (Statement st = c.createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT * FROM " + reportTable + " LIMIT 0")) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    reportColumns.add(rs.getMetaData().getColumnName(i).toUpperCase());
                }
            }
            try (ResultSet rs = st.executeQuery("SELECT * FROM " + sendTable + " ORDER BY MSG_ID")) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, String> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnName(i).toUpperCase(), rs.getString(i));
                    }
                    String when = row.get("SEND_DATE") == null ? "" : row.get("SEND_DATE").replaceAll("\\D", "");
                    if (when.compareTo(now) <= 0) {
                        due.add(row);
                    }
                }
            }
        }
        for (Map<String, String> row : due) {
            c.setAutoCommit(false);
            try {
                try (PreparedStatement del = c.prepareStatement("DELETE FROM " + sendTable + " WHERE MSG_ID = ?")) {
                    del.setString(1, row.get("MSG_ID"));
                    if (del.executeUpdate() == 0) {       // cancelled meanwhile
                        c.rollback();
                        continue;
                    }
                }
                String messageId = row.get("RESERVED1") == null ? "" : row.get("RESERVED1");
                for (String dest : (row.get("DEST_INFO") == null ? "" : row.get("DEST_INFO")).split("\\|")) {
                    if (dest.trim().isEmpty()) {
                        continue;
                    }
                    int caret = dest.indexOf('^');
                    String name = caret < 0 ? "" : dest.substring(0, caret).trim();
                    String phone = dest.substring(caret + 1).replaceAll("[-\\s]", "");
                    boolean ok = phone.matches("01[016789]\\d{7,8}");
                    Map<String, String> report = new LinkedHashMap<>();
                    for (Map.Entry<String, String> e : row.entrySet()) {
                        if (reportColumns.contains(e.getKey())) {
                            report.put(e.getKey(), e.getValue());
                        }
                    }
                    report.put("DEST_COUNT", "1");
                    report.put("DEST_INFO", "^" + phone);
                    report.put("SUCC_COUNT", ok ? "1" : "0");
                    report.put("FAIL_COUNT", ok ? "0" : "1");
                    report.put("RESULT_CODE", ok ? "0" : "1");
                    report.put("REPORT_DATE", now);
                    if (report.get("RESERVED2") == null) {
                        report.put("RESERVED2", "0");
                    }
                    insert(c, reportTable, report);
                    try (PreparedStatement up = c.prepareStatement("UPDATE web_send_detail SET succ_flag = ?, fail_flag = ?,"
                            + " fail_code = ? WHERE message_id = ? AND dest_phone = ?")) {
                        up.setInt(1, ok ? 1 : 0);
                        up.setInt(2, ok ? 0 : 1);
                        up.setInt(3, ok ? 0 : 1);
                        up.setString(4, messageId);
                        up.setString(5, phone);
                        if (up.executeUpdate() == 0) {
                            Map<String, String> detail = new LinkedHashMap<>();
                            detail.put("message_id", messageId);
                            detail.put("dest_phone", phone);
                            detail.put("dest_name", name);
                            detail.put("succ_flag", ok ? "1" : "0");
                            detail.put("fail_flag", ok ? "0" : "1");
                            detail.put("fail_code", ok ? "0" : "1");
                            insert(c, "web_send_detail", detail);
                        }
                    }
                }
                c.commit();
            } catch (SQLException e) {
                c.rollback();
                System.err.println("stub gateway error: " + e.getMessage());
            } finally {
                c.setAutoCommit(true);
            }
        }
    }

    private static void insert(Connection c, String table, Map<String, String> values) throws SQLException {
        String cols = String.join(", ", values.keySet());
        String marks = String.join(", ", java.util.Collections.nCopies(values.size(), "?"));
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")")) {
            int i = 1;
            for (String v : values.values()) {
                ps.setString(i++, v);
            }
            ps.executeUpdate();
        }
    }

    // ---------------------------------------------------------------- helpers

    private static File findRoot() {
        String given = System.getProperty("stubs.root");
        File d = new File(given != null ? given : System.getProperty("user.dir")).getAbsoluteFile();
        for (File f = d; f != null; f = f.getParentFile()) {
            if (new File(f, "stubs/db.sh").isFile()) {
                return f;
            }
        }
        throw new IllegalStateException("stubs/db.sh not found above " + d);
    }

    private static void runDbScript() throws IOException {
        File log = new File(root, "target/stubdb-sh.log");
        log.getParentFile().mkdirs();
        Process p = new ProcessBuilder("bash", "stubs/db.sh").directory(root)
                .redirectErrorStream(true).redirectOutput(log).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                .start();
        try {
            if (p.waitFor() != 0) {
                throw new IllegalStateException("bash stubs/db.sh failed: "
                        + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    private static String env(String key, String def) {
        String v = System.getenv(key);
        return v == null || v.isEmpty() ? def : v;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static Map<String, List<String>> parseForm(String body) {
        Map<String, List<String>> form = new LinkedHashMap<>();
        if (body == null) {
            return form;
        }
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            form.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return form;
    }

    private static String first(Map<String, List<String>> form, String key, String def) {
        List<String> v = form.get(key);
        return v == null || v.isEmpty() ? def : v.get(0);
    }

    static String quote(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder b = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (ch < 0x20 || ch == '\u2028' || ch == '\u2029') {
                        b.append(String.format("\\u%04x", (int) ch));
                    } else {
                        b.append(ch);
                    }
            }
        }
        return b.append('"').toString();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
