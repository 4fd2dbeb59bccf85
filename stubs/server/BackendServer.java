/*
 * Stand-in for the app's backend server (the coach's training-prescription service that
 * ConnectionController talks to). It answers the calls ConnectionController makes, on the JDK's
 * com.sun.net.httpserver: accounts, schedules, replies, ad hoc trainings, progress, sport list, coach
 * hints, resting rates, heart-rate records, prizes and placeholder PNG images. State lives in memory,
 * seeded at every start from stubs/server/seed.txt (or the file named by -Dnewcuvt.server.seed).
 *
 * Run: java stubs/server/BackendServer.java [port]   (from the repo root; 127.0.0.1, port 8080 by default)
 * Tests: HttpServer s = BackendServer.start(0); ... s.getAddress().getPort() ... s.stop(0);
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class BackendServer implements HttpHandler {
    public static final String SEED_PROPERTY = "newcuvt.server.seed";
    public static final String DEFAULT_SEED = "stubs/server/seed.txt";
    /** Heart-rate records per page of the heart_rate call. */
    public static final int PAGE_SIZE = 500;

    private static final List<String> GETS = Arrays.asList("progress", "kcal", "schedule", "sport_list",
            "vt_hint", "rest_heart_rate", "heart_rate", "prize", "redeemed_prize");
    private static final List<String> POSTS = Arrays.asList("login", "upload_train", "upload_adhoc",
            "upload_rest_heart_rate", "upload_heart_rate");

    static class User {
        int id, age, weight, heartrate, presWeek, nextHint;
        String account, password, engName, lastName, gender, weightUnit, trainer;
        /** Heart-rate records by recordtime (epoch ms): {id, heartspeed}. */
        TreeMap<Long, int[]> records = new TreeMap<Long, int[]>();
        double weightKg() { return "lb".equalsIgnoreCase(weightUnit) ? weight / 2.2 : weight; }
    }

    static class Sport { String category, exNo, exClass, exItem, metKey; double met; }

    static class Event {
        int id, userId, duration, userduration, bitrate, strength;
        long from;
        String exNo, sportType;
        double mets;
        boolean adhoc, replied;
        long end() { return from + duration * 60000L; }
    }

    static class Prize { int id, rgb; String name; }

    static class Redeem { int userId, prizeId; String date; }

    static class Rest { int userId, heartspeed; String recordtime; }

    /** A refused request: answered {"status": status, "message": ...}. */
    static class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Refused(int status, String message) { super(message); this.status = status; }
    }

    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private final List<Sport> sports = new ArrayList<Sport>();
    private final List<Event> events = new ArrayList<Event>();
    private final List<String[]> hints = new ArrayList<String[]>();
    private final Map<Integer, Prize> prizes = new LinkedHashMap<Integer, Prize>();
    private final List<Redeem> redeemed = new ArrayList<Redeem>();
    private final List<Rest> rests = new ArrayList<Rest>();
    private int nextEventId = 1, nextRecordId = 1;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("BackendServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts a server with fresh state from the seed file on 127.0.0.1; port 0 takes a free port. */
    public static HttpServer start(int port) throws IOException {
        BackendServer backend = new BackendServer();
        backend.loadSeed(System.getProperty(SEED_PROPERTY, DEFAULT_SEED));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", backend);
        server.start();
        return server;
    }

    // ---------------------------------------------------------------- seed

    private void loadSeed(String file) throws IOException {
        Map<String, Sport> byNo = new HashMap<String, Sport>();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            try {
                if (f[0].equals("user")) {
                    User u = new User();
                    u.id = Integer.parseInt(f[1]);
                    u.account = f[2]; u.password = f[3]; u.engName = f[4]; u.lastName = f[5]; u.gender = f[6];
                    u.age = Integer.parseInt(f[7]); u.weight = Integer.parseInt(f[8]); u.weightUnit = f[9];
                    u.trainer = f[10]; u.heartrate = Integer.parseInt(f[11]); u.presWeek = Integer.parseInt(f[12]);
                    users.put(u.id, u);
                } else if (f[0].equals("sport")) {
                    Sport s = new Sport();
                    s.category = f[1]; s.exNo = f[2]; s.exClass = f[3]; s.exItem = f[4]; s.metKey = f[5];
                    s.met = Double.parseDouble(f[6]);
                    sports.add(s);
                    byNo.put(s.exNo, s);
                } else if (f[0].equals("event")) {
                    Event e = new Event();
                    e.id = Integer.parseInt(f[1]);
                    e.userId = Integer.parseInt(f[2]);
                    e.adhoc = f[3].equals("1");
                    Calendar c = new GregorianCalendar();
                    c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(f[4]));
                    String[] hm = f[5].split(":");
                    c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
                    c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MILLISECOND, 0);
                    e.from = c.getTimeInMillis();
                    e.duration = Integer.parseInt(f[6]);
                    e.exNo = f[7];
                    Sport s = byNo.get(e.exNo);
                    e.sportType = s == null ? e.exNo : s.exItem;
                    e.mets = s == null ? 0 : s.met;
                    events.add(e);
                    nextEventId = Math.max(nextEventId, e.id + 1);
                } else if (f[0].equals("reply")) {
                    Event e = findEvent(Integer.parseInt(f[1]));
                    reply(e, Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]));
                } else if (f[0].equals("hint")) {
                    hints.add(new String[]{f[1], f[2]});
                } else if (f[0].equals("prize")) {
                    Prize p = new Prize();
                    p.id = Integer.parseInt(f[1]);
                    p.name = f[2];
                    p.rgb = Integer.parseInt(f[3].substring(1), 16);
                    prizes.put(p.id, p);
                } else if (f[0].equals("redeem")) {
                    Redeem r = new Redeem();
                    r.userId = Integer.parseInt(f[1]);
                    r.prizeId = Integer.parseInt(f[2]);
                    Calendar c = new GregorianCalendar();
                    c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(f[3]));
                    r.date = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
                    redeemed.add(r);
                } else if (f[0].equals("rest")) {
                    Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                    c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(f[2]));
                    addRest(users.get(Integer.parseInt(f[1])), Integer.parseInt(f[4]),
                            new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + " " + f[3]);
                } else {
                    throw new IllegalArgumentException("unknown record");
                }
            } catch (RuntimeException ex) {
                throw new IOException("bad seed line in " + file + ": " + line + " (" + ex + ")", ex);
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        String method = ex.getRequestMethod();
        try {
            boolean image = path.startsWith("image/"), get = image || GETS.contains(path), post = POSTS.contains(path);
            if (!get && !post) {
                sendJson(ex, 404, fail(0, "unknown path " + path));
                return;
            }
            if (!method.equals(get ? "GET" : "POST")) {
                sendJson(ex, 405, fail(0, "method " + method + " not allowed for " + path));
                return;
            }
            if (image) {
                byte[] png = image(path.substring("image/".length()));
                if (png == null) sendJson(ex, 404, fail(0, "unknown image " + path));
                else send(ex, 200, "image/png", png);
                return;
            }
            Map<String, String> p = params(ex);
            String answer;
            synchronized (this) {
                answer = answer(path, p);
            }
            sendJson(ex, 200, answer);
        } catch (Refused r) {
            sendJson(ex, 200, fail(r.status, r.getMessage()));
        } catch (Exception e) {
            sendJson(ex, 200, fail(0, "bad request: " + e));
        }
    }

    private String answer(String path, Map<String, String> p) throws ParseException {
        if (path.equals("login")) {
            for (User u : users.values()) {
                if (u.account.equals(p.get("account"))) {
                    if (!u.password.equals(p.get("password"))) break;
                    return ok(account(u));
                }
            }
            throw new Refused(0, "wrong account or password");
        }
        User u = users.get(intParam(p, "user_id"));
        if (u == null) throw new Refused(0, "unknown user " + p.get("user_id"));
        if (path.equals("progress")) return ok(progress(u));
        if (path.equals("kcal")) {
            Map<String, Object> pr = progress(u);
            return ok(map("kcal", pr.get("sum_all_kcal"), "ProgressRate", pr.get("ProgressRate")));
        }
        if (path.equals("schedule")) {
            List<Object> list = new ArrayList<Object>();
            for (Event e : eventsOf(u)) list.add(eventJson(e));
            return ok(list);
        }
        if (path.equals("sport_list")) {
            Map<String, Object> data = map("aero", new ArrayList<Object>(), "daily", new ArrayList<Object>(),
                    "musc", new ArrayList<Object>());
            for (Sport s : sports) {
                Map<String, Object> m = map("ex_no", s.exNo);
                if (!s.exClass.isEmpty()) m.put("ex_class", s.exClass);
                m.put("ex_item", s.exItem);
                m.put(s.metKey, s.met);
                list(data.get(s.category)).add(m);
            }
            return ok(data);
        }
        if (path.equals("vt_hint")) {
            if (hints.isEmpty()) throw new Refused(0, "no hints");
            String[] h = hints.get(u.nextHint++ % hints.size());
            return ok(map("tip_id", Integer.parseInt(h[0]), "content", h[1]));
        }
        if (path.equals("upload_train")) {
            Event e = findEvent(intParam(p, "pres_time_id"));
            if (e == null || e.userId != u.id) throw new Refused(0, "unknown event " + p.get("pres_time_id"));
            reply(e, intParam(p, "userduration"), intParam(p, "bitrate"), intParam(p, "strength"));
            return ok(null);
        }
        if (path.equals("upload_adhoc")) return uploadAdhoc(u, p);
        if (path.equals("rest_heart_rate")) {
            List<Rest> mine = new ArrayList<Rest>();
            for (Rest r : rests) if (r.userId == u.id) mine.add(r);
            Collections.sort(mine, new Comparator<Rest>() {
                public int compare(Rest a, Rest b) { return b.recordtime.compareTo(a.recordtime); }
            });
            List<Object> list = new ArrayList<Object>();
            for (Rest r : mine) list.add(map("heartspeed", r.heartspeed, "recordtime", r.recordtime));
            return ok(list);
        }
        if (path.equals("upload_rest_heart_rate")) {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            utc.setLenient(false);
            addRest(u, intParam(p, "heartspeed"), utc.format(utc.parse(param(p, "recordtime"))));
            return ok(null);
        }
        if (path.equals("heart_rate")) {
            int page = intParam(p, "page");
            if (page < 1) throw new Refused(0, "page starts at 1");
            List<Object> result = new ArrayList<Object>();
            int skip = (page - 1) * PAGE_SIZE;
            for (Map.Entry<Long, int[]> r : u.records.entrySet()) {
                if (skip-- > 0) continue;
                if (result.size() == PAGE_SIZE) break;
                result.add(map("id", r.getValue()[0], "heartspeed", r.getValue()[1], "recordtime", r.getKey()));
            }
            return ok(map("page_size", PAGE_SIZE, "result", result));
        }
        if (path.equals("upload_heart_rate")) {
            String[] times = param(p, "recordtime").split(","), speeds = param(p, "heartspeed").split(",");
            if (times.length != speeds.length) throw new Refused(0, "recordtime and heartspeed counts differ");
            long[] t = new long[times.length];
            int[] s = new int[times.length];
            for (int i = 0; i < times.length; i++) {
                t[i] = Long.parseLong(times[i].trim());
                s[i] = Integer.parseInt(speeds[i].trim());
            }
            for (int i = 0; i < t.length; i++) {
                int[] old = u.records.get(t[i]);
                u.records.put(t[i], new int[]{old == null ? nextRecordId++ : old[0], s[i]});
            }
            return ok(t.length);
        }
        if (path.equals("prize")) {
            List<Object> list = new ArrayList<Object>();
            for (Prize z : prizes.values()) list.add(map("id", z.id, "name", z.name, "image", prizeLink(z)));
            return ok(list);
        }
        if (path.equals("redeemed_prize")) {
            List<Object> list = new ArrayList<Object>();
            for (Redeem r : redeemed) {
                Prize z = prizes.get(r.prizeId);
                if (r.userId == u.id && z != null)
                    list.add(map("prize_id", z.id, "name", z.name, "image", prizeLink(z), "redeem_date", r.date));
            }
            return ok(list);
        }
        throw new Refused(0, "unknown path " + path);
    }

    // ---------------------------------------------------------------- the work

    private Map<String, Object> account(User u) {
        long presEnd = 0;
        for (Event e : eventsOf(u)) if (!e.adhoc) presEnd = Math.max(presEnd, e.end());
        Map<String, Object> pr = progress(u);
        return map("id", u.id, "eng_name", u.engName, "last_name", u.lastName, "gender", u.gender,
                "age", u.age, "weight", u.weight, "weight_unit", u.weightUnit, "trainer_name", u.trainer,
                "pic", "image/avatar_" + u.id + ".png", "heartrate", u.heartrate,
                "pres_end_date", presEnd == 0 ? "" : local("yyyy-MM-dd HH:mm:ss", presEnd),
                "pres_week", u.presWeek, "kcal", pr.get("sum_all_kcal"), "ProgressRate", pr.get("ProgressRate"));
    }

    private Map<String, Object> progress(User u) {
        long now = System.currentTimeMillis(), first = Long.MAX_VALUE;
        int pres = 0, presEnded = 0, presReplied = 0, trainings = 0, minutes = 0, kcal = 0;
        Set<String> days = new HashSet<String>();
        for (Event e : eventsOf(u)) {
            if (!e.adhoc) {
                pres++;
                first = Math.min(first, e.from);
                if (e.end() <= now) presEnded++;
                if (e.replied) presReplied++;
            }
            if (e.replied) {
                trainings++;
                minutes += e.userduration;
                kcal += kcal(u, e.mets, e.userduration);
                days.add(local("yyyy-MM-dd", e.from));
            }
        }
        Map<String, Object> m = map("ProgressRate", pres == 0 ? 0 : presReplied * 100 / pres,
                "ParticipateRate", presEnded == 0 ? 0 : Math.min(100, presReplied * 100 / presEnded),
                "sum_all_kcal", kcal);
        if (first != Long.MAX_VALUE) {
            Calendar c = new GregorianCalendar();
            c.setTimeInMillis(first);
            m.put("Year", c.get(Calendar.YEAR));
            m.put("Month", c.get(Calendar.MONTH) + 1);
            m.put("Day", c.get(Calendar.DAY_OF_MONTH));
        }
        m.put("AccumPres", presReplied);
        m.put("AccumDays", days.size());
        m.put("AccumMins", minutes);
        m.put("AccumMarks", 10 * trainings);
        return m;
    }

    private static int kcal(User u, double mets, int minutes) {
        return (int) Math.round(mets * u.weightKg() * minutes / 60);
    }

    private Map<String, Object> eventJson(Event e) {
        String color = e.adhoc ? "B" : e.replied ? "G" : e.end() <= System.currentTimeMillis() ? "R" : "Y";
        return map("id", e.id, "time_from", local("yyyy-MM-dd HH:mm:ss", e.from),
                "time_end", local("yyyy-MM-dd HH:mm:ss", e.end()), "duration", e.duration,
                "sport_type", e.sportType, "exercise", e.exNo, "color", color, "adhoc", e.adhoc ? 1 : 0,
                "mets", e.mets, "kcal", e.adhoc ? 0 : kcal(users.get(e.userId), e.mets, e.duration),
                "ex_mins", e.replied ? e.userduration : 0);
    }

    private String uploadAdhoc(User u, Map<String, String> p) throws ParseException {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setLenient(false);
        Event e = new Event();
        e.from = f.parse(param(p, "start_time")).getTime();
        e.duration = intParam(p, "duration");
        e.exNo = param(p, "exercise");
        e.mets = Double.parseDouble(param(p, "mets"));
        if (e.duration <= 0 || Double.isNaN(e.mets) || Double.isInfinite(e.mets))
            throw new Refused(0, "bad duration or mets");
        for (Event o : eventsOf(u)) {
            if (e.from < o.end() && o.from < e.end())
                throw new Refused(3, "overlaps training " + o.id + " at " + local("yyyy-MM-dd HH:mm", o.from));
        }
        e.id = nextEventId++;
        e.userId = u.id;
        e.adhoc = true;
        e.sportType = e.exNo;
        for (Sport s : sports) if (s.exNo.equals(e.exNo)) e.sportType = s.exItem;
        events.add(e);
        return ok(e.id);
    }

    private void reply(Event e, int userduration, int bitrate, int strength) {
        if (userduration < 0 || bitrate < 0 || strength < 0) throw new Refused(0, "negative reply values");
        e.replied = true;
        e.userduration = userduration;
        e.bitrate = bitrate;
        e.strength = strength;
    }

    private void addRest(User u, int heartspeed, String recordtimeUtc) {
        Rest r = new Rest();
        r.userId = u.id;
        r.heartspeed = heartspeed;
        r.recordtime = recordtimeUtc;
        rests.add(r);
    }

    private List<Event> eventsOf(User u) {
        List<Event> list = new ArrayList<Event>();
        for (Event e : events) if (e.userId == u.id) list.add(e);
        return list;
    }

    private Event findEvent(int id) {
        for (Event e : events) if (e.id == id) return e;
        return null;
    }

    private static String prizeLink(Prize z) { return "image/prize_" + z.id + ".png"; }

    /** The PNG for image/<name>: a user's avatar or a prize picture, or null when there is none. */
    private synchronized byte[] image(String name) throws IOException {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(avatar|prize)_(\\d+)\\.png").matcher(name);
        if (!m.matches()) return null;
        int id = Integer.parseInt(m.group(2));
        if (m.group(1).equals("avatar")) {
            User u = users.get(id);
            return u == null ? null : png(48, 48, "F".equals(u.gender) ? 0xDB7093 : 0x4682B4);
        }
        Prize z = prizes.get(id);
        return z == null ? null : png(64, 64, z.rgb);
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(raw);
        for (int y = 0; y < h; y++) {
            z.write(0); // filter: none
            for (int x = 0; x < w; x++) {
                z.write(rgb >> 16 & 0xFF);
                z.write(rgb >> 8 & 0xFF);
                z.write(rgb & 0xFF);
            }
        }
        z.close();
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        d.write(new byte[]{8, 2, 0, 0, 0}); // 8 bits, truecolour, deflate, no filter method, no interlace
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- helpers

    private static String local(String pattern, long millis) {
        return new SimpleDateFormat(pattern).format(millis);
    }

    private static String param(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.isEmpty()) throw new Refused(0, "missing parameter " + name);
        return v;
    }

    private static int intParam(Map<String, String> p, String name) {
        try {
            return Integer.parseInt(param(p, name).trim());
        } catch (NumberFormatException e) {
            throw new Refused(0, "bad number in " + name);
        }
    }

    /** Query parameters and, for a POST, the form-encoded body. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        return p;
    }

    private static void parseForm(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static void sendJson(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static String ok(Object data) {
        Map<String, Object> m = map("status", 1);
        if (data != null) m.put("data", data);
        return json(m);
    }

    private static String fail(int status, String message) {
        return json(map("status", status, "message", message));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) { return (List<Object>) o; }

    /** Minimal JSON writer for maps, lists, strings, numbers and booleans. */
    static String json(Object v) {
        if (v == null) return "null";
        if (v instanceof Number || v instanceof Boolean) return String.valueOf(v);
        StringBuilder sb = new StringBuilder();
        if (v instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (v instanceof List) {
            sb.append('[');
            for (Object o : (List<?>) v) {
                if (sb.length() > 1) sb.append(',');
                sb.append(json(o));
            }
            return sb.append(']').toString();
        }
        sb.append('"');
        for (char c : String.valueOf(v).toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }
}
