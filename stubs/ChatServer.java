/*
 * Stand-in for LS Chat's chat server, which is not part of this project: a small working
 * replacement that serves the app's calls on this machine. Run with
 *   java stubs/ChatServer.java PORT id:name:token ...
 * Users come from the arguments; every /api/ call needs "authorization: Bearer <token>".
 * GET /             a plain page with a login form that hands the token to the app (lcNative.login)
 * GET /api/events   the event stream (server-sent events, one "data: <json>" line each)
 * POST /api/send {to, body, kind, sid}   POST /api/read {to}   POST /api/delete {mid}
 * POST /api/call/ring {to, video, room}  POST /api/call/decline {from, room}  POST /api/call/hangup
 * GET /m/<md5>      each user's avatar, a PNG held by its md5 (the user's "av")
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class ChatServer {
    static class User { int id; String name, token, av; final List<OutputStream> streams = new CopyOnWriteArrayList<>(); }
    static class Msg { long mid; int from, to; }

    static final Map<Integer, User> users = new LinkedHashMap<>();
    static final Map<String, byte[]> media = new HashMap<>();
    static final List<Msg> msgs = new ArrayList<>();
    // room -> {caller, callee}
    static final Map<String, int[]> calls = new HashMap<>();
    static long nextMid = 1;

    public static void main(String[] a) throws Exception {
        for (int i = 1; i < a.length; i++) {
            String[] p = a[i].split(":", 3);
            User u = new User();
            u.id = Integer.parseInt(p[0]); u.name = p[1]; u.token = p[2];
            byte[] png = avatar(u.id);
            u.av = hex(MessageDigest.getInstance("MD5").digest(png));
            media.put(u.av, png);
            users.put(u.id, u);
        }
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a[0])), 0);
        s.setExecutor(Executors.newCachedThreadPool());
        s.createContext("/", ChatServer::serve);
        s.start();
        System.out.println("chat server on port " + a[0]);
    }

    // a solid square in a colour of its own for each user
    static byte[] avatar(int id) throws IOException {
        BufferedImage im = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((id * 0.37f) % 1f, 0.6f, 0.8f);
        for (int y = 0; y < 96; y++) for (int x = 0; x < 96; x++) im.setRGB(x, y, rgb);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, "png", o);
        return o.toByteArray();
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static void serve(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            if (path.equals("/")) { reply(x, 200, "text/html; charset=utf-8", PAGE); return; }
            if (path.startsWith("/m/")) {
                byte[] b = media.get(path.substring(3));
                if (b == null) reply(x, 404, "text/plain", "not found"); else reply(x, 200, "image/png", b);
                return;
            }
            User me = null;
            String h = x.getRequestHeaders().getFirst("authorization");
            if (h != null && h.startsWith("Bearer "))
                for (User u : users.values()) if (u.token.equals(h.substring(7))) me = u;
            if (me == null) { reply(x, 401, "text/plain", "unauthorized"); return; }
            if (path.equals("/api/events") && x.getRequestMethod().equals("GET")) { events(x, me); return; }
            if (!x.getRequestMethod().equals("POST")) { reply(x, 405, "text/plain", "method"); return; }
            Map<String, String> in = parse(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String r = api(path, me, in);
            if (r == null) reply(x, 404, "text/plain", "not found");
            else if (r.startsWith("!")) reply(x, 400, "text/plain", r.substring(1));
            else reply(x, 200, "application/json", r);
        } catch (Exception e) {
            try { reply(x, 400, "text/plain", String.valueOf(e)); } catch (IOException ignored) {}
        }
    }

    static synchronized String api(String path, User me, Map<String, String> in) {
        switch (path) {
            case "/api/send": {
                User to = users.get((int) num(in.get("to")));
                String body = in.getOrDefault("body", "");
                if (to == null) return "!no such user";
                Msg m = new Msg();
                m.mid = nextMid++; m.from = me.id; m.to = to.id;
                msgs.add(m);
                send(to, "{\"t\":\"msg\",\"from\":" + me.id + ",\"name\":" + str(me.name) + ",\"av\":" + str(me.av)
                    + ",\"body\":" + str(body) + ",\"kind\":" + str(in.getOrDefault("kind", "")) + ",\"sid\":" + num(in.get("sid"))
                    + ",\"mid\":" + m.mid);
                return "{\"mid\":" + m.mid + "}";
            }
            case "/api/read":
                // the reader's own streams clear that chat's notification
                send(me, "{\"t\":\"seen\",\"from\":" + num(in.get("to")));
                return "{}";
            case "/api/delete": {
                long mid = num(in.get("mid"));
                Msg m = null;
                for (Msg k : msgs) if (k.mid == mid && k.from == me.id) m = k;
                if (m == null) return "!no such message";
                // last: no later message of the same chat remains
                boolean last = true;
                for (Msg k : msgs) if (k.mid > mid && k.from == m.from && k.to == m.to) last = false;
                msgs.remove(m);
                send(users.get(m.to), "{\"t\":\"del\",\"from\":" + me.id + ",\"mid\":" + mid + ",\"last\":" + last);
                return "{}";
            }
            case "/api/call/ring": {
                User to = users.get((int) num(in.get("to")));
                if (to == null) return "!no such user";
                String room = in.getOrDefault("room", "r" + me.id + "_" + to.id);
                calls.put(room, new int[]{me.id, to.id});
                send(to, "{\"t\":\"ring\",\"from\":" + me.id + ",\"name\":" + str(me.name) + ",\"av\":" + str(me.av)
                    + ",\"video\":" + "true".equals(in.get("video")) + ",\"room\":" + str(room));
                return "{\"room\":" + str(room) + "}";
            }
            case "/api/call/decline":
            case "/api/call/hangup": {
                // the room given, else every call this user is in
                String room = in.get("room");
                for (Iterator<Map.Entry<String, int[]>> it = calls.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, int[]> e = it.next();
                    int[] c = e.getValue();
                    if ((room == null || room.equals(e.getKey())) && (c[0] == me.id || c[1] == me.id)) {
                        it.remove();
                        send(users.get(c[0] == me.id ? c[1] : c[0]), "{\"t\":\"cancel\",\"from\":" + me.id);
                    }
                }
                return "{}";
            }
        }
        return null;
    }

    // an event to every stream of a user; each gets the time it was sent
    static void send(User u, String open) {
        if (u == null) return;
        byte[] b = ("data: " + open + ",\"ts\":" + System.currentTimeMillis() + "}\n\n").getBytes(StandardCharsets.UTF_8);
        for (OutputStream o : u.streams) {
            try { synchronized (o) { o.write(b); o.flush(); } } catch (IOException e) { u.streams.remove(o); }
        }
    }

    static void events(HttpExchange x, User me) throws IOException {
        x.getResponseHeaders().set("content-type", "text/event-stream");
        x.sendResponseHeaders(200, 0);
        OutputStream o = x.getResponseBody();
        me.streams.add(o);
        synchronized (o) { o.write(": hello\n\n".getBytes()); o.flush(); }
        try {
            while (me.streams.contains(o)) {
                Thread.sleep(20000);
                synchronized (o) { o.write(": ping\n\n".getBytes()); o.flush(); }
            }
        } catch (Exception e) {
            me.streams.remove(o);
        }
        x.close();
    }

    static void reply(HttpExchange x, int code, String type, Object body) throws IOException {
        byte[] b = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("content-type", type);
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    static long num(String v) {
        try { return v == null ? 0 : Long.parseLong(v); } catch (NumberFormatException e) { return 0; }
    }

    static String str(String v) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : v.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    // a flat JSON object: string, number and boolean values
    static final Pattern PAIR = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");
    static Map<String, String> parse(String json) {
        Map<String, String> m = new HashMap<>();
        Matcher k = PAIR.matcher(json);
        while (k.find()) m.put(k.group(1), k.group(2) != null ? unescape(k.group(2)) : k.group(3));
        return m;
    }

    static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') { sb.append(c); continue; }
            char n = s.charAt(++i);
            switch (n) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u': sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: sb.append(n);
            }
        }
        return sb.toString();
    }

    static final String PAGE = "<!doctype html><html><head><meta charset=utf-8>"
        + "<meta name=viewport content='width=device-width'><title>LS Chat</title></head><body>"
        + "<h1>LS Chat</h1><p>Token: <input id=tok> <button id=in onclick=\"lcNative.login(tok.value)\">Log in</button>"
        + " <button id=out onclick=\"lcNative.login('')\">Log out</button></p></body></html>";
}
