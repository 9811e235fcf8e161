// ChatServer: a stand-in for the dMessage app's chat and sync server, for local runs and tests.
// It is NOT the real server. Plain JDK, state in memory only, written from the app's callers
// (SyncClient, Connection, ServerMessageTask, SyncTask, Chat, DMessage, Settings) and
// the formats in README.md.
//
//   java stubs/server/ChatServer.java <port> [--min-version N] [--users FILE] [name:password ...]
//
// Binds 127.0.0.1; port 0 picks a free port. First stdout line: "listening on http://127.0.0.1:<port>".
// Standard input takes commands, one a line: "alert <user> <text>" (answers "ok" or "error: ...").

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;

public class ChatServer {
    static final Charset UTF8 = StandardCharsets.UTF_8;
    static final Object L = new Object(); // guards all state below
    static final Set<String> ACTS = Set.of("updateCheck", "login", "ack", "ping", "logout", "userList", "history",
            "msg", "gotMsg", "gotAllMsgs", "hasMsg", "typing", "info", "stat", "search", "pwd",
            "syncFiles", "syncNotes3", "syncDevices", "doSync", "syncIgnored");
    /** UTF-8 byte order of names and ids, as the README sorts them. */
    static final Comparator<String> BYTES = (a, b) -> Arrays.compareUnsigned(a.getBytes(UTF8), b.getBytes(UTF8));

    static int minVersion = 14;
    static final Map<String, Account> accounts = new TreeMap<>();
    static final Map<String, Session> sessions = new HashMap<>(); // by uuid
    static final Map<String, TreeMap<String, byte[]>> shared = new HashMap<>(); // pair key -> files of the pair
    static final List<Msg> msgs = new ArrayList<>();
    static long nextMsgId = 1, syncs, ignoredSyncs;
    static final long started = System.currentTimeMillis();
    static final SecureRandom random = new SecureRandom();

    static class Account {
        String name, pwd;
        long lastSeen;
        final TreeMap<String, byte[]> files = new TreeMap<>(BYTES), notes = new TreeMap<>(BYTES);
    }

    static class Session {
        String uuid, user, id, dev, loginPwd;
        boolean sync, ended;
        int polling;
        long lastAck;
        final List<String> queue = new ArrayList<>();
        final Set<String> changed = new TreeSet<>(); // contacts whose shared folder this session changed
    }

    static class Msg {
        long id, dt;
        String from, to, body;
        boolean read;
    }

    static class Fail extends Exception {
        final int code;
        Fail(int code, String text) { super(text); this.code = code; }
    }

