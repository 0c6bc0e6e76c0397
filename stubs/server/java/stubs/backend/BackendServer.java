/*
 * Replacement for the app's backend (see README): HTTP on 127.0.0.1:80 and HTTPS on
 * 127.0.0.1:443, state in memory, seeded from stubs/server/data.
 *
 * It answers the app's calls, listed in the README, from what the app sends: users
 * keyed by opid (the email), questions in data order with the answers stored, an ad gate every
 * ad.every questions, reports built from the stored answers, coupons bought with the credited
 * rewards, passwords, a picture notification queue, the tweet campaigns, and the demo
 * tester's conversion/md5 pair. The app's token tables are read from src/main/res/values/arrays.xml.
 *
 * The whole server is this one file, so it also runs without a build:
 * java stubs/server/java/stubs/backend/BackendServer.java (from the project root).
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class BackendServer {

    /** The project root; data, key store and the app's token tables are read from under it. */
    static final File ROOT = new File(System.getProperty("backend.root", "."));
    static final File DATA = new File(ROOT, "stubs/server/data");
    static final File KEY_STORE = new File(ROOT, "stubs/server/localhost.p12");
    static final File ARRAYS = new File(ROOT, "src/main/res/values/arrays.xml");

    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH);

    private static final Object LOCK = new Object();
    private static HttpServer http;
    private static HttpsServer https;
    /** True when the ports are served by this class loaded through another class loader. */
    private static boolean elsewhere;
    /** Everything the server knows; guarded by LOCK, replaced whole by reset(). */
    private static State state;

    private BackendServer() {
    }

    /** Starts both listeners once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (http != null || elsewhere) {
            return;
        }
        HttpServer plain = null;
        try {
            State fresh = new State();
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            plain = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
            HttpsServer secure = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            });
            synchronized (LOCK) {
                state = fresh;
            }
            for (HttpServer s : new HttpServer[] {plain, secure}) {
                s.createContext("/", BackendServer::handle);
                s.setExecutor(pool);
                s.start();
            }
            http = plain;
            https = secure;
        } catch (BindException e) {
            if (plain != null) {
                plain.stop(0);
            }
            // Robolectric loads test classes once per sandbox, so a second copy of this class may
            // find the ports held by the first: that one serves, and is driven over /admin.
            if (!"stubs.backend".equals(admin("GET", "ping", null))) {
                throw new IllegalStateException("127.0.0.1:80/443 are held by another program", e);
            }
            elsewhere = true;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops all state and seeds it again from the data files. */
    public static synchronized void reset() {
        start();
        if (elsewhere) {
            admin("POST", "reset", "");
            return;
        }
        State fresh = new State();
        synchronized (LOCK) {
            state = fresh;
        }
    }

    /** The maintenance switch: while on, every endpoint answers 503. */
    public static synchronized void setMaintenance(boolean on) {
        start();
        if (elsewhere) {
            admin("POST", "maintenance", on ? "on" : "off");
            return;
        }
        synchronized (LOCK) {
            state.maintenance = on;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Backend replacement on http://127.0.0.1:80 and https://127.0.0.1:443 (data "
                + DATA.getAbsolutePath() + ")");
        Thread.currentThread().join();
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Calls this server's loopback admin path; the reply body, or null when it did not answer 200. */
    private static String admin(String method, String what, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/admin/" + what).openConnection();
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (c.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                return new String(readAll(in), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return null;
        }
    }

    // ---- HTTP plumbing ----

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        String location;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    static Reply text(int code, String s) {
        return new Reply(code, TEXT, s.getBytes(StandardCharsets.UTF_8));
    }

    static Reply json(Object j) {
        return new Reply(200, JSON, j.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply html(String title, CharSequence body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width, initial-scale=1\"><title>" + h(title) + "</title></head><body>"
                + body + "</body></html>";
        return new Reply(200, HTML, page.getBytes(StandardCharsets.UTF_8));
    }

    static Reply redirect(String to) {
        Reply r = new Reply(302, TEXT, new byte[0]);
        r.location = to;
        return r;
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            Map<String, String> p = new HashMap<>(query);
            p.putAll(form(body));
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null ? "localhost" : host);
            if (path.startsWith("/admin/")) {
                reply = ex.getRemoteAddress().getAddress().isLoopbackAddress()
                        ? admin(path.substring(7), body.trim()) : text(403, "loopback only");
            } else {
                synchronized (LOCK) {
                    reply = state.maintenance ? new Reply(503, TEXT, new byte[0])
                            : state.serve(path, ex.getRequestMethod(), p, body.isEmpty(), base);
                }
            }
        } catch (IllegalArgumentException e) {
            reply = text(400, "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = text(500, "server error");
        }
        if (reply.location != null) {
            ex.getResponseHeaders().set("Location", reply.location);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Reply admin(String what, String body) {
        switch (what) {
            case "ping":
                return text(200, "stubs.backend");
            case "reset":
                reset();
                return text(200, "reset");
            case "maintenance":
                if (!body.equals("on") && !body.equals("off")) {
                    return text(400, "on|off");
                }
                setMaintenance(body.equals("on"));
                return text(200, body);
            default:
                return text(404, "no such admin call");
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** k=v&k=v, URL-decoded; a key without '=' has the value "". */
    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null) {
            return m;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(dec(k), dec(v));
        }
        return m;
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** HTML text escape. */
    static String h(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- JSON written by hand: every value is a string, an object or an array ----

    /** A piece of JSON text. */
    static final class Json {
        final String text;

        Json(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /** An object of key/value pairs: a String value becomes a JSON string, a Json value goes in as it is. */
    static Json obj(Object... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            b.append(i == 0 ? "" : ",").append(q((String) kv[i])).append(':');
            b.append(kv[i + 1] instanceof Json ? kv[i + 1].toString() : q(String.valueOf(kv[i + 1])));
        }
        return new Json(b.append('}').toString());
    }

    static Json arr(List<Json> items) {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) {
            b.append(i == 0 ? "" : ",").append(items.get(i));
        }
        return new Json(b.append(']').toString());
    }

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    /** As the app's MyAppUtility.md5: MD5 over the first length() bytes, lowercase hex padded to 32. */
    static String md5(String seed) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = seed.getBytes(StandardCharsets.UTF_8);
            md.update(bytes, 0, Math.min(seed.length(), bytes.length));
            StringBuilder hex = new StringBuilder(new BigInteger(1, md.digest()).toString(16));
            while (hex.length() < 32) {
                hex.insert(0, '0');
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<String> lines(String file) {
        try {
            List<String> out = new ArrayList<>();
            for (String line : Files.readAllLines(new File(DATA, file).toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    out.add(line);
                }
            }
            return out;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String[] fields(String line, int n) {
        String[] f = line.split("\\|", n);
        if (f.length != n) {
            throw new IllegalStateException("expected " + n + " fields: " + line);
        }
        return f;
    }

    // ---- data ----

    static final class Question {
        String qid;
        int type;
        String author;
        String image;
        String text;
        final Map<String, String> responses = new LinkedHashMap<>();
    }

    static final class Coupon {
        String id;
        String name;
        String image;
        int value;
        boolean active;
        String description;
        String howTo;
    }

    static final class Campaign {
        String id;
        String name;
        String hashtag;
        String handle;
        boolean active;
        String brief;
    }

    /** One redemption: Processing until the coupons.php fetch after the one that first showed it. */
    static final class Past {
        final Coupon coupon;
        String status = "Processing";
        String dates = "";
        String pin = "";
        String valid = "";
        String code = "";
        boolean shown;

        Past(Coupon coupon) {
            this.coupon = coupon;
        }
    }

    static final class User {
        final String opid;
        final Set<String> appIds = new LinkedHashSet<>();
        String password;
        final Map<String, String> profile = new LinkedHashMap<>();
        final Map<String, List<String>> answers = new LinkedHashMap<>();
        final Set<String> served = new HashSet<>();
        /** New items served since the last gate. */
        int sinceAd;
        /** The question held behind the ad panel until postsurvey. */
        String gated;
        int rewardsDue;
        int totalRewards;
        final List<Past> past = new ArrayList<>();
        final Set<String> tweets = new HashSet<>();
        final Deque<String[]> notes = new ArrayDeque<>();

        User(String opid) {
            this.opid = opid;
        }
    }

    // ---- state and endpoints ----

    static final class State {
        boolean maintenance;
        final Properties rules = new Properties();
        final List<Question> questions = new ArrayList<>();
        final Map<String, Coupon> coupons = new LinkedHashMap<>();
        final Map<String, Campaign> campaigns = new LinkedHashMap<>();
        final Map<String, String[]> templates = new HashMap<>();
        final Map<String, String[]> profileFields = new LinkedHashMap<>();
        final Map<String, String[]> help = new LinkedHashMap<>();
        final Map<String, List<String>> tables = new HashMap<>();
        final Map<String, User> users = new LinkedHashMap<>();
        final List<String[]> events = new ArrayList<>();
        final SecureRandom random = new SecureRandom();
        /** year, month, date, hour as conversion.php last served them. */
        String[] lastTime;
        final String terms;

        State() {
            try (InputStream in = new FileInputStream(new File(DATA, "server.properties"))) {
                rules.load(in);
                terms = new String(Files.readAllBytes(new File(DATA, "terms.html").toPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Question q = null;
            for (String line : lines("questions.txt")) {
                if (line.startsWith("Q ")) {
                    String[] f = fields(line.substring(2), 5);
                    q = new Question();
                    q.qid = f[0];
                    q.type = Integer.parseInt(f[1]);
                    q.author = f[2];
                    q.image = f[3];
                    q.text = f[4];
                    questions.add(q);
                } else if (line.startsWith("R ")) {
                    String[] f = fields(line.substring(2), 2);
                    q.responses.put(f[0], f[1]);
                }
            }
            for (String line : lines("coupons.txt")) {
                String[] f = fields(line, 7);
                Coupon c = new Coupon();
                c.id = f[0];
                c.name = f[1];
                c.image = f[2];
                c.value = Integer.parseInt(f[3]);
                c.active = f[4].equals("1");
                c.description = f[5];
                c.howTo = f[6];
                coupons.put(c.id, c);
            }
            for (String line : lines("campaigns.txt")) {
                String[] f = fields(line, 6);
                Campaign c = new Campaign();
                c.id = f[0];
                c.name = f[1];
                c.hashtag = f[2];
                c.handle = f[3];
                c.active = f[4].equals("1");
                c.brief = f[5];
                campaigns.put(c.id, c);
            }
            for (String line : lines("notifications.txt")) {
                String[] f = fields(line, 4);
                templates.put(f[0], f);
            }
            for (String line : lines("profile.txt")) {
                String[] f = fields(line, 3);
                profileFields.put(f[0], f);
            }
            String[] topic = null;
            for (String line : lines("help.txt")) {
                if (line.startsWith("= ")) {
                    String[] f = fields(line.substring(2), 2);
                    topic = new String[] {f[0], f[1], ""};
                    help.put(f[0], topic);
                } else {
                    topic[2] += line + "\n";
                }
            }
            readTables();
            User u = null;
            for (String line : lines("users.txt")) {
                String[] f = fields(line.substring(2), line.startsWith("U ") ? 3 : 2);
                if (line.startsWith("U ")) {
                    u = user(f[0]);
                    u.rewardsDue = Integer.parseInt(f[1]);
                    u.totalRewards = Integer.parseInt(f[2]);
                } else if (line.startsWith("A ")) {
                    Question answered = question(f[0]);
                    u.served.add(answered.qid);
                    u.sinceAd++;
                    if (answered.type != 0) {
                        u.answers.put(answered.qid, parse(answered, f[1]));
                    }
                } else if (line.startsWith("P ")) {
                    u.profile.put(f[0], f[1]);
                } else if (line.startsWith("N ")) {
                    note(u, f[0], f[1]);
                }
            }
        }

        /** The value/token tables, read from the app's own resource file. */
        private void readTables() {
            try {
                NodeList arrays = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ARRAYS)
                        .getElementsByTagName("string-array");
                for (int i = 0; i < arrays.getLength(); i++) {
                    Element array = (Element) arrays.item(i);
                    List<String> items = new ArrayList<>();
                    NodeList nodes = array.getElementsByTagName("item");
                    for (int j = 0; j < nodes.getLength(); j++) {
                        items.add(nodes.item(j).getTextContent().trim());
                    }
                    tables.put(array.getAttribute("name"), items);
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot read " + ARRAYS, e);
            }
        }

        int rule(String name) {
            return Integer.parseInt(rules.getProperty(name).trim());
        }

        /** The entry after the last match of value, as the app looks it up; "" when none matches. */
        String token(String table, String value) {
            List<String> t = tables.get(table);
            String tok = "";
            for (int i = 0; i < t.size() - 1; i++) {
                if (t.get(i).equalsIgnoreCase(value)) {
                    tok = t.get(i + 1);
                }
            }
            return tok;
        }

        /** Every token a device can get from a table: each pair's token, and "" when it is not listed. */
        List<String> tokens(String table) {
            List<String> t = tables.get(table);
            List<String> out = new ArrayList<>();
            out.add("");
            for (int i = 1; i < t.size(); i += 2) {
                out.add(t.get(i));
            }
            return out;
        }

        User user(String opid) {
            User u = users.get(opid);
            if (u == null) {
                u = new User(opid);
                users.put(opid, u);
            }
            return u;
        }

        Question question(String qid) {
            for (Question q : questions) {
                if (q.qid.equals(qid)) {
                    return q;
                }
            }
            return null;
        }

        void credit(User u, int amount) {
            u.rewardsDue += amount;
            u.totalRewards += amount;
        }

        void note(User u, String key, String arg) {
            String[] t = templates.get(key);
            u.notes.add(new String[] {t[1], t[2].replace("%s", arg), t[3]});
        }

        static boolean given(String s) {
            return s != null && !s.isEmpty() && !s.equals("null");
        }

        Reply serve(String path, String method, Map<String, String> p, boolean noBody, String base) {
            boolean post = method.equalsIgnoreCase("POST");
            switch (path) {
                case "/status.php":
                    return text(200, "OK");
                case "/question.php":
                    return question(p, noBody, base);
                case "/postsurvey.php":
                    return postSurvey(p);
                case "/session.php":
                    return session(p);
                case "/terms.php":
                    return new Reply(200, HTML, terms.getBytes(StandardCharsets.UTF_8));
                case "/index.php":
                    return index(p, base);
                case "/report.php":
                    return report(p);
                case "/help.php":
                    return helpTopics(base);
                case "/help_page.php":
                    return helpPage(p);
                case "/profile.php":
                    return post ? saveProfile(p, base) : profileForm(p);
                case "/opinion.php":
                    return post ? saveOpinion(p, base) : opinionForm(p, "");
                case "/end.php":
                    return html("Thank you", "<h2>Thank you!</h2><p>Your answers are saved.</p>");
                case "/author.php":
                    return author(p);
                case "/coupons.php":
                    return coupons(p, base);
                case "/redeem.php":
                    return redeem(p);
                case "/coupons_v1.php":
                    return couponsV1(p, base);
                case "/notification.php":
                    return notification(p, base);
                case "/user.php":
                    return userEvent(p);
                case "/test/conversion.php":
                    return conversion();
                case "/twitter/opportunities.php":
                    return opportunities(p);
                case "/twitter/report.php":
                    return tweetReport(p);
                default:
                    return path.startsWith("/img/") ? image(path.substring(5)) : text(404, "not found");
            }
        }

        // question.php: questions, answers and the ad gate

        Reply question(Map<String, String> p, boolean noBody, String base) {
            String opid = p.get("opid");
            if (noBody) {
                // the update check: the user's next item as it stands, nothing changes
                User u = users.get(opid);
                if (u != null && u.gated != null) {
                    return json(item(question(u.gated), true, base));
                }
                return json(item(next(u), false, base));
            }
            if (!given(opid)) {
                return text(400, "opid is required");
            }
            User u = user(opid);
            if (given(p.get("appid"))) {
                u.appIds.add(p.get("appid"));
            }
            String rid = p.get("rid");
            Question q = question(p.get("qid"));
            if (rid != null && q != null && u.gated == null) {
                if (rid.isEmpty()) {
                    // back from an ad or survey: the question it unlocked, now open
                    if (!done(u, q)) {
                        return json(item(q, false, base));
                    }
                } else if (q.type == 0) {
                    u.served.add(q.qid);
                } else {
                    List<String> answer = parse(q, rid);
                    if (answer == null) {
                        return json(item(q, false, base));
                    }
                    if (u.answers.put(q.qid, answer) == null) {
                        credit(u, rule("reward.answer"));
                        note(u, "report", q.text);
                    }
                }
            }
            return json(nextItem(u, base));
        }

        /** The stored form of an answer, or null when the app sent ids the question does not have. */
        List<String> parse(Question q, String rid) {
            if (q.type == 3) {
                return rid.trim().isEmpty() ? null : Arrays.asList(rid);
            }
            List<String> ids = new ArrayList<>();
            for (String id : rid.split(",")) {
                if (!id.isEmpty() && !ids.contains(id)) {
                    ids.add(id);
                }
            }
            if (ids.isEmpty() || (q.type == 1 && ids.size() != 1) || !q.responses.keySet().containsAll(ids)) {
                return null;
            }
            return ids;
        }

        boolean done(User u, Question q) {
            return u.answers.containsKey(q.qid) || (q.type == 0 && u.served.contains(q.qid));
        }

        /** The first item in data order the user has not done; null when none is left. */
        Question next(User u) {
            for (Question q : questions) {
                if (u == null || !done(u, q)) {
                    return q;
                }
            }
            return null;
        }

        Json nextItem(User u, String base) {
            if (u.gated != null) {
                return item(question(u.gated), true, base);
            }
            Question q = next(u);
            if (q == null) {
                return item(null, false, base);
            }
            if (u.served.add(q.qid)) {
                u.sinceAd++;
                if (q.type != 0 && u.sinceAd >= rule("ad.every")) {
                    u.sinceAd = 0;
                    u.gated = q.qid;
                    return item(q, true, base);
                }
            }
            return item(q, false, base);
        }

        /** The reply for a question (null: the "nothing left" info item), behind the ad panel or not. */
        Json item(Question q, boolean ad, String base) {
            if (q == null) {
                q = new Question();
                q.qid = "0";
                q.type = 0;
                q.author = rules.getProperty("info.author");
                q.image = "no";
                q.text = rules.getProperty("info.text");
            }
            List<Json> responses = new ArrayList<>();
            if (q.type == 1 || q.type == 2) {
                for (Map.Entry<String, String> r : q.responses.entrySet()) {
                    responses.add(obj("rid", r.getKey(), "wording", r.getValue()));
                }
            }
            return obj("qid", q.qid, "author_name", q.author, "author_url", base + "/author.php?name=" + enc(q.author),
                    "version", rules.getProperty("version"), "type", String.valueOf(q.type), "question", q.text,
                    "image", q.image.equals("no") ? "no" : base + "/img/" + q.image, "responses", arr(responses),
                    "ad", ad ? rules.getProperty("ad.text") : "no", "ad_setting", rules.getProperty("ad.setting"));
        }

        // postsurvey.php
        Reply postSurvey(Map<String, String> p) {
            if (!given(p.get("opid"))) {
                return text(400, "opid is required");
            }
            User u = user(p.get("opid"));
            u.gated = null;
            credit(u, rule("reward.survey"));
            return json(obj("success", "true"));
        }

        // session.php
        Reply session(Map<String, String> p) {
            if (!"loginFB".equalsIgnoreCase(p.get("method"))) {
                return text(400, "unknown method");
            }
            // an account without an email is known by its Facebook id
            String opid = given(p.get("email")) ? p.get("email") : p.get("fb_id");
            if (!given(opid)) {
                return text(400, "email is required");
            }
            boolean registered = !users.containsKey(opid);
            User u = user(opid);
            if (given(p.get("appid"))) {
                u.appIds.add(p.get("appid"));
            }
            if (registered) {
                note(u, "welcome", "");
            }
            return json(obj("Success", registered ? "registered" : "logged in", "0", obj("op_id", u.opid)));
        }

        // index.php: the reports list and the password calls
        Reply index(Map<String, String> p, String base) {
            String method = String.valueOf(p.get("method"));
            switch (method) {
                case "getReports":
                    return reports(p.get("opid"), base);
                case "pwStatus":
                case "pwSet":
                case "pwUpdate":
                    return password(method, p);
                default:
                    return text(400, "unknown method");
            }
        }

        Reply reports(String opid, String base) {
            User me = opid == null ? null : users.get(opid);
            String mine = opid == null ? "" : "&opid=" + enc(opid);
            List<Json> rows = new ArrayList<>();
            for (Question q : questions) {
                boolean listed = opid == null ? !respondents(q).isEmpty() : me != null && me.answers.containsKey(q.qid);
                if (q.type != 0 && listed) {
                    rows.add(obj("name", q.text, "url", base + "/report.php?qid=" + q.qid + mine));
                }
            }
            boolean profiles = false;
            for (User u : users.values()) {
                profiles |= !u.profile.isEmpty() && (opid == null || u == me);
            }
            if (profiles) {
                rows.add(obj("name", "Demographics", "url", base + "/report.php?qid=demographics" + mine));
            }
            return json(arr(rows));
        }

        List<User> respondents(Question q) {
            List<User> out = new ArrayList<>();
            for (User u : users.values()) {
                if (u.answers.containsKey(q.qid)) {
                    out.add(u);
                }
            }
            return out;
        }

        /** A question's answer tallies over all users (or the profile tallies), the viewer's own marked. */
        Reply report(Map<String, String> p) {
            User me = users.get(String.valueOf(p.get("opid")));
            StringBuilder b = new StringBuilder();
            if ("demographics".equals(p.get("qid"))) {
                b.append("<h2>Demographics</h2>");
                for (String[] field : profileFields.values()) {
                    Map<String, Integer> counts = new LinkedHashMap<>();
                    int total = 0;
                    for (User u : users.values()) {
                        String v = u.profile.get(field[0]);
                        if (v != null) {
                            counts.merge(v, 1, Integer::sum);
                            total++;
                        }
                    }
                    String own = me == null ? null : me.profile.get(field[0]);
                    b.append("<h3>").append(h(field[1])).append("</h3>").append(tally(counts, total, own));
                }
                return html("Demographics", b);
            }
            Question q = question(p.get("qid"));
            if (q == null || q.type == 0) {
                return text(404, "no such report");
            }
            List<User> all = respondents(q);
            b.append("<h2>").append(h(q.text)).append("</h2><p>").append(all.size()).append(" answered.</p>");
            if (q.type == 3) {
                b.append("<ul>");
                for (User u : all) {
                    b.append("<li>").append(h(u.answers.get(q.qid).get(0))).append(u == me ? " <b>(you)</b>" : "")
                            .append("</li>");
                }
                return html(q.text, b.append("</ul>"));
            }
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (String wording : q.responses.values()) {
                counts.put(wording, 0);
            }
            for (User u : all) {
                for (String rid : u.answers.get(q.qid)) {
                    counts.merge(q.responses.get(rid), 1, Integer::sum);
                }
            }
            List<String> own = new ArrayList<>();
            if (me != null && me.answers.containsKey(q.qid)) {
                for (String rid : me.answers.get(q.qid)) {
                    own.add(q.responses.get(rid));
                }
            }
            b.append("<ul>");
            for (Map.Entry<String, Integer> c : counts.entrySet()) {
                b.append(row(c.getKey(), c.getValue(), all.size(), own.contains(c.getKey())));
            }
            return html(q.text, b.append("</ul>"));
        }

        String tally(Map<String, Integer> counts, int total, String own) {
            StringBuilder b = new StringBuilder("<ul>");
            for (Map.Entry<String, Integer> c : counts.entrySet()) {
                b.append(row(c.getKey(), c.getValue(), total, c.getKey().equals(own)));
            }
            return b.append("</ul>").toString();
        }

        String row(String label, int count, int total, boolean own) {
            int pct = total == 0 ? 0 : Math.round(100f * count / total);
            return "<li>" + h(label) + ": " + count + " (" + pct + "%)" + (own ? " <b>(you)</b>" : "") + "</li>";
        }

        // help.php and help_page.php
        Reply helpTopics(String base) {
            List<Json> rows = new ArrayList<>();
            for (String[] t : help.values()) {
                rows.add(obj("name", t[1], "url", base + "/help_page.php?id=" + enc(t[0])));
            }
            return json(arr(rows));
        }

        Reply helpPage(Map<String, String> p) {
            String[] t = help.get(String.valueOf(p.get("id")));
            return t == null ? text(404, "no such topic") : html(t[1], t[2]);
        }

        // profile.php
        Reply profileForm(Map<String, String> p) {
            String opid = p.get("op_id");
            if (!given(opid)) {
                return text(400, "op_id is required");
            }
            User u = users.get(opid);
            StringBuilder b = new StringBuilder("<h2>Your profile</h2><form method=\"post\" action=\"/profile.php\">");
            b.append(hidden("op_id", opid)).append(hidden("appid", String.valueOf(p.get("appid"))));
            for (String[] f : profileFields.values()) {
                String value = u == null ? null : u.profile.get(f[0]);
                b.append("<p><label>").append(h(f[1])).append("<br>");
                if (f[2].isEmpty()) {
                    b.append("<input name=\"").append(f[0]).append("\" value=\"").append(h(value == null ? "" : value))
                            .append("\">");
                } else {
                    b.append("<select name=\"").append(f[0]).append("\"><option value=\"\"></option>");
                    for (String choice : f[2].split(",")) {
                        b.append("<option").append(choice.equals(value) ? " selected" : "").append('>').append(h(choice))
                                .append("</option>");
                    }
                    b.append("</select>");
                }
                b.append("</label></p>");
            }
            return html("Your profile", b.append("<p><input type=\"submit\" value=\"Save\"></p></form>"));
        }

        static String hidden(String name, String value) {
            return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + h(value) + "\">";
        }

        Reply saveProfile(Map<String, String> p, String base) {
            if (!given(p.get("op_id"))) {
                return text(400, "op_id is required");
            }
            User u = user(p.get("op_id"));
            if (given(p.get("appid"))) {
                u.appIds.add(p.get("appid"));
            }
            boolean first = u.profile.isEmpty();
            for (String[] f : profileFields.values()) {
                String v = p.get(f[0]);
                if (v == null) {
                    continue;
                }
                v = v.trim();
                if (v.isEmpty()) {
                    u.profile.remove(f[0]);
                } else if (f[2].isEmpty() || Arrays.asList(f[2].split(",")).contains(v)) {
                    u.profile.put(f[0], v);
                }
            }
            if (first && !u.profile.isEmpty()) {
                note(u, "report", "Demographics");
            }
            return redirect(base + "/end.php");
        }

        // opinion.php
        Reply opinionForm(Map<String, String> p, String message) {
            if (!given(p.get("op_id"))) {
                return text(400, "op_id is required");
            }
            return html("Get an opinion", "<h2>Ask everyone a question</h2>" + message
                    + "<form method=\"post\" action=\"/opinion.php\">" + hidden("op_id", p.get("op_id"))
                    + "<p><textarea name=\"idea\" rows=\"5\" cols=\"30\" maxlength=\"500\"></textarea></p>"
                    + "<p><input type=\"submit\" value=\"Send\"></p></form>");
        }

        Reply saveOpinion(Map<String, String> p, String base) {
            String idea = p.get("idea") == null ? "" : p.get("idea").trim();
            if (idea.isEmpty()) {
                return opinionForm(p, "<p>Please write your question first.</p>");
            }
            return redirect(base + "/end.php");
        }

        Reply author(Map<String, String> p) {
            String name = String.valueOf(p.get("name"));
            StringBuilder b = new StringBuilder("<h2>").append(h(name)).append("</h2><ul>");
            for (Question q : questions) {
                if (q.author.equals(name)) {
                    b.append("<li>").append(h(q.text)).append("</li>");
                }
            }
            return html(name, b.append("</ul>"));
        }

        // coupons.php, redeem.php and coupons_v1.php

        /** The user of a signed call (opid, r, peace as MyAppUtility.generateSignature), or null. */
        User signedUser(Map<String, String> p) {
            String opid = p.get("opid");
            String r = p.get("r");
            String peace = p.get("peace");
            if (opid == null || r == null || peace == null) {
                return null;
            }
            for (String c : tokens("country_code_list")) {
                for (String b : tokens("brand_code_list")) {
                    for (String m : tokens("model_list")) {
                        for (String l : tokens("language_list")) {
                            if (md5(c + b + m + l + opid + r).equals(peace)) {
                                return users.get(opid);
                            }
                        }
                    }
                }
            }
            return null;
        }

        Json couponList(int balance, String base) {
            List<Json> out = new ArrayList<>();
            for (Coupon c : coupons.values()) {
                if (c.active) {
                    out.add(obj("id", c.id, "name", c.name, "image", base + "/img/" + c.image,
                            "description", enc(c.description), "howtouse", enc(c.howTo),
                            "denomination", enc("Rs " + c.value), "enabled", balance >= c.value ? "1" : "0"));
                }
            }
            return arr(out);
        }

        Reply coupons(Map<String, String> p, String base) {
            User u = signedUser(p);
            if (u == null) {
                return text(403, "bad signature or unknown user");
            }
            List<Json> past = new ArrayList<>();
            for (Past x : u.past) {
                if (x.status.equals("Processing")) {
                    if (x.shown) {
                        fulfil(u, x);
                    } else {
                        x.shown = true;
                    }
                }
                past.add(0, obj("name", x.coupon.name, "pin", x.pin, "valid", x.valid, "status", x.status,
                        "dates", x.dates, "url", "", "code", x.code));
            }
            return json(obj("newcoupons", obj("rewards_due", String.valueOf(u.rewardsDue), "coupons",
                    couponList(u.rewardsDue, base)), "oldcoupons", obj("total_rewards",
                    String.valueOf(u.totalRewards), "past", arr(past))));
        }

        void fulfil(User u, Past x) {
            LocalDate today = LocalDate.now();
            x.status = "Redeemed";
            x.dates = today.format(DAY);
            x.valid = today.plusDays(90).format(DAY);
            x.pin = String.format("%06d", random.nextInt(1000000));
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 10; i++) {
                code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
            }
            x.code = code.toString();
            note(u, "coupon", x.coupon.name);
        }

        Reply redeem(Map<String, String> p) {
            User u = signedUser(p);
            Coupon c = coupons.get(String.valueOf(p.get("cid")));
            if (u == null || c == null || !c.active || u.rewardsDue < rule("redeem.minimum") || u.rewardsDue < c.value) {
                return text(403, "refused");
            }
            if (given(p.get("appid"))) {
                u.appIds.add(p.get("appid"));
            }
            u.rewardsDue -= c.value;
            u.past.add(new Past(c));
            return json(obj("success", "true"));
        }

        Reply couponsV1(Map<String, String> p, String base) {
            User u = users.get(String.valueOf(p.get("opid")));
            int balance = u == null ? 0 : u.rewardsDue;
            return json(obj("rewards_due", String.valueOf(balance), "coupons", couponList(balance, base)));
        }

        // index.php: pwStatus, pwSet, pwUpdate
        Reply password(String method, Map<String, String> p) {
            String opid = p.get("op_id");
            if (!given(opid)) {
                return text(400, "op_id is required");
            }
            User u = users.get(opid);
            boolean stored = u != null && u.password != null;
            if (method.equals("pwStatus")) {
                return json(obj("status", stored ? "exists" : "none"));
            }
            boolean ok;
            String newPassword;
            if (method.equals("pwSet")) {
                newPassword = p.get("password");
                ok = !stored;
            } else {
                newPassword = p.get("new_password");
                String old = p.get("old_password");
                ok = stored && u.password.equals(old);
            }
            ok &= newPassword != null && !newPassword.isEmpty();
            if (ok) {
                user(opid).password = newPassword;
            }
            return json(obj("success", String.valueOf(ok)));
        }

        // notification.php
        Reply notification(Map<String, String> p, String base) {
            User u = users.get(String.valueOf(p.get("opid")));
            String hashKey = p.get("hashkey");
            for (User candidate : users.values()) {
                if (u == null && hashKey != null && candidate.appIds.contains(hashKey)) {
                    u = candidate;
                }
            }
            String[] n = u == null ? null : u.notes.poll();
            if (n == null) {
                return text(200, "");
            }
            return json(obj("heading", n[0], "sub", n[1], "image", n[2].equals("no") ? "no" : base + "/img/" + n[2]));
        }

        // user.php
        Reply userEvent(Map<String, String> p) {
            String opid = p.get("opid");
            String peace = p.get("peace");
            if (opid == null || peace == null) {
                return text(400, "opid and peace are required");
            }
            events.add(new String[] {opid, peace});
            String[] t = lastTime == null ? new String[] {"", "", "", ""} : lastTime;
            return text(200, md5(token("hourly", t[3]) + token("princ", t[0]) + token("monther", t[1])
                    + token("dater", t[2]) + opid + peace));
        }

        // test/conversion.php
        Reply conversion() {
            LocalDateTime now = LocalDateTime.now();
            lastTime = new String[] {String.valueOf(now.getYear()), String.valueOf(now.getMonthValue()),
                    String.valueOf(now.getDayOfMonth()), String.valueOf(now.getHour())};
            return json(obj("conversion", String.valueOf(events.size()), "time", obj("year", lastTime[0],
                    "month", lastTime[1], "date", lastTime[2], "time", lastTime[3])));
        }

        // twitter/opportunities.php
        Reply opportunities(Map<String, String> p) {
            User u = users.get(String.valueOf(p.get("opid")));
            List<Json> rows = new ArrayList<>();
            for (Campaign c : campaigns.values()) {
                if (c.active && (u == null || !u.tweets.contains(c.id))) {
                    rows.add(obj("id", c.id, "brief", c.brief, "name", c.name, "hashtag", c.hashtag, "handle", c.handle));
                }
            }
            return json(arr(rows));
        }

        // twitter/report.php
        Reply tweetReport(Map<String, String> p) {
            Campaign c = campaigns.get(String.valueOf(p.get("opportunityid")));
            long tweetId;
            try {
                tweetId = Long.parseLong(String.valueOf(p.get("tweetid")));
            } catch (NumberFormatException e) {
                tweetId = 0;
            }
            if (!given(p.get("opid")) || c == null || !c.active || tweetId <= 0) {
                return text(400, "opid, an active opportunityid and tweetid are required");
            }
            User u = user(p.get("opid"));
            if (u.tweets.add(c.id)) {
                credit(u, rule("reward.tweet"));
            }
            return json(obj("success", "true"));
        }

        Reply image(String name) {
            File f = new File(new File(DATA, "img"), name);
            if (!f.isFile()) {
                return text(404, "no such image");
            }
            try {
                return new Reply(200, "application/octet-stream", Files.readAllBytes(f.toPath()));
            } catch (IOException e) {
                return text(404, "no such image");
            }
        }
    }
}
