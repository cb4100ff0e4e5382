package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stands in for the vendor's cloud server (the https/http server addresses of the app): one
 * in-memory HTTP server on 127.0.0.1:18383 (system property cloud.port) that commands plugs.
 * Request fields arrive as headers (tk, id, account, password, cid, planId, plus one extra) and
 * JSON bodies; errors go back as an "error" reply header with the app's codes, always with HTTP
 * 200. The paths live in AccountPaths, MessagePaths, DevicePaths, PlanPaths and AppPaths; the
 * state they read and change lives here.
 */
public class CloudServer {

    /** Where pushed messages go (the push stand-in); account is the message's "to". */
    public interface Push {
        void push(String account, String json);
    }

    /** The cloud's line to a registered plug: the relay commands it sends. */
    public interface PlugLink {
        void relay(boolean on);
    }

    interface Handler {
        Object handle(Call c) throws Exception;
    }

    /** Thrown by a path to answer with an error code. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code) {
            super("error " + code);
            this.code = code;
        }
    }

    static class Account {
        String name;
        String password;
        String email = "";
        String id;
        boolean visitor;
    }

    static class Plug {
        String cid;
        String owner;
        List<String> sharedWith = new ArrayList<String>();
        String name;
        String remark = "";
        String imgName = "";
        String messageNotify = "true";
        boolean online;
        boolean relayOn;
        double watts;
        double volts;
        double amps;
        /** The watts its appliance draws while the relay is on (from the plug's reports). */
        double load;
        /** When its energy was last booked (see meter). */
        long lastReport;
        int ctlFlags;
        String firmVersion = "1.0.1";
        int firmVersionCode = 101;
        int isBindCloseTime;
        int closeTime;
        int leftOnTime;
        int leftOnEnable;
        /** Energy per UTC hour (epoch millis / 3600000), in kW*s as /loadStat sends it. */
        TreeMap<Long, Double> energy = new TreeMap<Long, Double>();
        Map<Integer, Map<String, Object>> plans = new TreeMap<Integer, Map<String, Object>>();
        Trigger trigger;
        PlugLink link;
    }

    static class Trigger {
        double above;
        double below;
        boolean isClosePlug;
        boolean isSendMail;
        boolean isPushNotify;
        boolean aboveAction;
        boolean belowAction;
        int aboveCount;
        int belowCount;
        boolean wasAbove;
        boolean wasBelow;
    }

    static class Msg {
        int id;
        String to;
        boolean read;
        Map<String, Object> json;
    }

    static final String LATEST_FIRM = "1.0.2";
    static final int LATEST_FIRM_CODE = 102;
    static final long CODE_LIFE = 10 * 60 * 1000L;

    private static CloudServer instance;
    private static Push pushSink;

    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final Map<String, Account> tokens = new HashMap<String, Account>();
    final Map<String, Plug> plugs = new LinkedHashMap<String, Plug>();
    final List<Msg> messages = new ArrayList<Msg>();
    /** e-mail -> {code, time mailed}: the mailbox the verification codes go to. */
    final Map<String, String[]> mailbox = new HashMap<String, String[]>();
    /** e-mails whose code passed /verification, with the time. */
    final Map<String, Long> verified = new HashMap<String, Long>();
    /** "account/key" -> cid, as plugs register after their configuration. */
    final Map<String, String> registrations = new HashMap<String, String>();
    final List<Map<String, Object>> analytics = new ArrayList<Map<String, Object>>();
    /** Leave the optional modules_min_support out of the visitor login replies. */
    boolean noMinSupport;
    /** The account (not visitor) logins answered. */
    int accountLogins;
    int apkVersionCode = 1;
    String apkVersion = "1.0";
    List<Object> apkNotes = new ArrayList<Object>();
    byte[] apk = "CosyLin update package (stand-in)".getBytes();
    final Random random = new Random();
    int nextId = 1;

    private final HttpServer http;
    private final Map<String, Handler> routes = new HashMap<String, Handler>();
    private final List<String[]> pendingPushes = new ArrayList<String[]>();

    private CloudServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                dispatch(ex);
            }
        });
        AccountPaths.register(this);
        MessagePaths.register(this);
        DevicePaths.register(this);
        PlanPaths.register(this);
        AppPaths.register(this);
        http.start();
    }

    // ---------------------------------------------------------------- start / stop

    /** Starts the server with empty state, or returns the running one. */
    public static synchronized CloudServer start() throws IOException {
        if (instance == null) {
            instance = new CloudServer(port());
            log("listening on " + baseUrl());
        }
        return instance;
    }

    /** Stops the server; the next start begins with empty state. */
    public static synchronized void stop() {
        if (instance != null) {
            instance.http.stop(0);
            instance = null;
        }
    }

    public static synchronized CloudServer get() {
        return instance;
    }

    public static int port() {
        return Integer.getInteger("cloud.port", 18383);
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public static void setPush(Push push) {
        pushSink = push;
    }

    // ---------------------------------------------------------------- seeding API

    /** A registered account whose name is its e-mail. */
    public void addAccount(String email, String password) {
        synchronized (this) {
            newAccount(email, password, false).email = email;
        }
    }

    /** A registered account with no e-mail bound, as the old register screen made them. */
    public void addAccountWithoutEmail(String name, String password) {
        synchronized (this) {
            newAccount(name, password, false);
        }
    }

    /** A plug owned by the account, online, relay off. */
    public void addPlug(String account, String cid, String name) {
        synchronized (this) {
            Plug p = new Plug();
            p.cid = cid;
            p.owner = account;
            p.name = name;
            p.online = true;
            plugs.put(cid, p);
        }
    }

    /** The owner shares the plug with the account, as /shareDevice does. */
    public synchronized void sharePlug(String cid, String account) {
        plugs.get(cid).sharedWith.add(account);
    }

    public void setPlugOnline(String cid, boolean online) {
        synchronized (this) {
            setOnline(plugs.get(cid), online);
        }
        flushPushes();
    }

    /** Stores a message for the account (read by /loadMsg) and pushes it; returns its id. */
    public int pushMessage(String account, String type, String from, String title, String abstractText,
                           String detail) {
        int id;
        synchronized (this) {
            id = message(account, type, from, title, abstractText, detail);
        }
        flushPushes();
        return id;
    }

    /** The cloud's clock at a minute (epoch millis): runs the plans due then (see Schedules). */
    public void runPlans(long utcMillis) {
        synchronized (this) {
            Schedules.run(this, utcMillis);
        }
        flushPushes();
    }

    /** The ids of the account's messages the app has not marked read yet. */
    public synchronized List<Integer> unreadMessages(String account) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Msg m : messages) {
            if (m.to.equals(account) && !m.read) {
                ids.add(m.id);
            }
        }
        return ids;
    }

    /** The reasons of the analytics events the app posted, oldest first. */
    public synchronized List<String> analyticsReasons() {
        List<String> reasons = new ArrayList<String>();
        for (Map<String, Object> e : analytics) {
            reasons.add(String.valueOf(e.get("reason")));
        }
        return reasons;
    }

    /** The last verification code mailed to the address, or null. */
    public synchronized String lastMailedCode(String email) {
        String[] mail = mailbox.get(email);
        return mail == null ? null : mail[0];
    }

    /** The verification code mailed last, to whichever address, or null. */
    public synchronized String lastMailedCode() {
        String[] last = null;
        for (String[] mail : mailbox.values()) {
            last = last == null || Long.parseLong(mail[1]) >= Long.parseLong(last[1]) ? mail : last;
        }
        return last == null ? null : last[0];
    }

    /** Forgets every token, so the app's next request gets error 2. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    /** From now on the visitor login replies leave out their optional modules_min_support. */
    public synchronized void leaveOutMinSupport() {
        noMinSupport = true;
    }

    /** How many account logins (/login) the cloud has answered. */
    public synchronized int accountLogins() {
        return accountLogins;
    }

    public synchronized void setLatestApp(int versionCode, String version, String... notes) {
        apkVersionCode = versionCode;
        apkVersion = version;
        apkNotes = new ArrayList<Object>(java.util.Arrays.asList((Object[]) notes));
    }

    /** The analytics events the app has uploaded, oldest first. */
    public synchronized List<Map<String, Object>> uploadedEvents() {
        return new ArrayList<Map<String, Object>>(analytics);
    }

    /** Energy a plug used at a time, for the power history. */
    public synchronized void addEnergy(String cid, long timeMillis, double kWh) {
        Plug p = plugs.get(cid);
        Long hour = timeMillis / 3600000L;
        Double old = p.energy.get(hour);
        p.energy.put(hour, (old == null ? 0 : old) + kWh * 3600);
    }

    /** A plan of the plug, set now, with these keys and values (as /createPlan takes them); returns its id. */
    public synchronized int addPlan(String cid, Object... keysAndValues) {
        Map<String, Object> plan = PlanPaths.newPlan(this, plugs.get(cid));
        plan.put("utc", String.valueOf(System.currentTimeMillis() / 1000));
        plan.putAll(Json.obj(keysAndValues));
        return ((Long) plan.get("planId")).intValue();
    }

    /** The plug's plans by id: the cloud's own map, so a run can also drop one. */
    public Map<Integer, Map<String, Object>> plans(String cid) {
        return plugs.get(cid).plans;
    }

    // ---------------------------------------------------------------- the plug's side

    /**
     * A plug registers after its configuration, under the account and key the phone gave it; this
     * answers /waitDevRegister for that key. False when the account is unknown.
     */
    public boolean registerPlug(String cid, String account, long key, PlugLink link) {
        synchronized (this) {
            if (!accounts.containsKey(account)) {
                return false;
            }
            Plug p = plugs.get(cid);
            if (p == null) {
                addPlug(account, cid, "Plug " + cid.substring(Math.max(0, cid.length() - 4)));
                p = plugs.get(cid);
                p.online = false;
            } else if (!p.owner.equals(account)) {
                message(p.owner, "evsystem", cid, "addDev", "addDev",
                        p.name + " was added by another account");
                p.owner = account;
                p.sharedWith.clear();
            }
            p.link = link;
            registrations.put(account + "/" + key, cid);
            setOnline(p, true);
            log("plug " + cid + " registered for " + account + " key " + key);
        }
        flushPushes();
        return true;
    }

    /** What a plug reports: its relay state and readings. */
    public void report(String cid, boolean relayOn, double watts, double volts, double amps) {
        synchronized (this) {
            Plug p = plugs.get(cid);
            meter(p);
            if (relayOn) {
                p.load = watts;
            }
            p.watts = watts;
            p.volts = volts;
            p.amps = amps;
            setOnline(p, true);
            setRelay(p, relayOn, false);
            checkTrigger(p);
        }
        flushPushes();
    }

    // ---------------------------------------------------------------- shared state helpers

    Account newAccount(String name, String password, boolean visitor) {
        Account a = new Account();
        a.name = name;
        a.password = password;
        a.visitor = visitor;
        a.id = "U" + (100000 + nextId++);
        accounts.put(name, a);
        return a;
    }

    String newToken(Account a) {
        String tk = UUID.randomUUID().toString().replace("-", "");
        tokens.put(tk, a);
        return tk;
    }

    /** Mails a fresh six-digit code to the address (the log is the mailbox). */
    void mail(String email) {
        String code = String.valueOf(100000 + random.nextInt(900000));
        mailbox.put(email, new String[]{code, String.valueOf(System.currentTimeMillis())});
        log("mail to " + email + ": your verification code is " + code);
    }

    /** Takes the e-mail's passed verification; error 56 when there is none. */
    void useVerified(String email) {
        Long t = verified.remove(email);
        if (t == null || System.currentTimeMillis() - t > CODE_LIFE) {
            throw new Fail(56);
        }
    }

    static boolean isEmail(String s) {
        return s.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z0-9]{2,}");
    }

    boolean sees(Account a, Plug p) {
        return p.owner.equals(a.name) || p.sharedWith.contains(a.name);
    }

    void setOnline(Plug p, boolean online) {
        if (p.online == online) {
            return;
        }
        p.online = online;
        String status = online ? "online" : "offline";
        toAll(p, "evsystem", status, p.name, p.name + " is " + status);
    }

    /** Changes the relay (commanding the plug when asked to) and tells the accounts. */
    void setRelay(Plug p, boolean on, boolean command) {
        meter(p);
        if (command && p.link != null) {
            p.link.relay(on);
        }
        if (!on) {
            p.watts = 0;
            p.amps = 0;
        } else if (command) {
            // Until the plug reports, its readings are its appliance's load.
            p.watts = p.load;
            p.amps = p.volts > 0 ? p.load / p.volts : 0;
        }
        if (p.relayOn == on) {
            return;
        }
        p.relayOn = on;
        toAll(p, "state", "state", "relay " + relayText(p), p.name + (on ? " On" : " Off"));
    }

    /** Books the energy used at the present power since the last booking, hour by hour (kW*s). */
    void meter(Plug p) {
        long now = System.currentTimeMillis();
        long t = p.lastReport;
        while (t > 0 && p.watts > 0 && t < now) {
            long hour = t / 3600000L;
            long end = Math.min(now, (hour + 1) * 3600000L);
            Double old = p.energy.get(hour);
            p.energy.put(hour, (old == null ? 0 : old) + p.watts / 1000 * (end - t) / 1000);
            t = end;
        }
        p.lastReport = now;
    }

    static String relayText(Plug p) {
        return p.relayOn ? "open" : "break";
    }

    private void checkTrigger(Plug p) {
        Trigger t = p.trigger;
        if (t == null) {
            return;
        }
        boolean above = t.aboveAction && p.watts > t.above;
        boolean below = t.belowAction && p.watts < t.below;
        if (above && !t.wasAbove) {
            t.aboveCount++;
            fireTrigger(p, "above " + t.above + " W");
        }
        if (below && !t.wasBelow) {
            t.belowCount++;
            fireTrigger(p, "below " + t.below + " W");
        }
        t.wasAbove = above;
        t.wasBelow = below;
    }

    private void fireTrigger(Plug p, String what) {
        Trigger t = p.trigger;
        String text = p.name + ": power " + p.watts + " W went " + what;
        if (t.isClosePlug) {
            setRelay(p, false, true);
        }
        if (t.isPushNotify) {
            message(p.owner, "evtrigger", p.cid, "trigger", p.name + ":" + relayText(p), text);
        }
        if (t.isSendMail) {
            log("mail to " + accounts.get(p.owner).email + ": " + text);
        }
    }

    private void toAll(Plug p, String type, String title, String abstractText, String detail) {
        message(p.owner, type, p.cid, title, abstractText, detail);
        for (String a : p.sharedWith) {
            message(a, type, p.cid, title, abstractText, detail);
        }
    }

    int message(String to, String type, String from, String title, String abstractText, String detail) {
        Msg m = new Msg();
        m.id = nextId++;
        m.to = to;
        m.json = Json.obj("id", (long) m.id, "type", type, "to", to, "from", from == null ? "" : from,
                "title", title, "abstract", abstractText, "detail", detail,
                "stime", System.currentTimeMillis() / 1000);
        Plug p = from == null ? null : plugs.get(from);
        if (p != null) {
            m.json.put("fromName", p.name);
        }
        messages.add(m);
        pendingPushes.add(new String[]{to, Json.write(m.json)});
        return m.id;
    }

    private void flushPushes() {
        List<String[]> out;
        synchronized (this) {
            out = new ArrayList<String[]>(pendingPushes);
            pendingPushes.clear();
        }
        Push sink = pushSink;
        for (String[] m : out) {
            if (sink != null) {
                sink.push(m[0], m[1]);
            }
        }
    }

    /** The device object the app's Device.updateBasicInfo reads. */
    Map<String, Object> deviceJson(Plug p) {
        return Json.obj("id", p.cid, "type", "wifi-switch", "apptype", "plug", "deviceName", p.name,
                "deviceVersion", "1.0", "deviceVersionCode", 1L,
                "firmName", "cosylin_plug", "firmVersion", p.firmVersion, "firmVersionCode", (long) p.firmVersionCode,
                "account", p.owner, "imgName", p.imgName, "ctlFlags", String.valueOf(p.ctlFlags),
                "relay", relayText(p), "status", p.online ? "online" : "offline", "alias", p.name,
                "remark", p.remark, "messageNotify", p.messageNotify,
                "latestFirmVersion", LATEST_FIRM, "latestFirmVersionCode", (long) LATEST_FIRM_CODE,
                "isBindCloseTime", (long) p.isBindCloseTime, "closeTime", (long) p.closeTime,
                "leftOnTime", (long) p.leftOnTime, "leftOnEnable", (long) p.leftOnEnable);
    }

    // ---------------------------------------------------------------- routing

    void route(Handler h, String... paths) {
        for (String path : paths) {
            routes.put(path, h);
        }
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        Call c = new Call(this, ex, path, new String(buf.toByteArray(), "UTF-8"));
        Handler h = routes.get(path);
        Object result = null;
        int error = 0;
        synchronized (this) {
            try {
                if (h != null) {
                    result = h.handle(c);
                }
            } catch (Fail f) {
                error = f.code;
            } catch (Exception e) {
                error = 10;
                log(path + " failed: " + e);
            }
        }
        flushPushes();
        byte[] out;
        if (result instanceof byte[]) {
            out = (byte[]) result;
        } else if (result instanceof String || result == null) {
            out = (result == null ? "" : (String) result).getBytes("UTF-8");
        } else {
            out = Json.write(result).getBytes("UTF-8");
        }
        if (error != 0) {
            ex.getResponseHeaders().add("error", String.valueOf(error));
            out = new byte[0];
        }
        log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> "
                + (h == null ? "404" : error != 0 ? "error " + error : out.length + " bytes"));
        ex.sendResponseHeaders(h == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    static void log(String s) {
        System.out.println("[cloud] " + s);
    }

    /** One request: its headers, query and body, and the reply headers a path adds. */
    static class Call {
        final CloudServer s;
        final HttpExchange ex;
        final String path;
        final String body;
        private Object json;

        Call(CloudServer s, HttpExchange ex, String path, String body) {
            this.s = s;
            this.ex = ex;
            this.path = path;
            this.body = body;
        }

        /** A request header, "" when absent. */
        String header(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null ? "" : v;
        }

        String query(String name) {
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String part : q.split("&")) {
                    if (part.startsWith(name + "=")) {
                        return part.substring(name.length() + 1);
                    }
                }
            }
            return "";
        }

        void replyHeader(String name, String value) {
            ex.getResponseHeaders().add(name, value);
        }

        Object json() {
            if (json == null) {
                json = Json.parse(body);
            }
            return json;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> obj() {
            Object o = json();
            return o instanceof Map ? (Map<String, Object>) o : new HashMap<String, Object>();
        }

        /** A body field as text, "" when absent. */
        String str(String key) {
            Object v = obj().get(key);
            return v == null ? "" : String.valueOf(v);
        }

        boolean has(String key) {
            return obj().containsKey(key);
        }

        /** A body field as a whole number (numbers or numeric text), 0 when absent. */
        int num(String key) {
            Object v = obj().get(key);
            if (v instanceof Number) {
                return ((Number) v).intValue();
            }
            return v == null || "".equals(v) ? 0 : Integer.parseInt(String.valueOf(v));
        }

        double dbl(String key) {
            Object v = obj().get(key);
            return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(String.valueOf(v));
        }

        boolean bool(String key) {
            return Boolean.TRUE.equals(obj().get(key)) || "true".equals(obj().get(key));
        }

        /** The account of the tk header; error 2 when the token is unknown. */
        Account account() {
            Account a = s.tokens.get(header("tk"));
            if (a == null) {
                throw new Fail(2);
            }
            return a;
        }

        /** A plug the caller's account sees; error 19 when there is none. */
        Plug plug(String cid) {
            Account a = account();
            Plug p = s.plugs.get(cid);
            if (p == null || !s.sees(a, p)) {
                throw new Fail(19);
            }
            return p;
        }

        /** As plug(), for commands that go to the plug: error 11 when it is offline. */
        Plug onlinePlug(String cid) {
            Plug p = plug(cid);
            if (!p.online) {
                throw new Fail(11);
            }
            return p;
        }
    }
}
