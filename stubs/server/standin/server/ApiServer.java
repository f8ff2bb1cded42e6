// Stand-in for the app's REST server (not available): a small working replacement run on localhost, state in memory.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer implements HttpHandler {
    static final String API = "/symfony2-secured-rest-api/web/app_dev.php/v1/";
    static final String UPLOADS = "/symfony2-secured-rest-api/src/uploads/";
    static final List<String> OPEN = Arrays.asList("authenticate", "agent/inscri/create", "agent/inscri/confirm");
    static final List<String> GETS = Arrays.asList("alert/see/{id}", "commentaire/{id}/show");
    static final List<String> POSTS = Arrays.asList("authenticate", "agent/inscri/create", "agent/inscri/confirm",
            "agent/show/{id}", "agent/updatePos", "agent/updateSlogan", "alert/create", "alert/detail", "alert/show",
            "alert/history/{id}", "alert/confirm", "like/create", "commentaire/create");

    static class Agent {
        int id;
        String username, num, password, fb, device, code, slogan = "pas de slogan";
        boolean confirmed;
        double lat, lng;
    }

    static class Alert {
        int id, fm;
        Agent agent;
        double lat, lng;
        String type, adresse, date, description = "", photo = "";
        Set<Integer> likes = new HashSet<>(), confirms = new HashSet<>();
        JSONArray comments = new JSONArray();
    }

    static class Fail extends RuntimeException {
        int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private HttpServer server;
    private ExecutorService pool;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Agent> byName = new HashMap<>();
    private final Map<Integer, Agent> agents = new HashMap<>();
    private final Map<String, Agent> tokens = new HashMap<>();
    private final Map<Integer, Alert> alerts = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();

    public static ApiServer start(int port) throws IOException {
        ApiServer s = new ApiServer();
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.createContext("/", s);
        s.pool = Executors.newCachedThreadPool();
        s.server.setExecutor(s.pool);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String type = "application/json; charset=utf-8";
        int status = 200;
        byte[] out;
        try {
            if (path.startsWith(UPLOADS)) {
                out = photo(path.substring(UPLOADS.length()));
                type = "image/jpeg";
            } else {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                InputStream in = ex.getRequestBody();
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; )
                    buf.write(b, 0, n);
                String body = buf.toString("UTF-8").trim();
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                out = call(ex.getRequestMethod(), path, auth, body.isEmpty() ? new JSONObject() : new JSONObject(body)).getBytes("UTF-8");
            }
        } catch (Fail e) {
            status = e.code;
            out = error(e.getMessage());
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
            out = error("bad request: " + e.getMessage());
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    static byte[] error(String message) throws IOException {
        try {
            return new JSONObject().put("error", message).toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    synchronized byte[] photo(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (!uploads.containsKey(name) || !path.equals(uploadPath(name)))
            throw new Fail(404, "no such upload");
        return uploads.get(name);
    }

    // the folders the app builds: each pair of characters of the name without its ".jpeg", then the name
    static String uploadPath(String name) {
        String p = "";
        for (int y = 0; y < name.length() - 5; y += 2)
            p += name.charAt(y) + "" + name.charAt(y + 1) + "/";
        return p + name;
    }

    synchronized String call(String method, String path, String auth, JSONObject in) throws JSONException {
        if (!path.startsWith(API))
            throw new Fail(404, "not found");
        String[] seg = path.substring(API.length()).split("/");
        String id = null;
        for (int i = 0; i < seg.length; i++)
            if (seg[i].matches("\\d+")) {
                id = seg[i];
                seg[i] = "{id}";
            }
        String route = String.join("/", seg);
        if (!GETS.contains(route) && !POSTS.contains(route))
            throw new Fail(404, "not found");
        if (!method.equals(GETS.contains(route) ? "GET" : "POST"))
            throw new Fail(405, "method not allowed");
        Agent me = null;
        if (!OPEN.contains(route)) {
            me = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
            if (me == null)
                throw new Fail(401, "invalid token");
        }
        JSONObject res = new JSONObject();
        Agent a;
        Alert al;
        switch (route) {
            case "authenticate":
                a = byName.get(in.optString("username"));
                if (a == null || !a.confirmed || !a.password.equals(in.optString("password")))
                    throw new Fail(401, "bad credentials");
                String token = hex(16);
                tokens.put(token, a);
                return res.put("token", token).toString();
            case "agent/inscri/create":
                String name = in.getString("username");
                a = byName.get(name);
                if (a != null && a.confirmed)
                    throw new Fail(409, "username already taken");
                if (a == null) {
                    a = new Agent();
                    a.id = agents.size() + 1;
                    agents.put(a.id, a);
                    byName.put(name, a);
                }
                a.username = name;
                a.num = in.getString("num");
                a.password = in.getString("password");
                a.fb = in.optString("fb");
                a.device = in.optString("device");
                a.lat = in.optDouble("lat", 0);
                a.lng = in.optDouble("lng", 0);
                a.code = String.valueOf(1000 + random.nextInt(9000));
                return res.put("agent", new JSONObject().put("nb_confirmation", a.code)).toString();
            case "agent/inscri/confirm":
                a = byName.get(in.optString("username"));
                if (a == null || !a.code.equals(in.optString("numConfirmation")))
                    throw new Fail(400, "wrong confirmation code");
                a.confirmed = true;
                a.device = in.optString("device", a.device);
                a.lat = in.optDouble("lat", a.lat);
                a.lng = in.optDouble("lng", a.lng);
                return res.put("agent", new JSONObject().put("id", a.id).put("username", a.username).put("slogan", a.slogan)).toString();
            case "agent/show/{id}":
                a = agent(id);
                JSONObject o = new JSONObject().put("username", a.username).put("slogan", a.slogan).put("badges", badges(a));
                return res.put("agent", new JSONArray().put(o)).toString();
            case "agent/updatePos":
                a = agent(in.getString("agentId"));
                a.lat = in.getDouble("lat");
                a.lng = in.getDouble("lng");
                break;
            case "agent/updateSlogan":
                agent(in.getString("agentId")).slogan = in.getString("slogan");
                break;
            case "alert/create":
                al = new Alert();
                al.agent = agent(in.getString("agentId"));
                al.lat = in.getDouble("lat");
                al.lng = in.getDouble("lng");
                al.adresse = in.getString("adresse");
                al.type = in.getString("type");
                al.date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
                al.agent.lat = in.optDouble("latA", al.agent.lat);
                al.agent.lng = in.optDouble("lngA", al.agent.lng);
                al.id = alerts.size() + 1;
                alerts.put(al.id, al);
                return res.put("Alert", new JSONObject().put("id_alert", al.id)).toString();
            case "alert/detail":
                al = alert(in.getString("alertId"));
                al.description = in.optString("description");
                al.fm = in.optInt("fm");
                String photo = in.optString("photo");
                if (!photo.isEmpty()) {
                    al.photo = hex(16) + ".jpeg";
                    uploads.put(al.photo, Base64.getMimeDecoder().decode(photo));
                }
                break;
            case "alert/show":
                double lat = in.getDouble("lat"), lng = in.getDouble("lng");
                int asker = agent(in.getString("agentId")).id;
                JSONArray list = new JSONArray();
                for (Alert x : alerts.values())
                    if (Math.abs(x.lat - lat) <= 0.05 && Math.abs(x.lng - lng) <= 0.05)
                        list.put(item(x, asker));
                return res.put("alerts", list.length() == 0 ? "not found" : list).toString();
            case "alert/see/{id}":
                return res.put("alerts", new JSONArray().put(item(alert(id), me.id))).toString();
            case "alert/history/{id}":
                a = agent(id);
                JSONArray mine = new JSONArray();
                for (Alert x : alerts.values())
                    if (x.agent == a)
                        mine.put(item(x, a.id));
                if (mine.length() == 0)
                    throw new Fail(404, "no alert");
                return res.put("alerts", mine).toString();
            case "alert/confirm":
                al = alert(in.getString("alertId"));
                a = agent(in.getString("agentId"));
                if (a != al.agent)
                    al.confirms.add(a.id);
                return res.put("etat", etat(al)).toString();
            case "like/create":
                al = alert(in.getString("alertId"));
                al.likes.add(agent(in.getString("agentId")).id);
                return res.put("nb_like", al.likes.size()).toString();
            case "commentaire/create":
                al = alert(in.getString("alertId"));
                agent(in.getString("agentId"));
                al.comments.put(new JSONObject().put("username", in.getString("username")).put("text", in.getString("text"))
                        .put("date_heure", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date())));
                break;
            case "commentaire/{id}/show":
                return res.put("comments", alert(id).comments).toString();
        }
        return res.toString();
    }

    Agent agent(String id) {
        Agent a = agents.get(Integer.parseInt(id.trim()));
        if (a == null || !a.confirmed)
            throw new Fail(404, "unknown agent " + id);
        return a;
    }

    Alert alert(String id) {
        Alert al = alerts.get(Integer.parseInt(id.trim()));
        if (al == null)
            throw new Fail(404, "unknown alert " + id);
        return al;
    }

    static int etat(Alert al) {
        return Math.min(3, al.confirms.size());
    }

    int badges(Agent a) {
        int n = 0;
        for (Alert x : alerts.values())
            if (x.agent == a && etat(x) == 3)
                n++;
        return Math.min(3, n);
    }

    JSONObject item(Alert al, int asker) throws JSONException {
        JSONObject a = new JSONObject().put("id_alert", al.id).put("lattitude", al.lat).put("longitude", al.lng)
                .put("type", al.type).put("adresse", al.adresse).put("date_heure", al.date).put("etat", etat(al))
                .put("nb_like", al.likes.size()).put("description", al.description).put("fixe_mobile", al.fm)
                .put("photo", new JSONObject().put("path", al.photo));
        return new JSONObject().put("username", al.agent.username).put("slogan", al.agent.slogan)
                .put("badges", badges(al.agent)).put("liker", al.likes.contains(asker)).put("alert", a);
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        String s = "";
        for (byte x : b)
            s += String.format("%02x", x);
        return s;
    }
}