    public static void main(String[] args) throws Exception {
        int port;
        try {
            port = Integer.parseInt(args[0]);
            for (int i = 1; i < args.length; i++) {
                if (args[i].equals("--min-version")) minVersion = Integer.parseInt(args[++i]);
                else if (args[i].equals("--users")) {
                    for (String line : Files.readAllLines(Path.of(args[++i]), UTF8))
                        if (!line.isBlank()) addUser(line);
                } else addUser(args[i]);
            }
        } catch (RuntimeException e) {
            System.err.println("usage: java ChatServer.java <port> [--min-version N] [--users FILE] [name:password ...]"
                    + " (" + e.getMessage() + ")");
            System.exit(2);
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", ChatServer::handle);
        server.setExecutor(Executors.newCachedThreadPool()); // ack requests block
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
        Thread stdin = new Thread(ChatServer::readCommands);
        stdin.setDaemon(true);
        stdin.start();
    }

    static void addUser(String line) {
        int i = line.indexOf(':');
        if (i <= 0) throw new IllegalArgumentException("bad account '" + line + "', want name:password");
        Account a = new Account();
        a.name = line.substring(0, i);
        a.pwd = line.substring(i + 1);
        accounts.put(a.name, a);
    }

    static void readCommands() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF8));
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank()) continue;
                String[] p = line.trim().split(" ", 3);
                String out;
                if (!p[0].equals("alert")) out = "error: unknown command " + p[0];
                else if (p.length < 3) out = "error: usage: alert <user> <text>";
                else synchronized (L) {
                    if (!accounts.containsKey(p[1])) out = "error: unknown user " + p[1];
                    else { queue(p[1], "alert " + p[2], null); out = "ok"; }
                }
                System.out.println(out);
                System.out.flush();
            }
        } catch (IOException e) {
            System.err.println("stdin: " + e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    static void handle(HttpExchange x) {
        try (x) {
            int code = 200;
            byte[] out;
            String type = "text/plain; charset=utf-8";
            try {
                Map<String, String> q = query(x.getRequestURI().getRawQuery());
                byte[] body = x.getRequestBody().readAllBytes();
                Object r;
                synchronized (L) { r = answer(q, body); }
                if (r instanceof byte[]) { out = (byte[]) r; type = "application/octet-stream"; }
                else out = ((String) r).getBytes(UTF8);
            } catch (Fail f) {
                code = f.code;
                out = f.getMessage().getBytes(UTF8);
            } catch (NumberFormatException e) {
                code = 400;
                out = ("bad number: " + e.getMessage()).getBytes(UTF8);
            } catch (Exception e) {
                e.printStackTrace();
                code = 500;
                out = String.valueOf(e).getBytes(UTF8);
            }
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            if (out.length > 0) x.getResponseBody().write(out);
        } catch (IOException e) {
            // client went away
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i), v = i < 0 ? "" : part.substring(i + 1);
            q.putIfAbsent(URLDecoder.decode(k, UTF8), URLDecoder.decode(v, UTF8));
        }
        return q;
    }

    /** Runs one request while holding L; returns a String or byte[] answer. */
    static Object answer(Map<String, String> q, byte[] raw) throws Exception {
        String act = q.getOrDefault("act", "");
        if (!ACTS.contains(act)) throw new Fail(400, "unknown act '" + act + "'");
        String body = new String(raw, UTF8);
        if (act.equals("updateCheck")) {
            String v = json(body).getOrDefault("version", "");
            int version;
            try { version = Integer.parseInt(v.trim()); } catch (NumberFormatException e) { version = -1; }
            return version >= minVersion ? "" : "Version " + v + " is too old, please update to version " + minVersion + " or later";
        }
        String usr = q.get("usr"), pwd = q.getOrDefault("pwd", "");
        Account a = usr == null ? null : accounts.get(usr);
        long now = System.currentTimeMillis();
        if (act.equals("login")) {
            if (a == null || !hashYMD(a.pwd).equals(pwd)) return "Wrong user name or password";
            Map<String, String> j = json(body);
            String id = j.getOrDefault("id", "");
            if (id.isEmpty()) return "Login without device id";
            for (Session old : new ArrayList<>(sessions.values()))
                if (old.user.equals(usr) && old.id.equals(id)) end(old);
            Session s = new Session();
            byte[] b = new byte[16];
            random.nextBytes(b);
            s.uuid = hex(b);
            s.user = usr;
            s.id = id;
            s.dev = j.getOrDefault("dev", "");
            s.loginPwd = a.pwd;
            s.sync = id.startsWith("sync_");
            if (s.sync) syncs++;
            sessions.put(s.uuid, s);
            a.lastSeen = now;
            return s.uuid;
        }
        Session s = sessions.get(q.getOrDefault("uuid", ""));
        if (a == null || s == null || !s.user.equals(usr)
                || !(hashYMD(a.pwd).equals(pwd) || hashYMD(s.loginPwd).equals(pwd)))
            throw new Fail(403, "forbidden");
        a.lastSeen = now;
        String[] arg = body.split(" ", 2);
        String first = arg[0], rest = arg.length > 1 ? arg[1] : "";
        switch (act) {
            case "ack": return ack(s);
            case "ping": return "ok";
            case "logout": end(s); return "ok";
            case "userList": {
                StringBuilder sb = new StringBuilder("[");
                for (String c : accounts.keySet()) { // the asker too: the app offers its own name for sharing
                    long unread = msgs.stream().filter(m -> !m.read && m.from.equals(c) && m.to.equals(usr)).count();
                    if (sb.length() > 1) sb.append(',');
                    sb.append("{\"name\":").append(str(c)).append(",\"online\":").append(online(c).size())
                            .append(",\"newMsg\":").append(unread).append('}');
                }
                String list = sb.append(']').toString();
                reply(s, "userList " + hex(digest("MD5", list.getBytes(UTF8))).substring(0, 12) + " " + list);
                return "ok";
            }
            case "history":
            case "search": {
                List<Msg> conv = new ArrayList<>();
                for (Msg m : msgs)
                    if (m.from.equals(usr) && m.to.equals(first) || m.from.equals(first) && m.to.equals(usr)) conv.add(m);
                reply(s, "history " + first + " " + messages(act.equals("search") ? search(conv, rest) : range(conv, rest.trim()), false));
                return "ok";
            }
            case "msg": {
                if (!accounts.containsKey(first)) return "unknown user " + first;
                Msg m = new Msg();
                m.id = nextMsgId++;
                m.dt = now / 1000;
                m.from = usr;
                m.to = first;
                m.body = rest;
                msgs.add(m);
                String line = "msg " + messages(List.of(m), true);
                queue(first, line, null);
                if (!first.equals(usr)) queue(usr, line, null);
                return "ok";
            }
            case "gotMsg": {
                long id = Long.parseLong(rest.trim());
                for (Msg m : msgs) if (m.to.equals(usr) && m.from.equals(first) && m.id <= id) m.read = true;
                return "ok";
            }
            case "gotAllMsgs":
                for (Msg m : msgs) if (m.to.equals(usr)) m.read = true;
                return "ok";
            case "hasMsg": {
                Map<String, List<Msg>> bySender = new TreeMap<>();
                long max = 0, count = 0;
                for (Msg m : msgs)
                    if (!m.read && m.to.equals(usr)) {
                        bySender.computeIfAbsent(m.from, k -> new ArrayList<>()).add(m);
                        max = m.id;
                        count++;
                    }
                if (count == 0) { reply(s, "noNewMsg"); return "ok"; }
                StringBuilder sb = new StringBuilder("[");
                for (Map.Entry<String, List<Msg>> e : bySender.entrySet()) {
                    if (sb.length() > 1) sb.append(',');
                    sb.append("{\"user\":").append(str(e.getKey())).append(",\"msgs\":[");
                    for (int i = 0; i < e.getValue().size(); i++)
                        sb.append(i > 0 ? "," : "").append("{\"body\":").append(str(e.getValue().get(i).body)).append('}');
                    sb.append("]}");
                }
                reply(s, "hasMsg " + max + "." + count + " " + sb.append(']'));
                return "ok";
            }
            case "typing":
                if (accounts.containsKey(first)) queue(first, "typing " + usr, null);
                return "ok";
            case "info": {
                Account c = accounts.get(first);
                if (c == null) { reply(s, "info " + first + ": no such user"); return "ok"; }
                List<Session> on = online(first);
                StringBuilder sb = new StringBuilder("info " + first + ": ");
                if (on.isEmpty()) sb.append("not connected");
                else {
                    sb.append("connected on ").append(on.size()).append(on.size() == 1 ? " device (" : " devices (");
                    for (int i = 0; i < on.size(); i++) sb.append(i > 0 ? ", " : "").append(on.get(i).dev);
                    sb.append(')');
                }
                sb.append("; last seen ").append(c.lastSeen == 0 ? "never"
                        : DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'").format(Instant.ofEpochMilli(c.lastSeen).atZone(ZoneOffset.UTC)));
                reply(s, sb.toString());
                return "ok";
            }
            case "stat": {
                long online = sessions.values().stream().filter(x -> !x.sync && live(x, now)).count();
                reply(s, "stat accounts=" + accounts.size() + " sessions=" + sessions.size() + " online=" + online
                        + " messages=" + msgs.size() + " uptime=" + (now - started) / 1000 + "s syncs=" + syncs
                        + " ignoredSyncs=" + ignoredSyncs);
                return "ok";
            }
            case "pwd":
                if (body.isEmpty()) return "empty password";
                a.pwd = body;
                queue(usr, "pwd " + body, null);
                return "ok";
            case "syncFiles": return syncFiles(a, s, q, raw);
            case "syncNotes3": return syncNotes(a, q, raw);
            case "syncDevices":
                queue(usr, "sync", s.id.startsWith("sync_") ? s.id.substring(5) : s.id);
                for (String c : s.changed) queue(c, "sync", null);
                s.changed.clear();
                return "ok";
            case "doSync":
                if (accounts.containsKey(first)) queue(first, "sync", null);
                return "ok";
            case "syncIgnored":
                ignoredSyncs++;
                return "ok";
        }
        throw new Fail(400, "unknown act '" + act + "'");
    }

    // ---------------------------------------------------------------- sessions and queues

    static String ack(Session s) throws InterruptedException {
        s.polling++;
        long deadline = System.currentTimeMillis() + 50_000;
        try {
            for (long left; s.queue.isEmpty() && !s.ended && (left = deadline - System.currentTimeMillis()) > 0; )
                L.wait(left);
        } finally {
            s.polling--;
            s.lastAck = System.currentTimeMillis();
        }
        if (s.ended) return "";
        StringBuilder sb = new StringBuilder("[");
        for (String line : s.queue) sb.append(sb.length() > 1 ? "," : "").append(str(line));
        s.queue.clear();
        return sb.append(']').toString();
    }

    static void end(Session s) {
        s.ended = true;
        sessions.remove(s.uuid);
        L.notifyAll();
    }

    static boolean live(Session s, long now) {
        return s.polling > 0 || s.lastAck > 0 && now - s.lastAck < 90_000;
    }

    /** The user's devices with a live chat session, sorted by device id. */
    static List<Session> online(String user) {
        long now = System.currentTimeMillis();
        List<Session> on = new ArrayList<>();
        for (Session s : sessions.values()) if (s.user.equals(user) && !s.sync && live(s, now)) on.add(s);
        on.sort(Comparator.comparing(x -> x.id));
        return on;
    }

    /** Queues a line to the user's chat sessions (never sync_ ones), except those of device exceptId. */
    static void queue(String user, String line, String exceptId) {
        for (Session s : sessions.values())
            if (s.user.equals(user) && !s.sync && !s.id.equals(exceptId)) s.queue.add(line);
        L.notifyAll();
    }

    static void reply(Session s, String line) {
        s.queue.add(line);
        L.notifyAll();
    }

    // ---------------------------------------------------------------- messages

    static List<Msg> range(List<Msg> conv, String r) {
        if (r.isEmpty()) return conv.subList(Math.max(0, conv.size() - 30), conv.size());
        if (r.equals("A")) return conv;
        if (r.startsWith("_")) {
            long after = Long.parseLong(r.substring(1));
            return conv.stream().filter(m -> m.id > after).toList();
        }
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC), since;
        switch (r) {
            case "0": since = now.toLocalDate().atStartOfDay(ZoneOffset.UTC); break;
            case "1": case "7": case "14": since = now.minusDays(Integer.parseInt(r)); break;
            case "1m": case "2m": case "3m": case "6m": since = now.minusMonths(r.charAt(0) - '0'); break;
            case "1y": since = now.minusYears(1); break;
            default: return range(conv, "");
        }
        long t = since.toEpochSecond();
        return conv.stream().filter(m -> m.dt >= t).toList();
    }

    static List<Msg> search(List<Msg> conv, String text) {
        String t = text.toLowerCase(Locale.ROOT);
        return conv.stream().filter(m -> m.body.toLowerCase(Locale.ROOT).contains(t)).toList();
    }

    /** JSON of messages: history items {"id","dt","from","body"}, or a single msg object {"id","from","to","body","dt"}. */
    static String messages(List<Msg> list, boolean single) {
        StringBuilder sb = new StringBuilder(single ? "" : "[");
        for (Msg m : list) {
            if (sb.length() > 1) sb.append(',');
            if (single) sb.append("{\"id\":").append(m.id).append(",\"from\":").append(str(m.from)).append(",\"to\":")
                    .append(str(m.to)).append(",\"body\":").append(str(m.body)).append(",\"dt\":").append(m.dt).append('}');
            else sb.append("{\"id\":").append(m.id).append(",\"dt\":").append(m.dt).append(",\"from\":")
                    .append(str(m.from)).append(",\"body\":").append(str(m.body)).append('}');
        }
        return single ? sb.toString() : sb.append(']').toString();
    }

    // ---------------------------------------------------------------- files and notes

    static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + "\n" + b : b + "\n" + a;
    }

    /** The account's tree as it sees it: own files plus "<contact>/..." for each shared folder. */
    static TreeMap<String, byte[]> view(Account a) {
        TreeMap<String, byte[]> v = new TreeMap<>(BYTES);
        v.putAll(a.files);
        for (String c : accounts.keySet()) {
            TreeMap<String, byte[]> sh = shared.get(pair(a.name, c));
            if (!c.equals(a.name) && sh != null) sh.forEach((k, b) -> v.put(c + "/" + k, b));
        }
        return v;
    }

    static Object syncFiles(Account a, Session s, Map<String, String> q, byte[] raw) throws Fail {
        String op = q.getOrDefault("s", "");
        if (op.equals("getHash") || op.equals("getJSON")) {
            StringBuilder hash = new StringBuilder(), json = new StringBuilder("[");
            for (Map.Entry<String, byte[]> e : view(a).entrySet()) {
                String md5 = hex(digest("MD5", e.getValue()));
                hash.append(e.getKey()).append('\t').append(md5).append('\n');
                json.append(json.length() > 1 ? "," : "").append("{\"name\":").append(str(e.getKey()))
                        .append(",\"md5\":\"").append(md5).append("\",\"size\":").append(e.getValue().length).append('}');
            }
            return op.equals("getHash") ? hex(digest("SHA-256", hash.toString().getBytes(UTF8))) : json.append(']').toString();
        }
        if (op.equals("updateSync")) return "ok";
        if (!Set.of("get", "put", "del").contains(op)) throw new Fail(400, "unknown s '" + op + "'");
        String name = q.getOrDefault("name", "");
        boolean bad = name.isEmpty() || name.startsWith("/");
        for (String seg : name.split("/", -1)) bad |= seg.isEmpty() || seg.equals(".") || seg.equals("..");
        if (bad) throw new Fail(400, "bad name '" + name + "'");
        int i = name.indexOf('/');
        String contact = i > 0 ? name.substring(0, i) : null;
        TreeMap<String, byte[]> store = a.files;
        String key = name;
        if (contact != null && !contact.equals(a.name) && accounts.containsKey(contact)) {
            store = shared.computeIfAbsent(pair(a.name, contact), k -> new TreeMap<>(BYTES));
            key = name.substring(i + 1);
        } else contact = null;
        switch (op) {
            case "get": {
                byte[] b = store.get(key);
                if (b == null) throw new Fail(404, "no file '" + name + "'");
                return b;
            }
            case "put": store.put(key, raw); break;
            default: store.remove(key);
        }
        if (contact != null) s.changed.add(contact);
        return "ok";
    }

    static Object syncNotes(Account a, Map<String, String> q, byte[] raw) throws Fail {
        String op = q.getOrDefault("s", "");
        if (op.equals("getHash") || op.equals("getJSON")) {
            StringBuilder hash = new StringBuilder(), json = new StringBuilder("[");
            for (Map.Entry<String, byte[]> e : a.notes.entrySet()) {
                String md5 = hex(digest("MD5", e.getValue()));
                hash.append(e.getKey()).append('\t').append(md5).append('\n');
                json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(str(e.getKey()))
                        .append(",\"md5\":\"").append(md5).append("\"}");
            }
            return op.equals("getHash") ? hex(digest("SHA-256", hash.toString().getBytes(UTF8))) : json.append(']').toString();
        }
        String id = q.getOrDefault("id", "");
        if (id.isEmpty()) throw new Fail(400, "missing id");
        switch (op) {
            case "Get": {
                byte[] b = a.notes.get(id);
                if (b == null) throw new Fail(404, "no note '" + id + "'");
                return b;
            }
            case "Put": a.notes.put(id, raw); return "ok";
            case "Del": a.notes.remove(id); return "ok";
        }
        throw new Fail(400, "unknown s '" + op + "'");
    }

    // ---------------------------------------------------------------- helpers

    /** the README: lowercase hex SHA-256 of secret + ":" + today (UTC) as yyyyMMdd. */
    static String hashYMD(String secret) {
        String day = LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.BASIC_ISO_DATE);
        return hex(digest("SHA-256", (secret + ":" + day).getBytes(UTF8)));
    }

    static byte[] digest(String alg, byte[] data) {
        try {
            return MessageDigest.getInstance(alg).digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** A JSON string literal. */
    static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** Reads a flat JSON object (the login and updateCheck bodies); values as text. Anything else gives an empty map. */
    static Map<String, String> json(String s) {
        Map<String, String> m = new HashMap<>();
        int[] p = {0};
        try {
            skip(s, p);
            if (s.charAt(p[0]++) != '{') return m;
            skip(s, p);
            if (s.charAt(p[0]) == '}') return m;
            while (true) {
                skip(s, p);
                String k = jsonString(s, p);
                skip(s, p);
                if (s.charAt(p[0]++) != ':') return Map.of();
                skip(s, p);
                String v;
                if (s.charAt(p[0]) == '"') v = jsonString(s, p);
                else {
                    int st = p[0];
                    while (",}".indexOf(s.charAt(p[0])) < 0) p[0]++;
                    v = s.substring(st, p[0]).trim();
                }
                m.put(k, v);
                skip(s, p);
                char c = s.charAt(p[0]++);
                if (c == '}') return m;
                if (c != ',') return Map.of();
            }
        } catch (RuntimeException e) {
            return Map.of();
        }
    }

    static void skip(String s, int[] p) {
        while (Character.isWhitespace(s.charAt(p[0]))) p[0]++;
    }

    static String jsonString(String s, int[] p) {
        if (s.charAt(p[0]++) != '"') throw new IllegalArgumentException("string expected");
        StringBuilder sb = new StringBuilder();
        for (char c; (c = s.charAt(p[0]++)) != '"'; ) {
            if (c != '\\') { sb.append(c); continue; }
            c = s.charAt(p[0]++);
            switch (c) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u': sb.append((char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16)); p[0] += 4; break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
