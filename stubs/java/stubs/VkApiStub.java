/*
 * Stand-in for the VK API server (api.vk.com, API 5.21) and its long poll server, which can't be
 * reached here. It loads its users, friend lists and messages from a seed file (stubs/seed.json,
 * or the path in -Dstub.seed), keeps them in memory and computes every answer from the calls.
 *
 * It listens on 127.0.0.1 (port -Dstub.port) as an HTTPS proxy: the JVM's https.proxyHost and
 * https.proxyPort point at it, it answers "CONNECT api.vk.com:443" and plays api.vk.com over TLS
 * with the key in target/stub.p12 (made by stubs/keys.sh), which javax.net.ssl.trustStore trusts.
 * A direct TLS connection to the same port plays the long poll server (/im), which, like the API,
 * has no plain HTTP; plain HTTP there serves placeholder photos.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class VkApiStub {
    private static VkApiStub instance;

    private final int port = Integer.getInteger("stub.port", 18443);
    private final String host = "127.0.0.1:" + port;
    private SSLContext tls;

    private final Map<Long, JSONObject> users = new LinkedHashMap<>();
    private final Map<Long, List<Long>> friends = new HashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, Long> pollKeys = new HashMap<>();
    private final List<Object[]> events = new ArrayList<>();
    private long ts = 1000;
    private int nextId;
    /** Every call, in order, as "method name=value ...": what the app asked of the server. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Starts the stand-in once per JVM class loader and loads the seed anew on every call. Tokens
     * given out stay valid, as they would on the server.
     */
    public static synchronized VkApiStub start() throws Exception {
        if (instance == null) {
            VkApiStub stub = new VkApiStub();
            stub.listen();
            instance = stub;
        }
        instance.load();
        return instance;
    }

    private void listen() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);

        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        final Socket socket = server.accept();
                        daemon(new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "vk-stub");
        thread.setDaemon(true);
        thread.start();
    }

    private synchronized void load() throws IOException, JSONException {
        String path = System.getProperty("stub.seed", "stubs/seed.json");
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        JSONObject seed = new JSONObject(text.replace("{host}", host));
        users.clear();
        friends.clear();
        messages.clear();
        events.clear();
        calls.clear();
        // like a restarted server: waiting long polls end, and their keys are no longer known
        pollKeys.clear();
        notifyAll();
        long now = now();
        JSONArray list = seed.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject user = list.getJSONObject(i);
            user.put("last_seen", now - user.optLong("last_seen_ago"));
            user.remove("last_seen_ago");
            users.put(user.getLong("id"), user);
            List<Long> ids = new ArrayList<>();
            JSONArray seedFriends = user.optJSONArray("friends");
            for (int j = 0; seedFriends != null && j < seedFriends.length(); j++)
                ids.add(seedFriends.getLong(j));
            friends.put(user.getLong("id"), ids);
            user.remove("friends");
        }
        list = seed.getJSONArray("messages");
        nextId = 1;
        for (int i = 0; i < list.length(); i++) {
            JSONObject message = list.getJSONObject(i);
            message.put("id", nextId++);
            message.put("date", now - message.optLong("ago"));
            message.remove("ago");
            messages.add(message);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A token for a seeded user, as the sign-in page hands it out. */
    public synchronized String token(long userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return token;
    }

    // ---- HTTP -----------------------------------------------------------------------------------

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            int first = in.read();
            if (first == 0x16) {
                // a TLS handshake: api.vk.com through a CONNECT tunnel, or the long poll server's https
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, new ByteArrayInputStream(new byte[]{0x16}), true);
                // TLS 1.2, as Ion's handshake on the JDK's engine stalls now and then under TLS 1.3
                ssl.setEnabledProtocols(new String[]{"TLSv1.2"});
                socket = ssl;
                in = socket.getInputStream();
            } else {
                in = new SequenceInputStream(new ByteArrayInputStream(new byte[]{(byte) first}), in);
            }
            String[] request = line(in).split(" ");
            Map<String, String> headers = headers(in);
            if ("CONNECT".equals(request[0])) {
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                // the tunnel starts with the TLS handshake of api.vk.com
                serve(socket);
            } else {
                respond(socket, request, headers, in);
            }
        } catch (Exception e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            if (c != '\r')
                line.append((char) c);
        if (c == -1 && line.length() == 0)
            throw new IOException("closed");
        return line.toString();
    }

    private static Map<String, String> headers(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (String line = line(in); line.length() > 0; line = line(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        return headers;
    }

    private void respond(Socket socket, String[] request, Map<String, String> headers, InputStream in) throws Exception {
        String target = request[1];
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        Map<String, String> params = new HashMap<>();
        if (target.contains("?"))
            form(target.substring(target.indexOf('?') + 1), params);
        int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
        byte[] body = new byte[length];
        for (int read = 0; read < length; )
            read += in.read(body, read, length - read);
        form(new String(body, StandardCharsets.UTF_8), params);

        byte[] answer;
        String type = "application/json; charset=utf-8";
        if (path.startsWith("/method/")) {
            answer = call(path.substring("/method/".length()), params).toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/im") && socket instanceof SSLSocket) {
            answer = poll(params).toString().getBytes(StandardCharsets.UTF_8);
        } else {
            answer = image(path);
            type = "image/png";
        }
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + answer.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(answer);
        out.flush();
    }

    private static void form(String text, Map<String, String> params) throws IOException {
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** A plain square in a colour of its own for each photo or sticker path. */
    private static byte[] image(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.9f));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- API methods ----------------------------------------------------------------------------

    /** Answers one API call as {"response": ...} or {"error": {...}}. */
    public synchronized JSONObject call(String method, Map<String, String> p) throws JSONException {
        StringBuilder call = new StringBuilder(method);
        for (Map.Entry<String, String> param : new TreeMap<>(p).entrySet())
            if (!param.getKey().matches("access_token|v|lang|https|sig"))
                call.append(' ').append(param.getKey()).append('=').append(param.getValue());
        calls.add(call.toString());
        Long me = tokens.get(p.get("access_token"));
        if (me == null)
            return error(5, "User authorization failed: invalid access_token");
        Object response;
        switch (method) {
            case "users.get":
                JSONArray found = new JSONArray();
                String ids = p.containsKey("user_ids") ? p.get("user_ids") : String.valueOf(me);
                for (String id : ids.split(","))
                    if (id.trim().length() > 0 && users.containsKey(Long.parseLong(id.trim())))
                        found.put(user(Long.parseLong(id.trim()), p.get("fields")));
                response = found;
                break;
            case "friends.get":
                // Items here are always user objects with names, even when fields is absent,
                // whereas VK returns bare user ids in items when no fields are asked for.
                List<Long> list = new ArrayList<>(friends.get(me));
                if ("name".equals(p.get("order")))
                    Collections.sort(list, (a, b) -> name(a).compareTo(name(b)));
                JSONArray items = new JSONArray();
                for (long id : list)
                    items.put(user(id, p.get("fields")));
                response = new JSONObject().put("count", items.length()).put("items", items);
                break;
            case "messages.getDialogs":
                // Any offset parameter is ignored, so every call starts at the newest dialog,
                // whereas VK skips that many dialogs before counting.
                response = dialogs(me, number(p, "count", 20), number(p, "preview_length", 0));
                break;
            case "messages.getHistory":
                long peer = Long.parseLong(p.get("user_id"));
                if (!users.containsKey(peer))
                    return error(100, "One of the parameters specified was missing or invalid: user_id is invalid");
                // Only count is honoured here: offset and rev are ignored, so the page always
                // starts at the newest message and runs newest first, whereas VK pages by offset
                // and gives oldest first when rev is 1.
                List<JSONObject> history = history(me, peer);
                JSONArray page = new JSONArray();
                for (int i = 0; i < history.size() && i < number(p, "count", 20); i++)
                    page.put(view(history.get(i), me, 0));
                response = new JSONObject().put("count", history.size()).put("items", page);
                break;
            case "messages.send":
                return send(me, p);
            case "messages.markAsRead":
                for (String id : p.get("message_ids").split(","))
                    for (JSONObject m : messages)
                        if (m.getInt("id") == Integer.parseInt(id.trim()) && m.getLong("to") == me && m.getInt("read_state") == 0) {
                            m.put("read_state", 1);
                            event(m.getLong("from"), new JSONArray().put(7).put(me).put(m.getInt("id")));
                            event(me, new JSONArray().put(6).put(m.getLong("from")).put(m.getInt("id")));
                        }
                response = 1;
                break;
            case "messages.setActivity":
                if ("typing".equals(p.get("type")))
                    event(Long.parseLong(p.get("user_id")), new JSONArray().put(61).put(me).put(1));
                response = 1;
                break;
            case "messages.getLastActivity":
                JSONObject user = users.get(Long.parseLong(p.get("user_id")));
                if (user == null)
                    return error(100, "One of the parameters specified was missing or invalid: user_id is invalid");
                response = new JSONObject().put("online", user.optInt("online")).put("time", user.getLong("last_seen"));
                break;
            case "account.setOnline":
                // Online is only ever set to 1 here and never goes back to 0, whereas VK marks a
                // user offline again after a while without activity.
                JSONObject self = users.get(me);
                boolean wasOnline = self.optInt("online") == 1;
                self.put("online", 1).put("last_seen", now());
                for (Map.Entry<Long, List<Long>> entry : friends.entrySet())
                    if (!wasOnline && entry.getValue().contains(me))
                        event(entry.getKey(), new JSONArray().put(8).put(-me).put(7));
                response = 1;
                break;
            case "messages.getLongPollServer":
                String key = UUID.randomUUID().toString().replace("-", "");
                pollKeys.put(key, me);
                response = new JSONObject().put("key", key).put("server", host + "/im").put("ts", ts);
                break;
            case "stats.trackVisitor":
                response = 1;
                break;
            default:
                return error(3, "Unknown method passed");
        }
        return new JSONObject().put("response", response);
    }

    /**
     * request_params is always an empty array here, whereas VK lists the parameters of the failed
     * request in it.
     */
    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message)
                .put("request_params", new JSONArray()));
    }

    private static int number(Map<String, String> p, String name, int otherwise) {
        return p.containsKey(name) ? Integer.parseInt(p.get(name)) : otherwise;
    }

    private String name(long id) {
        JSONObject user = users.get(id);
        return user.optString("first_name") + " " + user.optString("last_name");
    }

    private JSONObject user(long id, String fields) throws JSONException {
        JSONObject seed = users.get(id);
        JSONObject user = new JSONObject().put("id", id).put("first_name", seed.getString("first_name"))
                .put("last_name", seed.getString("last_name"));
        for (String field : (fields == null ? "" : fields).split(",")) {
            field = field.trim();
            if (field.startsWith("photo_"))
                user.put(field, seed.getString("photo"));
            else if (field.equals("online")) {
                user.put("online", seed.optInt("online"));
                if (seed.optInt("online") == 1 && seed.optInt("online_mobile") == 1)
                    user.put("online_mobile", 1);
            } else if (seed.has(field) && !field.equals("last_seen"))
                user.put(field, seed.get(field));
        }
        return user;
    }

    /** The message as the API shows it to viewer; a preview cuts the body to that many chars. */
    private JSONObject view(JSONObject m, long viewer, int preview) throws JSONException {
        boolean out = m.getLong("from") == viewer;
        String body = m.optString("body");
        if (preview > 0 && body.length() > preview)
            body = body.substring(0, preview);
        JSONObject message = new JSONObject().put("id", m.getInt("id")).put("date", m.getLong("date"))
                .put("out", out ? 1 : 0).put("user_id", out ? m.getLong("to") : m.getLong("from"))
                .put("read_state", m.getInt("read_state")).put("title", " ... ").put("body", body);
        if (m.has("attachments"))
            message.put("attachments", m.getJSONArray("attachments"));
        if (m.has("fwd_messages"))
            message.put("fwd_messages", m.getJSONArray("fwd_messages"));
        return message;
    }

    /** The messages between me and peer, newest first. */
    private List<JSONObject> history(long me, long peer) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            JSONObject m = messages.get(i);
            if ((m.getLong("from") == me && m.getLong("to") == peer) || (m.getLong("from") == peer && m.getLong("to") == me))
                list.add(m);
        }
        Collections.sort(list, (a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
        return list;
    }

    private JSONObject dialogs(long me, int count, int preview) throws JSONException {
        List<Long> peers = new ArrayList<>();
        for (JSONObject m : messages) {
            long peer = m.getLong("from") == me ? m.getLong("to") : m.getLong("to") == me ? m.getLong("from") : 0;
            if (peer != 0 && !peers.contains(peer))
                peers.add(peer);
        }
        List<JSONObject> latest = new ArrayList<>();
        for (long peer : peers)
            latest.add(history(me, peer).get(0));
        Collections.sort(latest, (a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
        JSONArray items = new JSONArray();
        for (int i = 0; i < latest.size() && i < count; i++)
            items.put(new JSONObject().put("message", view(latest.get(i), me, preview)));
        return new JSONObject().put("count", latest.size()).put("items", items);
    }

    private JSONObject send(long me, Map<String, String> p) throws JSONException {
        long to = Long.parseLong(p.get("user_id"));
        String text = p.containsKey("message") ? p.get("message") : "";
        JSONObject message = new JSONObject().put("from", me).put("to", to).put("body", text).put("read_state", 0);
        if (p.containsKey("sticker_id")) {
            String url = "http://" + host + "/sticker/" + p.get("sticker_id") + ".png";
            message.put("attachments", new JSONArray().put(new JSONObject().put("type", "sticker").put("sticker",
                    new JSONObject().put("id", Integer.parseInt(p.get("sticker_id"))).put("product_id", 1)
                            .put("photo_64", url).put("photo_128", url).put("photo_256", url))));
        } else if (p.containsKey("attachment")) {
            Matcher photo = Pattern.compile("photo(-?\\d+)_(\\d+)").matcher(p.get("attachment"));
            if (!photo.matches())
                return error(100, "One of the parameters specified was missing or invalid: attachment is invalid");
            String url = "http://" + host + "/photo/" + photo.group(1) + "_" + photo.group(2) + ".png";
            message.put("attachments", new JSONArray().put(new JSONObject().put("type", "photo").put("photo",
                    new JSONObject().put("id", Long.parseLong(photo.group(2))).put("owner_id", Long.parseLong(photo.group(1)))
                            .put("photo_75", url).put("photo_130", url).put("photo_604", url))));
        } else if (text.length() == 0) {
            return error(100, "One of the parameters specified was missing or invalid: message is empty");
        }
        if (!users.containsKey(to))
            return error(100, "One of the parameters specified was missing or invalid: user_id is invalid");
        int id = nextId++;
        message.put("id", id).put("date", now());
        messages.add(message);
        int friend = friends.get(to).contains(me) ? 32 : 0;
        event(to, new JSONArray().put(4).put(id).put(1 | friend).put(me).put(message.getLong("date")).put(" ... ").put(text));
        friend = friends.get(me).contains(to) ? 32 : 0;
        event(me, new JSONArray().put(4).put(id).put(1 | 2 | friend).put(to).put(message.getLong("date")).put(" ... ").put(text));
        return new JSONObject().put("response", id);
    }

    // ---- long poll ------------------------------------------------------------------------------

    private void event(long user, JSONArray update) {
        events.add(new Object[]{++ts, user, update});
        notifyAll();
    }

    /** Answers one long poll request (act=a_check): the updates for that key after ts. */
    public synchronized JSONObject poll(Map<String, String> p) throws JSONException, InterruptedException {
        Long me = pollKeys.get(p.get("key"));
        // A key is unknown only when it was never given out or when load has run since; VK also
        // answers failed 1 with a fresh ts when ts is too old, which never happens here because
        // every event stays in events until the next load.
        if (me == null)
            return new JSONObject().put("failed", 2);
        long since = Long.parseLong(p.get("ts"));
        long until = System.currentTimeMillis() + 1000L * number(p, "wait", 25);
        JSONArray updates = new JSONArray();
        while (true) {
            if (!pollKeys.containsKey(p.get("key")))
                return new JSONObject().put("failed", 2);
            for (Object[] e : events)
                if ((Long) e[0] > since && (Long) e[1] == (long) me)
                    updates.put(e[2]);
            long left = until - System.currentTimeMillis();
            if (updates.length() > 0 || left <= 0)
                return new JSONObject().put("ts", ts).put("updates", updates);
            wait(left);
        }
    }
}
