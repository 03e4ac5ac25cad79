/*
 * Stand-in for the app's PHP backend, on the JDK alone: users, sessions (cookie "sid"), CSRF
 * tokens, chats and messages live in memory. The streamed reply of chat.php stands in for the
 * cloud language model and is made from the user's message.
 * Run: java stubs/Backend.java [port] [version code that version.json announces]
 */
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import java.util.stream.Collectors;

public class Backend {
    /** The app's own versionCode (AndroidManifest.xml): by default no update is offered. */
    public static volatile int versionCode = 4;

    static class Session { final String csrf = UUID.randomUUID().toString(); String user; }
    record Chat(int id, String user, String title, List<String[]> msgs) {}

    static final Map<String, Session> sessions = new HashMap<>();
    static final Map<String, String> users = new HashMap<>();
    static final Map<Integer, Chat> chats = new TreeMap<>(Comparator.reverseOrder());   // newest first
    static int nextChat = 1;
    static final Set<String> OPEN = Set.of("csrf.php", "check_auth.php", "login.php", "register.php", "version.json");

    public static void main(String[] args) throws IOException {
        if (args.length > 1) versionCode = Integer.parseInt(args[1]);
        HttpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend on http://127.0.0.1:" + s.getAddress().getPort());
    }

    /** Starts on 127.0.0.1 (port 0: a free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.setExecutor(Executors.newCachedThreadPool());
        s.createContext("/", x -> {
            try { synchronized (Backend.class) { handle(x); } } catch (Exception e) { e.printStackTrace(); } finally { x.close(); }
        });
        s.start();
        return s;
    }

    static void handle(HttpExchange x) throws IOException {
        String name = x.getRequestURI().getPath().replaceAll(".*/", "");
        String sid = Optional.ofNullable(x.getRequestHeaders().getFirst("Cookie")).stream()
            .flatMap(c -> Arrays.stream(c.split(";\\s*"))).filter(c -> c.startsWith("sid="))
            .map(c -> c.substring(4)).filter(sessions::containsKey).findFirst().orElse(null);
        if (sid == null) {
            sessions.put(sid = UUID.randomUUID().toString(), new Session());
            x.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/; HttpOnly");
        }
        Session s = sessions.get(sid);
        boolean post = x.getRequestMethod().equals("POST");
        String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
        if (post && !s.csrf.equals(x.getRequestHeaders().getFirst("X-CSRF-Token"))) { send(x, 403, err("CSRF 校验失败")); return; }
        if (!OPEN.contains(name) && s.user == null) { send(x, 401, err("请先登录")); return; }
        Map<String, String> q = form(name.equals("chat.php") ? null : post ? body : x.getRequestURI().getRawQuery());
        String user = q.getOrDefault("username", "").trim(), pass = q.getOrDefault("password", "");
        Chat c = chat(s, q.get("chat_id"));
        switch (name) {
            case "csrf.php" -> send(x, 200, "{\"csrf_token\":" + str(s.csrf) + "}");
            case "check_auth.php" -> send(x, 200, "{\"logged_in\":" + (s.user != null) + ",\"username\":" + str(Objects.toString(s.user, "")) + "}");
            case "register.php", "login.php" -> {
                if (user.isEmpty() || pass.isEmpty()) { send(x, 400, err("用户名和密码不能为空")); return; }
                if (name.equals("register.php")) {
                    if (users.putIfAbsent(user, pass) != null) { send(x, 400, err("用户名已被占用")); return; }
                } else if (!pass.equals(users.get(user))) { send(x, 400, err("用户名或密码错误")); return; }
                s.user = user;
                send(x, 200, "{\"username\":" + str(user) + "}");
            }
            case "logout.php" -> { s.user = null; send(x, 200, "{}"); }
            case "clear_history.php" -> { chats.values().removeIf(k -> k.user.equals(s.user)); send(x, 200, "{}"); }
            case "chats.php" -> send(x, 200, "{\"chats\":[" + chats.values().stream().filter(k -> k.user.equals(s.user))
                .map(k -> "{\"id\":" + k.id + ",\"title\":" + str(k.title) + "}").collect(Collectors.joining(",")) + "]}");
            case "history.php" -> send(x, c == null ? 404 : 200, c == null ? err("会话不存在") : "{\"messages\":[" + c.msgs.stream()
                .map(m -> "{\"role\":" + str(m[0]) + ",\"content\":" + str(m[1]) + ",\"ts\":" + m[2] + "}").collect(Collectors.joining(",")) + "]}");
            case "delete_chat.php" -> { if (c != null) chats.remove(c.id); send(x, c == null ? 404 : 200, c == null ? err("会话不存在") : "{}"); }
            case "chat.php" -> chat(x, s, body);
            case "version.json" -> send(x, 200, "{\"version_code\":" + versionCode + ",\"version_name\":" + str("0.0." + versionCode)
                + ",\"url\":" + str("http://" + x.getRequestHeaders().getFirst("Host") + "/catgirl-" + versionCode + ".apk")
                + ",\"notes\":" + str("修了一些小问题") + "}");
            default -> send(x, 404, err("接口不存在"));
        }
    }

    /** chat.php: stores both messages and streams the reply in pieces, as server-sent events. */
    static void chat(HttpExchange x, Session s, String body) throws IOException {
        String message = field(body, "message"), id = field(body, "chat_id");
        Chat c = chat(s, id);
        if (message == null || message.isBlank()) { send(x, 400, err("消息不能为空")); return; }
        if (id != null && c == null) { send(x, 404, err("会话不存在")); return; }
        if (c == null) chats.put(nextChat, c = new Chat(nextChat++, s.user, message.substring(0, Math.min(20, message.length())), new ArrayList<>()));
        String now = "" + System.currentTimeMillis(), reply = "喵～你说「" + message + "」，浅白记住啦！";
        c.msgs.add(new String[] {"user", message, now});
        c.msgs.add(new String[] {"assistant", reply, now});
        x.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        x.sendResponseHeaders(200, 0);
        OutputStream out = x.getResponseBody();
        for (int i = 0; i < reply.length(); i += 4) {
            String piece = reply.substring(i, Math.min(reply.length(), i + 4));
            out.write(("data: {\"choices\":[{\"delta\":{\"content\":" + str(piece) + "}}]}\n\n").getBytes(UTF_8));
            out.flush();
        }
        out.write("data: [DONE]\n\n".getBytes(UTF_8));
    }

    static Chat chat(Session s, String id) {
        Chat c = id == null || !id.matches("\\d+") ? null : chats.get(Integer.parseInt(id));
        return c != null && c.user.equals(s.user) ? c : null;
    }

    static void send(HttpExchange x, int code, String json) throws IOException {
        byte[] b = json.getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
    }

    static String err(String m) { return "{\"message\":" + str(m) + "}"; }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), UTF_8), URLDecoder.decode(p.substring(i + 1), UTF_8));
        }
        return m;
    }

    /** A string or number field of a flat JSON object. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"((?:\\\\.|[^\"\\\\])*)\"|(-?\\d+))").matcher(json);
        if (!m.find()) return null;
        if (m.group(2) != null) return m.group(2);
        StringBuilder b = new StringBuilder();
        String v = m.group(1);
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '\\') {
                c = v.charAt(++i);
                if (c == 'u') { c = (char) Integer.parseInt(v.substring(i + 1, i + 5), 16); i += 4; }
                else c = switch (c) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; default -> c; };
            }
            b.append(c);
        }
        return b.toString();
    }

    static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else b.append(c < 0x20 ? String.format("\\u%04x", (int) c) : c);
        }
        return b.append('"').toString();
    }
}
