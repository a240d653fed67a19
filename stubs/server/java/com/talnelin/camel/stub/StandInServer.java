/*
 * A stand-in for the app server and the log server that HttpConstant names, on loopback (127.0.0.1).
 * One HttpServer answers the app server's v2 paths at "/" and the log server's v1 paths at "/log/".
 * Its data is read from one JSON file (system property camel.stub.data, default stubs/server/data.json);
 * what the app sends (logins, codes, bindings, status changes, reports, check-ins, logs) is kept in memory.
 */
package com.talnelin.camel.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    private static final java.nio.charset.Charset UTF8 = StandardCharsets.UTF_8;

    private final HttpServer http;
    private final JSONObject data;
    private final Map<String, JSONObject> drivers = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();   // every token issued -> phone
    private final Map<String, String> sms = new HashMap<>();      // phone -> last code sent
    private final Map<String, byte[]> files = new HashMap<>();    // uploaded photos by name
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();
    private final Random random = new Random();
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

    /** A reply with an error code, thrown from anywhere in a request. */
    private static class Fail extends RuntimeException {
        final String code;

        Fail(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private StandInServer(int port) throws IOException {
        String file = System.getProperty("camel.stub.data", "stubs/server/data.json");
        data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), UTF8));
        for (Object o : data.getJSONArray("drivers")) {
            JSONObject d = (JSONObject) o;
            if (!d.getString("password").isEmpty()) {
                d.put("password", md5(d.getString("password")));
            }
            drivers.put(d.getString("phone"), d);
        }
        for (Object o : data.getJSONArray("waybills")) {
            JSONObject w = (JSONObject) o;
            if (w.containsKey("route")) {
                w.put("tmp_locations", JSON.parseArray(data.getJSONObject("routes").getString(w.getString("route"))));
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String appBase() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public String logBase() {
        return appBase() + "log/";
    }

    /** Points HttpConstant (created after this call) at this server. */
    public void pointAppAtIt() {
        System.setProperty("camel.app.server", appBase());
        System.setProperty("camel.log.server", logBase());
    }

    public void stop() {
        http.stop(0);
    }

    /** The SMS gateway's part: the last code sent to this phone, or null. */
    public synchronized String smsCode(String phone) {
        return sms.get(phone);
    }

    /** What was stored for a path: "v1/log", "v1/online", "v1/version_info", "v2/reports/id", "v2/records/", "v2/fences/id". */
    public synchronized List<Map<String, String>> received(String path) {
        return new ArrayList<>(got(path));
    }

    public static void main(String[] args) {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("app server: " + s.appBase());
        System.out.println("log server: " + s.logBase());
    }

    private synchronized void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = read(ex.getRequestBody());
        Map<String, String> p = new HashMap<>();
        Map<String, byte[]> up = new LinkedHashMap<>();
        Object json = null;
        byte[] out;
        String ctype = "application/json; charset=utf-8";
        int status = 200;
        try {
            form(ex.getRequestURI().getRawQuery(), p);
            if (type.startsWith("application/json")) {
                json = JSON.parse(new String(body, UTF8));
                if (json instanceof JSONObject) {
                    p.putAll(strings((JSONObject) json));
                }
            } else if (type.startsWith("multipart/form-data")) {
                multipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0], p, up);
            } else {
                form(new String(body, UTF8), p);
            }
            JSONObject r = null;
            if (path.equals("v2/media/photo")) {
                auth(p);
                out = files.get(p.get("file"));
                String b64 = data.getJSONObject("media").getString(p.get("file"));
                out = out == null && b64 != null ? Base64.getDecoder().decode(b64) : out;
                ctype = out != null && out.length > 0 && out[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
            } else {
                r = path.startsWith("log/") ? log(path.substring(4), p, json) : app(ex.getRequestMethod() + " " + path, p, up);
                out = r == null ? null : JSON.toJSONString(r).getBytes(UTF8);
            }
        } catch (Fail f) {
            out = JSON.toJSONString(reply(f.code, f.getMessage(), new JSONObject())).getBytes(UTF8);
        } catch (Exception e) {
            e.printStackTrace();
            out = JSON.toJSONString(reply("1001", "服务器开小差了，请稍后再试", new JSONObject())).getBytes(UTF8);
        }
        if (out == null) {
            status = 404;
            out = new byte[0];
        }
        ex.getResponseHeaders().set("Content-Type", ctype);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    // ---- app server (v2)

    private JSONObject app(String call, Map<String, String> p, Map<String, byte[]> up) {
        JSONObject d = new JSONObject();
        switch (call) {
            case "GET v2/params":
                return ok(data.getJSONObject("params"));
            case "GET v2/params/time":
                // seconds with a fraction: MyQRCodeActivity keeps the part before "."
                return ok(String.format(Locale.ROOT, "%.6f", System.currentTimeMillis() / 1000.0));
            case "POST v2/auth/app":
                return login(p);
            case "POST v2/auth/password": {
                JSONObject me = driver(p.get("telephone"));
                checkSms(p);
                me.put("password", p.get("password").toLowerCase());
                me.put("old_driver", "0");
                sms.remove(p.get("telephone"));
                return ok(d);
            }
            case "GET v2/messages/sms": {
                driver(p.get("telephone"));
                String code = String.format("%06d", random.nextInt(1000000));
                sms.put(p.get("telephone"), code);
                System.out.println("SMS to " + p.get("telephone") + ": " + code);
                return ok(d);
            }
            case "GET v2/messages/sms/id":
                checkSms(p);
                return ok(d);
            case "GET v2/transports":
                return list(auth(p), p);
            case "GET v2/transports/id": {
                JSONObject me = auth(p);
                JSONObject w = waybill(me, p, "1008");
                for (String k : new String[]{"cq_number", "contact_phone", "tp_status", "delay_appeal_phone", "sent_time", "tmp_locations"}) {
                    d.put(k, w.get(k));
                }
                d.put("tp_event_count", String.valueOf(events(w).size()));
                return ok(d);
            }
            case "GET v2/transports/status/id": {
                List<JSONObject> under = group(auth(p), true);
                d.put("count", under.isEmpty() ? "0" : "1");
                d.put("trans_number", under.isEmpty() ? "" : under.get(0).getString("trans_number"));
                d.put("tp_status", under.isEmpty() ? "" : under.get(0).getString("tp_status"));
                return ok(d);
            }
            case "POST v2/transports/status/id": {
                // arriving in the check-in fence of a waybill waiting at its origin ("201") departs it ("300")
                JSONObject w = waybill(auth(p), p, "1302");
                if (!"201".equals(w.getString("tp_status"))) {
                    throw new Fail("1303", "运单状态无效");
                }
                w.put("tp_status", "300");
                for (Object o : w.getJSONArray("tmp_locations")) {
                    if ("1".equals(((JSONObject) o).getString("location_type"))) {
                        ((JSONObject) o).put("manual_start_time", sdf.format(new Date()));
                    }
                }
                return ok(d);
            }
            case "GET v2/transports/notes": {
                JSONObject w = waybill(auth(p), p, "1008");
                d.put("is_link", "0");
                for (String k : new String[]{"cq_numbers", "line_name", "notes", "qf_numbers"}) {
                    d.put(k, new JSONArray());
                }
                if (w.containsKey("notes")) {
                    d.putAll(w.getJSONObject("notes"));
                }
                return ok(d);
            }
            case "GET v2/trucks/id": {
                JSONObject t = find(data.getJSONArray("trucks"), "driver", auth(p).getString("phone"));
                d.put("plate", t == null ? "" : t.getString("plate"));
                return t == null ? reply("1701", "未绑定车辆", d) : ok(d);
            }
            case "POST v2/trucks/id":
                return bind(auth(p), p);
            case "GET v2/reports": {
                JSONObject w = waybill(auth(p), p, "1008");
                return ok(events(w));
            }
            case "POST v2/reports/id":
                return report(auth(p), p, up);
            case "GET v2/fences": {
                JSONObject w = waybill(auth(p), p, "1302");
                d.put("trans_number", w.getString("trans_number"));
                d.put("fences", w.containsKey("fences") ? w.get("fences") : new JSONArray());
                return ok(d);
            }
            case "GET v2/fences/checkin/ids": {
                JSONObject w = waybill(auth(p), p, "1302");
                d.put("fence_ids", w.containsKey("fence_ids") ? w.get("fence_ids") : new JSONArray());
                return ok(d);
            }
            case "POST v2/fences/id": {
                Map<String, String> t = new LinkedHashMap<>();
                t.put("mobile", auth(p).getString("phone"));
                for (String k : new String[]{"fence_id", "fence_name", "trigger_time", "action", "trigger_type"}) {
                    t.put(k, p.get(k));
                }
                // the same trigger sent again counts as done
                if (got("v2/fences/id").contains(t)) {
                    return reply("1005", "该围栏记录已上传", p.get("fence_id"));
                }
                got("v2/fences/id").add(t);
                return ok(p.get("fence_id"));
            }
            case "POST v2/records/": {
                JSONObject me = auth(p);
                JSONObject c = find(data.getJSONArray("centres"), "code", p.get("location_code"));
                if (c == null) {
                    throw new Fail("1401", "转运中心不存在");
                }
                if (p.get("trans_number") != null && !p.get("trans_number").isEmpty()) {
                    waybill(me, p, "1302");
                }
                Map<String, String> r = new LinkedHashMap<>();
                for (String k : new String[]{"record_type", "location_code", "lat", "lon", "trans_number"}) {
                    r.put(k, p.get(k));
                }
                r.put("location_name", c.getString("name"));
                r.put("time", sdf.format(new Date()));
                r.put("mobile", me.getString("phone"));
                r.put("operator", me.getString("fullname"));
                got("v2/records/").add(r);
                return ok(d);
            }
            default:
                return null;
        }
    }

    private JSONObject login(Map<String, String> p) {
        JSONObject me = driver(p.get("username"));
        if (me.getString("password").isEmpty() || !me.getString("password").equalsIgnoreCase(p.get("password"))) {
            throw new Fail("1100", "密码输入错误，请重新输入");
        }
        // a login from another device gets a new token; the old one then answers 1103
        String device = String.valueOf(p.get("device_id"));
        if (me.getString("_token") == null || !device.equals(me.getString("_device"))) {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, me.getString("phone"));
            me.put("_token", token);
            me.put("_device", device);
        }
        JSONObject d = new JSONObject();
        d.put("mobile", me.getString("phone"));
        d.put("token", me.getString("_token"));
        for (String k : new String[]{"old_driver", "fullname", "photo_url", "jpush_alias"}) {
            d.put(k, me.getString(k));
        }
        return ok(d);
    }

    private JSONObject list(JSONObject me, Map<String, String> p) {
        String g = p.get("group_status");
        if (!"1".equals(g) && !"2".equals(g)) {
            throw new Fail("1301", "Group status输入的不是1或者2");
        }
        List<JSONObject> all = group(me, g.equals("1"));
        int size = Integer.parseInt(p.containsKey("page_size") ? p.get("page_size") : "20");
        int index = Integer.parseInt(p.containsKey("page_index") ? p.get("page_index") : "1");
        JSONArray out = new JSONArray();
        for (int i = Math.max(0, (index - 1) * size); i < Math.min(all.size(), index * size); i++) {
            JSONObject w = all.get(i);
            JSONObject it = new JSONObject();
            JSONArray relay = new JSONArray();
            for (String k : new String[]{"trans_number", "cq_number", "sent_time", "tp_status"}) {
                it.put(k, w.getString(k));
            }
            for (Object o : w.getJSONArray("tmp_locations")) {
                JSONObject l = (JSONObject) o;
                JSONObject a = l.getJSONArray("address").getJSONObject(0);
                String at = a.getString("lat") + "," + a.getString("lon");
                if ("1".equals(l.getString("location_type"))) {
                    it.put("start_location_name", l.getString("location_name"));
                    it.put("start_location_address", at);
                    it.put("expected_start_time", l.getString("expected_start_time"));
                } else if ("3".equals(l.getString("location_type"))) {
                    it.put("end_location_name", l.getString("location_name"));
                    it.put("end_location_address", at);
                    it.put("expected_end_time", l.getString("expected_end_time"));
                } else {
                    relay.add(l.getString("location_name"));
                }
            }
            it.put("relay_location_name", relay);
            out.add(it);
        }
        return ok(out);
    }

    private JSONObject bind(JSONObject me, Map<String, String> p) {
        JSONObject t = find(data.getJSONArray("trucks"), "plate", p.get("plate"));
        if (t == null) {
            throw new Fail("1601", "未找到对应的车辆信息");
        }
        String phone = me.getString("phone");
        if ("1".equals(p.get("type"))) {
            JSONObject old = find(data.getJSONArray("trucks"), "driver", phone);
            if (old != null) {
                old.put("driver", "");
            }
            t.put("driver", phone);
        } else if (phone.equals(t.getString("driver"))) {
            t.put("driver", "");
        } else {
            throw new Fail("1701", "未绑定该车辆");
        }
        JSONObject d = new JSONObject();
        d.put("plate", t.getString("plate"));
        return ok(d);
    }

    /** Opens, closes or files (start and end at once) an exception report, keyed by its uuid. */
    private JSONObject report(JSONObject me, Map<String, String> p, Map<String, byte[]> up) {
        List<Map<String, String>> all = got("v2/reports/id");
        Map<String, String> r = null;
        for (Map<String, String> x : all) {
            if (x.get("uuid").equals(p.get("uuid"))) {
                r = x;
            }
        }
        if (r == null) {
            JSONObject w = waybill(me, p, "1302");
            if (Integer.parseInt(w.getString("tp_status")) >= 503) {
                throw new Fail("1308", "运单已完成，异常上报失败");
            }
            r = new LinkedHashMap<>();
            r.put("uuid", String.valueOf(p.get("uuid")));
            r.put("mobile", me.getString("phone"));
            r.put("operator", me.getString("fullname"));
            all.add(r);
        } else if (r.get("end_time") != null) {
            throw new Fail("1308", "该异常已结束");
        }
        // ExceptionActivity sends s_*/e_* keys, the other callers start_*/end_*
        for (String k : new String[]{"trans_number", "content", "report_type", "switch_type", "start_time", "end_time",
                "start_lon", "start_lat", "start_address", "end_lon", "end_lat", "end_address"}) {
            String v = p.containsKey(k) ? p.get(k) : p.get(k.replace("start_", "s_").replace("end_", "e_"));
            if (v != null && !v.isEmpty()) {
                r.put(k, v);
            }
        }
        List<String> names = new ArrayList<>();
        if (r.get("photo_urls") != null) {
            names.addAll(Arrays.asList(r.get("photo_urls").split(";")));
        }
        for (byte[] f : up.values()) {
            String name = "p" + (files.size() + 1) + (f.length > 0 && f[0] == (byte) 0x89 ? ".png" : ".jpg");
            files.put(name, f);
            names.add(name);
        }
        r.put("photo_urls", String.join(";", names));
        return ok(new JSONObject());
    }

    /** The waybill's events: those in the data, sign-in records (scan, "0") and reports (manual, "1"), newest first. */
    private JSONArray events(JSONObject w) {
        JSONArray out = new JSONArray();
        String tn = w.getString("trans_number");
        if (w.containsKey("events")) {
            out.addAll(w.getJSONArray("events"));
        }
        for (Map<String, String> r : got("v2/records/")) {
            if (tn.equals(r.get("trans_number"))) {
                JSONObject e = new JSONObject();
                e.put("event_time", r.get("time"));
                e.put("event_type", "0");
                e.put("content", ("in".equals(r.get("record_type")) ? "到达" : "离开") + r.get("location_name"));
                e.put("address", r.get("location_name"));
                e.put("operator", r.get("operator"));
                out.add(e);
            }
        }
        for (Map<String, String> r : got("v2/reports/id")) {
            if (tn.equals(r.get("trans_number"))) {
                JSONObject e = new JSONObject();
                e.putAll(r);
                e.put("event_time", r.get("start_time"));
                e.put("event_type", "1");
                e.put("address", r.get("start_address"));
                try {
                    long ms = sdf.parse(r.get("end_time")).getTime() - sdf.parse(r.get("start_time")).getTime();
                    e.put("duration_time", (ms / 60000) + "分钟");
                } catch (Exception ignored) {
                    e.put("duration_time", "");
                }
                out.add(e);
            }
        }
        out.sort((a, b) -> String.valueOf(((JSONObject) b).getString("event_time"))
                .compareTo(String.valueOf(((JSONObject) a).getString("event_time"))));
        return out;
    }

    // ---- log server (v1)

    private JSONObject log(String path, Map<String, String> p, Object json) {
        if (!Arrays.asList("v1/log", "v1/online", "v1/version_info").contains(path)) {
            return null;
        }
        if (json instanceof JSONArray) {
            for (Object o : (JSONArray) json) {
                got(path).add(strings((JSONObject) o));
            }
        } else {
            got(path).add(new LinkedHashMap<>(p));
        }
        return ok(new JSONObject());
    }

    // ---- helpers

    private JSONObject auth(Map<String, String> p) {
        String t = p.get("token");
        JSONObject me = t == null ? null : drivers.get(tokens.get(t));
        if (me == null) {
            throw new Fail("1101", "您的账号登录已过期，请重新登录");
        }
        if (!t.equals(me.getString("_token"))) {
            throw new Fail("1103", "您的账号已在其他设备登录");
        }
        return me;
    }

    private JSONObject driver(String phone) {
        JSONObject me = phone == null ? null : drivers.get(phone);
        if (me == null) {
            throw new Fail("1102", "该手机号未登记");
        }
        return me;
    }

    private void checkSms(Map<String, String> p) {
        String code = sms.get(p.get("telephone"));
        if (code == null || !code.equals(p.get("sms_code"))) {
            throw new Fail("1303", "验证码错误或已失效，请重新获取");
        }
    }

    /** Waybills of the driver, or of the truck bound to the driver, under way (status below 503) or completed. */
    private List<JSONObject> group(JSONObject me, boolean underWay) {
        List<JSONObject> out = new ArrayList<>();
        JSONObject t = find(data.getJSONArray("trucks"), "driver", me.getString("phone"));
        for (Object o : data.getJSONArray("waybills")) {
            JSONObject w = (JSONObject) o;
            boolean mine = me.getString("phone").equals(w.getString("driver"))
                    || (t != null && t.getString("plate").equals(w.getString("plate")));
            if (mine && (Integer.parseInt(w.getString("tp_status")) < 503) == underWay) {
                out.add(w);
            }
        }
        return out;
    }

    private JSONObject waybill(JSONObject me, Map<String, String> p, String code) {
        List<JSONObject> all = group(me, true);
        all.addAll(group(me, false));
        for (JSONObject w : all) {
            if (w.getString("trans_number").equals(p.get("trans_number"))) {
                return w;
            }
        }
        throw new Fail(code, code.equals("1008") ? "未获取到运单信息" : "运单不存在");
    }

    private static JSONObject find(JSONArray list, String key, String value) {
        for (Object o : list) {
            if (value != null && value.equals(((JSONObject) o).getString(key))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private List<Map<String, String>> got(String path) {
        if (!received.containsKey(path)) {
            received.put(path, new ArrayList<Map<String, String>>());
        }
        return received.get(path);
    }

    private static JSONObject ok(Object data) {
        return reply("1000", "OK", data);
    }

    private static JSONObject reply(String code, String msg, Object data) {
        JSONObject r = new JSONObject();
        r.put("code", code);
        r.put("errmsg", msg);
        r.put("data", data);
        return r;
    }

    private static Map<String, String> strings(JSONObject o) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : o.entrySet()) {
            m.put(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
        }
        return m;
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8))) {
                b.append(String.format("%02x", x));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Query strings and urlencoded forms. */
    private static void form(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
    }

    /** multipart/form-data: plain parts go to p, parts with a filename to files. */
    private static void multipart(byte[] b, String boundary, Map<String, String> p, Map<String, byte[]> files) {
        byte[] sep = ("--" + boundary.replace("\"", "")).getBytes(UTF8);
        int at = indexOf(b, sep, 0);
        while (at >= 0 && at + sep.length + 1 < b.length && b[at + sep.length] != '-') {
            int next = indexOf(b, sep, at + sep.length);
            int head = indexOf(b, "\r\n\r\n".getBytes(UTF8), at);
            if (next < 0 || head < 0) {
                break;
            }
            String h = new String(b, at + sep.length, head - at - sep.length, UTF8);
            byte[] v = Arrays.copyOfRange(b, head + 4, next - 2);
            if (attr(h, "filename") != null) {
                files.put(attr(h, "name"), v);
            } else {
                p.put(attr(h, "name"), new String(v, UTF8));
            }
            at = next;
        }
    }

    private static String attr(String header, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] b, byte[] x, int from) {
        for (int i = from; i <= b.length - x.length; i++) {
            int j = 0;
            while (j < x.length && b[i + j] == x[j]) {
                j++;
            }
            if (j == x.length) {
                return i;
            }
        }
        return -1;
    }
}
