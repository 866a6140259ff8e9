// Stand-in for the vendor's HTTP server (base URL .../wx/, endpoints jk/*.php) that the app calls for
// accounts, card binding, package lists and package downloads. Local only (127.0.0.1), state in memory,
// first state read from a JSON data file (default stubs/data/server.json).
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs a local HTTP imitation of the vendor's endpoints, with all state held in memory. start
 * loads accounts and members from a JSON file into maps keyed by phone and masterid. handle sends
 * each GET to /wx/jk/<name>.php through dispatch under the instance lock and answers with JSON and
 * status 200; any other path or method gets a 404 body. bind keeps the account and card links
 * consistent in both directions. setMeal builds the clear and write card commands and sets the
 * package's ts_stats to 2, and writeOver sets it to 3 once stats is 00. Verification codes are
 * made locally, sent back in the response and can be read with codeFor.
 */
public class VendorServer {

    static class Account {
        String phone, password, masterid;
    }

    static class Pkg {
        String id, name, quyuname, msisdn, imsi, ts_stats, slot, buynum, addtime, wctime;
    }

    static class Member {
        String masterid, imsi, mobileno, iccid, num, phone;
        List<Pkg> packages = new ArrayList<>();
    }

    static class Data {
        List<Account> accounts = new ArrayList<>();
        List<Member> members = new ArrayList<>();
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Member> members = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public static VendorServer start(int port, String dataPath) {
        if (dataPath == null) {
            dataPath = System.getProperty("vendorserver.data", "stubs/data/server.json");
        }
        VendorServer vs = new VendorServer();
        try (Reader reader = Files.newBufferedReader(Paths.get(dataPath), StandardCharsets.UTF_8)) {
            Data data = GSON.fromJson(reader, Data.class);
            for (Account acc : data.accounts) {
                vs.accounts.put(acc.phone, acc);
            }
            for (Member m : data.members) {
                vs.members.put(m.masterid, m);
            }
            vs.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        vs.server.createContext("/wx/", vs::handle);
        vs.server.start();
        return vs;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last verification code sent to the phone, or null. */
    public synchronized String codeFor(String phone) {
        return codes.get(phone);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        VendorServer vs = start(port, args.length > 1 ? args[1] : null);
        System.out.println("http://127.0.0.1:" + vs.getPort() + "/wx/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            JsonObject body = null;
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/wx/jk/") && path.endsWith(".php")) {
                Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
                synchronized (this) {
                    body = dispatch(path.substring(7, path.length() - 4), q);
                }
            }
            byte[] bytes = GSON.toJson(body != null ? body : api(0, "not found", null)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            ex.close();
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String key = decode(eq < 0 ? part : part.substring(0, eq));
            key = key.startsWith("?") ? key.substring(1) : key;
            if (!key.isEmpty()) {
                q.put(key, eq < 0 ? "" : decode(part.substring(eq + 1)));
            }
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private JsonObject dispatch(String name, Map<String, String> q) {
        switch (name) {
            case "reg_yzm": return regYzm(q);
            case "zs_masterid": return masterId(q);
            case "zs_creatuser": return creatUser(q);
            case "zs_gluser": return glUser(q);
            case "zs_gettclist": return getTcList(q);
            case "zs_setmeal": return setMeal(q);
            case "zs_writeover": return writeOver(q);
            default: return null;
        }
    }

    /** ApiResult body. */
    private static JsonObject api(int status, String message, Object data) {
        return body("status", status, "message", message, data);
    }

    /** DataResult body. */
    private static JsonObject result(int code, String msg, Object data) {
        return body("code", code, "msg", msg, data);
    }

    private static JsonObject body(String codeKey, int code, String msgKey, String msg, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty(codeKey, code);
        o.addProperty(msgKey, msg);
        o.add("data", GSON.toJsonTree(data));
        return o;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private boolean isBound(Member m) {
        if (m == null || empty(m.phone)) {
            return false;
        }
        Account a = accounts.get(m.phone);
        return a != null && m.masterid.equals(a.masterid);
    }

    /** Binds the card (member made or updated from the query) to the account, unbinding old links. */
    private void bind(Account a, Map<String, String> q) {
        String masterid = q.get("masterid");
        Member m = members.get(masterid);
        if (m == null) {
            m = new Member();
            m.masterid = masterid;
            m.num = "";
            members.put(masterid, m);
        }
        if (!empty(q.get("imsi"))) m.imsi = q.get("imsi");
        if (!empty(q.get("mobileno"))) m.mobileno = q.get("mobileno");
        if (!empty(q.get("iccid"))) m.iccid = q.get("iccid");
        Member oldCard = empty(a.masterid) ? null : members.get(a.masterid);
        if (oldCard != null && oldCard != m && a.phone.equals(oldCard.phone)) {
            oldCard.phone = "";
        }
        Account oldAccount = empty(m.phone) ? null : accounts.get(m.phone);
        if (oldAccount != null && oldAccount != a && masterid.equals(oldAccount.masterid)) {
            oldAccount.masterid = "";
        }
        m.phone = a.phone;
        a.masterid = masterid;
    }

    private JsonObject regYzm(Map<String, String> q) {
        String phone = q.get("phone");
        if (empty(phone)) {
            return api(0, "手机号码不能为空！", null);
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        JsonObject data = new JsonObject();
        data.addProperty("phone", phone);
        data.addProperty("yzmcode", code);
        return api(1, "验证码已发送", data);
    }

    private JsonObject masterId(Map<String, String> q) {
        Member m = members.get(q.get("masterid"));
        if (!isBound(m)) {
            return api(2, "薄膜卡未关联账户", null);
        }
        if (m.imsi != null && m.imsi.equals(q.get("imsi"))) {
            return api(1, "成功", m.phone);
        }
        return api(3, "薄膜卡信息已变更", m.phone);
    }

    private JsonObject creatUser(Map<String, String> q) {
        String phone = q.get("phone");
        if (empty(phone) || empty(q.get("masterid"))) {
            return api(0, "参数错误", null);
        }
        Account a = accounts.get(phone);
        if (a == null) {
            a = new Account();
            a.phone = phone;
            a.password = "123";
            a.masterid = "";
            accounts.put(phone, a);
        } else if (empty(a.masterid) || !members.containsKey(a.masterid)) {
            return api(2, "账户未关联薄膜卡", phone);
        } else if (!a.masterid.equals(q.get("masterid"))) {
            return api(3, "账户已关联其他薄膜卡", phone);
        }
        bind(a, q);
        return api(1, "绑定成功", phone);
    }

    private JsonObject glUser(Map<String, String> q) {
        String types = q.get("types");
        Account a = accounts.get(q.get("phone"));
        if (a == null || empty(q.get("masterid"))) {
            return api(0, "账户不存在", null);
        }
        if ("th".equals(types) && (a.password == null || !a.password.equals(q.get("password")))) {
            return api(0, "密码错误！", null);
        }
        if (!"gl".equals(types) && !"th".equals(types)) {
            return api(0, "参数错误", null);
        }
        bind(a, q);
        return api(1, "绑定成功", a.phone);
    }

    private Pkg findPkg(Member m, String id) {
        if (m != null && id != null) {
            for (Pkg p : m.packages) {
                if (id.equals(p.id)) {
                    return p;
                }
            }
        }
        return null;
    }

    /** The member's other package of the same name that is enabled on the card (ts_stats 3), or null. */
    private static Pkg enabledTwin(Member m, Pkg p) {
        for (Pkg o : m.packages) {
            if (o != p && "3".equals(o.ts_stats) && o.name != null && o.name.equals(p.name)) {
                return o;
            }
        }
        return null;
    }

    private JsonObject getTcList(Map<String, String> q) {
        Member m = members.get(q.get("masterid"));
        if (!isBound(m)) {
            return result(11, "无对应会员信息", null);
        }
        JsonArray list = new JsonArray();
        for (Pkg p : m.packages) {
            JsonObject e = GSON.toJsonTree(p).getAsJsonObject();
            e.remove("imsi");
            e.addProperty("isrepeat", enabledTwin(m, p) != null && !"3".equals(p.ts_stats) ? 1 : 0);
            list.add(e);
        }
        JsonObject data = new JsonObject();
        data.addProperty("num", m.num == null ? "" : m.num);
        data.add("tclist", list);
        return result(0, "成功", data);
    }

    private JsonObject setMeal(Map<String, String> q) {
        Member m = members.get(q.get("masterid"));
        Pkg p = findPkg(m, q.get("tcid"));
        if (p == null) {
            return result(1, "套餐不存在", null);
        }
        Pkg twin = enabledTwin(m, p);
        if (twin != null) {
            // the download replaces the enabled package of the same name: it takes that slot, which its clear APDU
            // empties before the write, and the old package leaves the list
            p.slot = twin.slot;
            m.packages.remove(twin);
        } else if (empty(p.slot)) {
            Set<String> used = new HashSet<>();
            for (Pkg o : m.packages) {
                used.add(o.slot);
            }
            int free = 1;
            while (used.contains(String.valueOf(free))) {
                free++;
            }
            p.slot = String.valueOf(free);
        }
        p.ts_stats = "2";
        p.wctime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        int slot = Integer.parseInt(p.slot);
        byte[] clear = {(byte) 0x91, (byte) 0xE4, (byte) slot, 0, 0};
        byte[] write = new byte[5 + 21];
        System.arraycopy(new byte[] {(byte) 0x91, (byte) 0xD6, (byte) slot, 0x03, 0x15}, 0, write, 0, 5);
        System.arraycopy(slotRecord(p.imsi, p.msisdn), 0, write, 5, 21);

        Base64.Encoder b64 = Base64.getEncoder();
        String sdk = String.format("{\"resultCode\":0,\"serviceOrder\":%s,\"msisdn\":%s,\"sms\":[{\"messageId\":\"1\","
                + "\"type\":\"apdu\",\"content\":[{\"apdu\":\"%s\"},{\"apdu\":\"%s\"}]}]}", GSON.toJson(p.id),
                GSON.toJson(p.msisdn == null ? "" : p.msisdn), b64.encodeToString(clear), b64.encodeToString(write));
        JsonObject out = new JsonObject();
        out.addProperty("appSDKData", sdk);
        JsonArray outs = new JsonArray();
        outs.add(out);
        JsonObject data = new JsonObject();
        data.add("rdMessageOuts", outs);
        return result(0, "成功", data);
    }

    /** The 21-byte slot record that the card reads back (91 B0 slot 03 15): byte0 = 0, IMSI, MSISDN. */
    static byte[] slotRecord(String imsi, String msisdn) {
        byte[] r = new byte[21];
        Arrays.fill(r, (byte) 0xFF);
        r[0] = 0;
        StringBuilder hex = new StringBuilder("9").append(imsi == null ? "" : imsi);
        while (hex.length() < 16) {
            hex.append('F');
        }
        for (int i = 0; i < 8; i++) {
            r[1 + i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        String digits = msisdn == null ? "" : msisdn;
        if (digits.length() % 2 == 1) {
            digits += "F";
        }
        int n = Math.min(digits.length() / 2, 10);
        r[9] = (byte) (n == 0 ? 0 : n + 1);
        r[10] = (byte) 0x81;
        for (int i = 0; i < n; i++) {
            r[11 + i] = (byte) Integer.parseInt("" + digits.charAt(i * 2 + 1) + digits.charAt(i * 2), 16);
        }
        return r;
    }

    private JsonObject writeOver(Map<String, String> q) {
        if (!"00".equals(q.get("stats"))) {
            return result(1, "写卡失败", null);
        }
        Pkg p = findPkg(members.get(q.get("masterid")), q.get("tcid"));
        if (p == null) {
            return result(1, "套餐不存在", null);
        }
        p.ts_stats = "3";
        JsonObject data = new JsonObject();
        data.addProperty("tcid", p.id);
        return result(0, "成功", data);
    }
}
