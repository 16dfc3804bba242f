/*
 * Stand-in, on this machine, for the three servers the app talks to:
 * - the backend: POST /RemoteAPI.aspx (form fields; the "action" field picks the job), its SSO pages
 *   (/sso/SAMLAuthRequestInit.aspx, /sso/idp, /Auth.aspx), web tab pages (/web/..) and images (/images/<name>.png);
 * - the NICE API: POST /api/nice/{requestCallback,rescheduleCallback,cancelScheduleCallback,talkAgent,sendMail}
 *   and the web chat page /nice/chat/chat.html;
 * - GMS: callback services /genesys/1/service/callback/<name> (POST start, GET /availability, PUT and DELETE /<id>),
 *   e-mail /genesys/1/service/email/<name>, chat /genesys/1/service/<id>/ixn/chat/.. and CometD /genesys/cometd.
 * Its state is seeded from data.json. /operator/.. lets a test or a person play the agent and read the state.
 */
package com.drarimex.contact.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {

    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    static final DateTimeFormatter DB_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter GMS_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter NICE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
    static final int SLOT_MINUTES = 15;

    private static StubServer running;

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final JsonObject data;
    private final Map<String, JsonObject> tokens = new HashMap<>();      // token issued by CheckLogin -> user
    private final Map<String, JsonObject> ssoTokens = new HashMap<>();   // token2 set by the SSO page -> user
    private final JsonObject state = new JsonObject();                   // history, bookings, calls, emails, surveys, logs
    private final List<byte[]> files = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger(1000);
    final Chats chats = new Chats(this);

    /** Thrown by a handler to answer with an HTTP error and a {"message": ..} body. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Request fields; a missing one reads as "". */
    static class Form extends HashMap<String, String> {
        /**
         * Only get is overridden, so getOrDefault and containsKey keep HashMap's behaviour:
         * getOrDefault still returns its default for a missing field, while get returns an empty
         * string where HashMap returns null.
         */
        @Override
        public String get(Object key) {
            String value = super.get(key);
            return value == null ? "" : value;
        }
    }

    private StubServer(int port) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/data.json")) {
            data = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (String list : new String[]{"history", "bookings", "calls", "emails", "surveys", "logs"})
            state.add(list, new JsonArray());
        for (JsonObject row : objects(data.getAsJsonArray("history")))
            list("history").add(with(row.deepCopy(), "id", newId(), "lastUpdate", str(row, "deviceDatetime")));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    public static synchronized StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        running = server;
        return server;
    }

    /** The backend address of the server started last, for the backend_url setting. */
    public static String url() {
        return running.self() + "/RemoteAPI.aspx";
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String self() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server on " + server.self() + ", backend " + url());
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("(.)/$", "$1");
            byte[] body = ex.getRequestBody().readAllBytes();
            Object reply;
            synchronized (this) {
                reply = route(ex, path, body);
            }
            if (reply instanceof Comet.Hold)
                reply = ((Comet.Hold) reply).await();
            if (reply instanceof byte[])
                send(ex, 200, "image/png", (byte[]) reply);
            else if (reply instanceof JsonElement)
                send(ex, 200, "application/json; charset=utf-8", json((JsonElement) reply).getBytes(StandardCharsets.UTF_8));
            else if (reply != null)
                send(ex, 200, reply.toString().startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8",
                        reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Fail f) {
            send(ex, f.code, "application/json; charset=utf-8", json(obj("message", f.getMessage(), "exception", "ServiceException")).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Serializes a reply, filling in this server's own address where data.json names it. */
    String json(JsonElement e) {
        return GSON.toJson(e).replace("{self}", self()).replace("{host}", "http://127.0.0.1")
                .replace("\"{port}\"", "" + getPort()).replace("{port}", "" + getPort());
    }

    private Object route(HttpExchange ex, String path, byte[] body) throws IOException {
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String gmsUser = ex.getRequestHeaders().getFirst("gms_user");
        Form f = parseQuery(ex.getRequestURI().getRawQuery());
        JsonObject parts = new JsonObject();
        if (contentType.startsWith("multipart/"))
            parts = multipart(body, contentType, f);
        else if (!contentType.startsWith("application/json"))
            f.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
        String[] seg = path.substring(1).split("/");

        if (path.equals("/RemoteAPI.aspx"))
            return backend(f.get("action"), f, parts);
        if (path.startsWith("/api/nice/"))
            return nice(seg[2], f);
        if (path.startsWith("/genesys/cometd"))
            return chats.comet.handle(gmsUser, body);
        if (path.startsWith("/genesys/1/service/callback/"))
            return gmsCallback(ex.getRequestMethod(), seg, f, gmsUser);
        if (path.startsWith("/genesys/1/service/email/"))
            return gmsEmail(seg[4], parts);
        if (path.startsWith("/genesys/1/service/"))
            return chats.service(seg, f, gmsUser);
        if (path.startsWith("/operator/"))
            return operator(ex.getRequestMethod(), seg, f);
        if (path.startsWith("/images/") && path.endsWith(".png"))
            return png(seg[1]);
        if (path.startsWith("/sso/") || path.equals("/Auth.aspx"))
            return sso(ex, path, f);
        if (path.startsWith("/web/") || path.equals("/nice/chat/chat.html"))
            return page(path, f);
        if (path.startsWith("/files/"))
            return file(ex, path.substring(7));
        throw new Fail(404, "No such resource: " + path);
    }

    static Form parseQuery(String query) {
        Form form = new Form();
        for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            form.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return form;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Fields of a multipart body go into form and (as lists) into the returned object; files are stored. */
    private JsonObject multipart(byte[] body, String contentType, Form form) {
        JsonObject fields = new JsonObject();
        JsonArray fileList = new JsonArray();
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        Pattern name = Pattern.compile("name=\"(.*?)\"(?=;\\s*filename=|\\s*$)", Pattern.MULTILINE);
        Pattern fileName = Pattern.compile("filename=\"([^\"]*)\"\\s*$", Pattern.MULTILINE);
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher n = name.matcher(split < 0 ? "" : part.substring(0, split));
            if (part.startsWith("--") || !n.find())
                continue;
            Matcher file = fileName.matcher(part.substring(0, split));
            byte[] content = part.substring(split + 4, Math.max(split + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
            if (file.find()) {
                files.add(content);
                fileList.add(obj("field", n.group(1), "name", file.group(1), "size", content.length, "url", "{self}/operator/files/" + (files.size() - 1)));
            } else {
                String value = new String(content, StandardCharsets.UTF_8);
                form.putIfAbsent(n.group(1), value);
                if (!fields.has(n.group(1)))
                    fields.add(n.group(1), new JsonArray());
                fields.getAsJsonArray(n.group(1)).add(value);
            }
        }
        fields.add("files", fileList);
        return fields;
    }

    // ---- state helpers ----

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** Sets name/value pairs on o (String, Number, Boolean or JsonElement values). */
    static JsonObject with(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    static JsonObject obj(Object... kv) {
        return with(new JsonObject(), kv);
    }

    static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array)
            list.add(e.getAsJsonObject());
        return list;
    }

    static JsonObject table(JsonElement rows) {
        if (rows != null && rows.isJsonArray())
            return obj("Table", rows);
        JsonArray one = new JsonArray(); // no row (an unknown login or SSO code) is an empty table
        if (rows != null)
            one.add(rows);
        return obj("Table", one);
    }

    JsonArray list(String name) {
        return state.getAsJsonArray(name);
    }

    String newId() {
        return "" + ids.incrementAndGet();
    }

    JsonObject find(JsonArray list, String field, String value) {
        for (JsonObject o : objects(list))
            if (str(o, field).equalsIgnoreCase(value))
                return o;
        return null;
    }

    JsonObject user(String token) {
        JsonObject user = tokens.get(token);
        if (user == null)
            throw new Fail(401, "Invalid or expired token");
        return user;
    }

    /** The organisation by name or e-mail domain ("" = the user's), if the user may see it. */
    JsonObject org(String name, JsonObject user) {
        String wanted = name.isEmpty() ? str(user, "organization") : name;
        for (JsonObject o : objects(data.getAsJsonArray("organizations")))
            if (str(o, "name").equalsIgnoreCase(wanted) || str(o, "domain").equalsIgnoreCase(wanted))
                return user == null || wanted.equalsIgnoreCase(str(user, "organization"))
                        || Arrays.asList(str(user, "dataAccessList").split(",")).contains(str(o, "name")) ? o : null;
        return null;
    }

    /**
     * The org's service definitions, each merged over the org's defaults, once per language the org offers
     * (R_Language its GMS code; past the first language, the ids and fallback ids end in "-" and that code).
     */
    static JsonArray services(JsonObject org) {
        JsonArray list = new JsonArray();
        List<JsonObject> languages = objects(org.getAsJsonArray("languages"));
        for (int i = 0; i < languages.size(); i++) {
            String code = str(languages.get(i), "GMS_Code");
            for (JsonObject s : objects(org.getAsJsonArray("services"))) {
                JsonObject merged = with(org.getAsJsonObject("serviceDefaults").deepCopy(), "select_Company", str(org, "name"));
                s.entrySet().forEach(e -> merged.add(e.getKey(), e.getValue()));
                merged.addProperty("R_Language", code);
                for (String id : new String[]{"serviceDefinitionID", "id", "fallbackId"})
                    if (i > 0 && !str(merged, id).isEmpty())
                        merged.addProperty(id, str(merged, id) + "-" + code);
                list.add(merged);
            }
        }
        return list;
    }

    JsonObject[] serviceByPath(String path) {
        for (JsonObject o : objects(data.getAsJsonArray("organizations")))
            for (JsonObject s : objects(services(o)))
                if (str(s, "path").equals(path))
                    return new JsonObject[]{o, s};
        throw new Fail(404, "Unknown service " + path);
    }

    static Instant parseTime(String s) {
        try {
            String t = s.trim().replace(' ', 'T');
            return t.endsWith("Z") ? Instant.parse(t) : LocalDateTime.parse(t).toInstant(ZoneOffset.UTC);
        } catch (Exception e) {
            return null;
        }
    }

    static String dbTime(String s) {
        Instant t = parseTime(s);
        return t == null ? s : DB_TIME.format(t);
    }

    /** Free places per slot start in [from, to): the service's opening days and hours in its location's time, less bookings. */
    Map<Instant, Integer> freeSlots(JsonObject org, JsonObject service, String key, Instant from, Instant to) {
        int offset = 0;
        for (JsonObject l : objects(org.getAsJsonArray("locations")))
            if (str(l, "location").equals(decode(str(service, "select_Location"))))
                offset = l.get("offsetHours").getAsInt() * 60 + l.get("offsetMinutes").getAsInt();
        List<String> days = Arrays.asList(str(service, "opening_days").replace(" ", "").split(","));
        LocalTime open = LocalTime.parse(str(service, "opening_time")), close = LocalTime.parse(str(service, "closing_time"));
        int capacity = service.has("capacity") ? service.get("capacity").getAsInt() : 1;
        Map<Instant, Integer> free = new LinkedHashMap<>();
        Instant t = from.truncatedTo(ChronoUnit.HOURS);
        for (; t.isBefore(to) && t.isBefore(from.plus(14, ChronoUnit.DAYS)); t = t.plus(SLOT_MINUTES, ChronoUnit.MINUTES)) {
            LocalDateTime local = LocalDateTime.ofInstant(t, ZoneOffset.UTC).plusMinutes(offset);
            if (t.isBefore(from) || t.isBefore(Instant.now()) || !days.contains("" + local.getDayOfWeek().getValue())
                    || local.toLocalTime().isBefore(open) || !local.toLocalTime().isBefore(close))
                continue;
            int left = capacity;
            for (JsonObject b : objects(list("bookings")))
                if (str(b, "key").equals(key) && str(b, "status").equals("BOOKED") && str(b, "start").equals(GMS_TIME.format(t)))
                    left--;
            if (left > 0)
                free.put(t, left);
        }
        return free;
    }

    boolean isFree(JsonObject[] orgService, String key, Instant start) {
        return start != null && freeSlots(orgService[0], orgService[1], key, start, start.plusSeconds(1)).containsKey(start);
    }

    JsonObject book(String key, Instant start, Form f, String phone) {
        JsonObject booking = obj("id", newId(), "key", key, "start", GMS_TIME.format(start), "status", "BOOKED", "email", f.get("email"),
                "phone", phone, "subject", f.get("subject"), "summary", f.get("userDataSummary"));
        list("bookings").add(booking);
        return booking;
    }

    JsonObject addHistory(JsonObject user, String org, String type, String success, String subject, String target,
                          String message, String requestId, String requestTime, Form f, String language, String deviceTime) {
        JsonObject row = obj("id", newId(), "email", str(user, "email"), "organization", org.isEmpty() ? str(user, "organization") : org,
                "phone", str(user, "phone"), "actionType", type, "status", "1".equals(success) ? "SUCCESS" : "FAILED", "subject", subject,
                "target", target, "msgContent", message, "genesysRequestID", requestId,
                "requestDateTime", dbTime(requestTime.isEmpty() ? deviceTime : requestTime), "deviceDatetime", dbTime(deviceTime),
                "lastUpdate", DB_TIME.format(Instant.now()), "location", f.get("location"), "R_Language", language, "customer", "android");
        list("history").add(row);
        return row;
    }

    private JsonObject ownHistory(JsonObject user, String id) {
        JsonObject row = find(list("history"), "id", id);
        if (row == null || !str(row, "email").equalsIgnoreCase(str(user, "email")))
            throw new Fail(404, "No history entry " + id);
        return row;
    }

    // ---- the backend ----

    private Object backend(String action, Form f, JsonObject parts) {
        JsonObject user = userByEmail(f.get("email"));
        switch (action) {
            case "GetCurrentAppVersion":
                return new JsonPrimitive(compareVersions(f.get("appVersion"), str(data, "currentAppVersion")) >= 0);
            case "CheckUrlBack": {
                // An organisation served from another site gets that site's address, here this server named by that site
                JsonObject org = org(f.get("organization"), null);
                return obj("urlBackend", org == null ? "" : self() + "/RemoteAPI.aspx" + (str(org, "site").isEmpty() ? "" : "?site=" + str(org, "site")));
            }
            case "ValidatePhoneEmail":
                if (user != null && !str(user, "ssoCode").isEmpty())
                    return obj("status", "SSO", "SSOCode", str(user, "ssoCode"));
                return obj("status", user != null && digits(f.get("fullPhone")).equals(str(user, "phone")) ? "OK" : "KO");
            case "CheckSSOCode":
                return table(find(data.getAsJsonArray("sso"), "SSOCode", f.get("ssoCode")));
            case "CheckLogin":
                return table(checkLogin(user, f));
            case "UpdateUserPhone":
                user = ssoTokens.get(f.get("token2"));
                if (user != null)
                    user.addProperty("phone", digits(f.get("fullPhone")));
                return user != null ? "1" : "0";
        }
        user = user(f.get("token"));
        JsonObject org = org(f.get("organization"), user);
        switch (action) {
            case "AddSurvey":
            case "AddLogActions": {
                JsonObject entry = obj("user", str(user, "email"));
                f.forEach((k, v) -> entry.addProperty(k, v));
                entry.remove("token");
                list(action.equals("AddSurvey") ? "surveys" : "logs").add(entry);
                return "1";
            }
            case "UpdatePushToken":
            case "UpdateSubscribeNotifications":
            case "UpdateUserSettings":
                for (String[] field : new String[][]{{"pushToken", "pushToken"}, {"subscribe", "pushNotifications"},
                        {"push", "pushNotifications"}, {"lang", "lang"}, {"location", "location"}, {"organization", "organization"}})
                    if (!f.get(field[0]).isEmpty())
                        user.addProperty(field[1], decode(f.get(field[0])));
                return "1";
            case "GetCompanyConfiguration":
                return table(org == null ? new JsonArray() : with(org.getAsJsonObject("config").deepCopy(), "select_Company", str(org, "name")));
            case "GetServiceTimesEncoded": {
                JsonArray rows = new JsonArray();
                for (JsonObject l : org == null ? List.<JsonObject>of() : objects(org.getAsJsonArray("locations")))
                    rows.add(with(l.deepCopy(), "location", encode(str(l, "location"))));
                return table(rows);
            }
            case "GetLanguages":
                return table(org == null ? new JsonArray() : org.getAsJsonArray("languages"));
            case "GetTranslations":
                return obj("requestedLang", translations(f.getOrDefault("isoLang", "en")), "EN", translations("en"));
            case "GetServiceDefinitionFallback":
                return table(org == null ? new JsonArray() : services(org));
            case "GetDynaMenuDefinition": {
                JsonObject menus = data.getAsJsonObject("menus");
                return table(menus.getAsJsonArray(menus.has(f.get("selectMenu")) ? f.get("selectMenu") : "default"));
            }
            case "AddHistoryOneContact":
                addHistory(user, f.get("organization"), f.get("type"), f.get("success"), f.get("subject"), f.get("target"), f.get("message"),
                        f.get("interactionId"), f.get("requestDateTime"), f, f.get("language"), f.get("creationDateTime"));
                parts.remove("token");
                if (parts.has("files"))
                    list("emails").add(with(parts, "user", str(user, "email")));
                return "1";
            case "UpdateHistoryOneContact": {
                JsonObject row = ownHistory(user, f.get("historyId"));
                with(row, "status", f.getOrDefault("status", str(row, "status")), "lastUpdate", DB_TIME.format(Instant.now()));
                if (!f.get("requestDateTime").isEmpty())
                    row.addProperty("requestDateTime", dbTime(f.get("requestDateTime")));
                return "1";
            }
            case "GetHistoryOneContact": {
                JsonArray rows = new JsonArray();
                for (JsonObject row : objects(list("history")))
                    if (str(row, "email").equalsIgnoreCase(str(user, "email")) && org != null && str(row, "organization").equalsIgnoreCase(str(org, "name")))
                        rows.add(row);
                return table(rows);
            }
            case "GetFeeds":
            case "GetFeedDetails": {
                JsonArray rows = new JsonArray();
                for (JsonObject o : objects(data.getAsJsonArray("organizations")))
                    for (JsonObject feed : objects(o.getAsJsonArray("feeds")))
                        if (f.get("feedId").isEmpty() ? o == org : str(feed, "id").equals(f.get("feedId"))) {
                            Instant shown = LocalDate.now().minusDays(feed.get("daysAgo").getAsInt()).atStartOfDay(ZoneId.systemDefault()).toInstant();
                            JsonObject row = with(feed.deepCopy(), "displayedDate", GMS_TIME.format(shown), "Title", encode(str(feed, "Title")),
                                    "Content", encode(str(feed, "Content")));
                            row.remove("daysAgo");
                            rows.add(row);
                        }
                return table(rows);
            }
            case "GetSlider": {
                JsonArray rows = new JsonArray();
                for (JsonElement name : org == null ? new JsonArray() : org.getAsJsonArray("slider"))
                    rows.add(obj("mobileImgUrl", "{self}/images/" + name.getAsString() + ".png"));
                return table(rows);
            }
            case "getCallBackAgentAvailability": {
                JsonObject[] service = niceCallbackService(user);
                Instant from = parseTime(f.get("fromUtc")), to = parseTime(f.get("toUtc"));
                if (service == null || from == null || to == null)
                    throw new Fail(400, "Bad availability request");
                JsonArray slots = new JsonArray();
                freeSlots(service[0], service[1], "nice:" + str(service[0], "name"), from, to).forEach((start, count) -> slots.add(obj(
                        "slot", start.getEpochSecond() / 60 / SLOT_MINUTES, "start", NICE_TIME.format(start),
                        "end", NICE_TIME.format(start.plus(SLOT_MINUTES, ChronoUnit.MINUTES)), "count", count)));
                return slots;
            }
        }
        throw new Fail(400, "Unknown action " + action);
    }

    JsonObject userByEmail(String email) {
        return find(data.getAsJsonArray("users"), "email", email.trim());
    }

    /** The user (with the token) when the password, the token it was given or the SSO token2 is right; else null. */
    private JsonObject checkLogin(JsonObject user, Form f) {
        String token = f.get("token");
        if (user == null || (f.get("password").isEmpty() ? tokens.get(token) != user && ssoTokens.get(f.get("token2")) != user
                : !f.get("password").equals(str(user, "password"))))
            return null;
        if (tokens.get(token) != user) {
            token = "tok-" + UUID.randomUUID();
            tokens.put(token, user);
        }
        JsonObject login = with(user.deepCopy(), "location", encode(str(user, "location")), "token", token);
        for (String secret : new String[]{"password", "phone", "ssoCode", "pushToken", "pushNotifications"})
            login.remove(secret);
        return login;
    }

    private JsonObject translations(String iso) {
        JsonArray rows = new JsonArray();
        JsonObject texts = data.getAsJsonObject("translations").getAsJsonObject(iso.toLowerCase());
        for (Map.Entry<String, JsonElement> e : texts == null ? new JsonObject().entrySet() : texts.entrySet())
            rows.add(obj("refName", e.getKey(), "refValue", encode(e.getValue().getAsString()).replace("+", "%20")));
        return table(rows);
    }

    static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt("0" + digits(x[i])) : 0, q = i < y.length ? Integer.parseInt("0" + digits(y[i])) : 0;
            if (p != q)
                return Integer.compare(p, q);
        }
        return 0;
    }

    // ---- NICE ----

    /** The org and CALLBACK service of the user's NICE organisation at the user's location (else its first one). */
    private JsonObject[] niceCallbackService(JsonObject user) {
        JsonObject org = org("", user);
        JsonObject[] first = null;
        for (JsonObject s : org == null ? List.<JsonObject>of() : objects(services(org)))
            if (str(s, "serviceType").equals("CALLBACK") && str(s, "R_Customer").equalsIgnoreCase("nice")) {
                if (decode(str(s, "select_Location")).equals(str(user, "location")))
                    return new JsonObject[]{org, s};
                first = first == null ? new JsonObject[]{org, s} : first;
            }
        return first;
    }

    private JsonObject niceReply(int code, String message, String idName, String id) {
        JsonObject payload = obj("code", code);
        if (id != null)
            payload.addProperty(idName, id);
        if (message != null)
            payload.add("msg", obj("message", message));
        return obj("status", message == null ? "OK" : "ERROR", "billedTime", 0, "execTime", 1, "logs", "", "payload", payload);
    }

    private Object nice(String op, Form f) {
        JsonObject user = user(f.get("token"));
        String org = str(user, "organization");
        switch (op) {
            case "requestCallback":
            case "rescheduleCallback": {
                JsonObject[] service = niceCallbackService(user);
                Instant start = parseTime(f.get("requestTime"));
                if (service == null || start == null)
                    return niceReply(400, "Bad request", null, null);
                boolean reschedule = op.equals("rescheduleCallback");
                JsonObject row = reschedule ? ownHistory(user, f.get("historyId")) : null;
                JsonObject booking = reschedule ? find(list("bookings"), "id", f.get("source")) : null;
                if (reschedule && (booking == null || !str(booking, "status").equals("BOOKED")))
                    return niceReply(404, "No booked callback " + f.get("source"), null, null);
                if (!isFree(service, "nice:" + org, start))
                    return niceReply(410, "No free agent at " + NICE_TIME.format(start), null, null);
                if (reschedule) {
                    booking.addProperty("start", GMS_TIME.format(start));
                    with(row, "requestDateTime", DB_TIME.format(start), "lastUpdate", DB_TIME.format(Instant.now()));
                    return niceReply(200, null, "callbackId", str(booking, "id"));
                }
                booking = book("nice:" + org, start, f, f.get("phone"));
                JsonObject chosen = find(services(service[0]), "displayName", f.get("subject"));
                addHistory(user, org, chosen == null ? "callback" : str(chosen, "serviceType").toLowerCase(), "1", f.get("subject"), f.get("phone"),
                        self() + "/api/nice/requestCallback", str(booking, "id") + "-" + f.get("slotId") + "-" + f.get("GMS_Resource_Group"),
                        GMS_TIME.format(start), f, f.get("lang"), f.get("deviceDate")).addProperty("customer", "nice");
                return niceReply(200, null, "callbackId", str(booking, "id"));
            }
            case "cancelScheduleCallback": {
                JsonObject row = ownHistory(user, f.get("historyId"));
                JsonObject booking = find(list("bookings"), "id", f.get("genesysRequestId"));
                if (booking == null || !str(booking, "status").equals("BOOKED"))
                    throw new Fail(400, "Request cannot be cancelled or completed: no booked callback");
                booking.addProperty("status", "CANCELLED");
                with(row, "status", "CANCELLED", "lastUpdate", DB_TIME.format(Instant.now()));
                return niceReply(200, null, null, null);
            }
            case "talkAgent": {
                JsonObject call = newCall(user, f.get("phone"), f.get("serviceName"), f.get("GMS_Resource_Group"));
                addHistory(user, org, "talk", "1", f.get("serviceName"), str(call, "accessNumber"), "", str(call, "id"), "", f, f.get("lang"), f.get("timestamp"));
                return niceReply(200, null, "contactId", str(call, "id"));
            }
            case "sendMail": {
                JsonObject mail = obj("id", newId(), "user", str(user, "email"));
                f.forEach((k, v) -> mail.addProperty(k, v));
                mail.remove("token");
                list("emails").add(mail);
                addHistory(user, org, "email", "1", f.get("ranNumber"), f.get("mailbox"), f.get("body"), str(mail, "id"), "", f, f.get("lang"), f.get("deviceDate"));
                return niceReply(200, null, "interactionId", str(mail, "id"));
            }
        }
        throw new Fail(404, "Unknown NICE operation " + op);
    }

    /** A call waiting for the customer to dial its access number: the resource group's routing prefix and two digits. */
    private JsonObject newCall(JsonObject user, String phone, String service, String group) {
        String id = newId(), prefix = "";
        for (JsonObject o : objects(data.getAsJsonArray("organizations")))
            for (JsonObject s : objects(services(o)))
                prefix = str(s, "GMS_Resource_Group").equals(group) ? str(s, "GVP_ROUTINGPREFIX") : prefix;
        JsonObject call = obj("id", id, "email", str(user, "email"), "phone", phone, "service", service, "status", "WAITING",
                "accessNumber", prefix + id.substring(id.length() - 2));
        list("calls").add(call);
        return call;
    }

    // ---- GMS callback and e-mail services ----

    private Object gmsCallback(String method, String[] seg, Form f, String gmsUser) {
        String base = "/genesys/1/service/callback/" + seg[4], key = "gms:" + base;
        JsonObject[] found = serviceByPath(base);
        if (seg.length == 6 && seg[5].equals("availability")) {
            Instant from = parseTime(f.get("start")), to = parseTime(f.get("end"));
            if (from == null || to == null)
                throw new Fail(400, "start and end are required");
            JsonObject reply = new JsonObject();
            freeSlots(found[0], found[1], key, from, to).forEach((start, count) -> reply.addProperty(GMS_TIME.format(start), count));
            return reply;
        }
        if (seg.length == 6) {
            JsonObject booking = find(list("bookings"), "id", seg[5]);
            if (booking == null || !str(booking, "key").equals(key))
                throw new Fail(404, "Callback request " + seg[5] + " not found");
            if (!str(booking, "status").equals("BOOKED") || parseTime(str(booking, "start")).isBefore(Instant.now()))
                throw new Fail(400, "Request cannot be cancelled or completed: the request is " + str(booking, "status").toLowerCase());
            if (method.equals("DELETE")) {
                booking.addProperty("status", "CANCELLED");
                return "";
            }
            Instant start = parseTime(f.get("_new_desired_time"));
            if (!isFree(found, key, start))
                throw new Fail(400, "Requested time is not available");
            booking.addProperty("start", GMS_TIME.format(start));
            return obj("_id", seg[5]);
        }
        if (f.get("_customer_number").replaceFirst("^00", "").isEmpty())
            throw new Fail(400, "_customer_number is required");
        switch (str(found[1], "serviceType")) {
            case "CHAT":
                return obj("_id", str(chats.create(gmsUser, f), "id"), "_action", "DialogStartChat",
                        "_text", "Hello " + f.get("firstName") + ", an agent will be with you shortly.");
            case "VOICE": {
                JsonObject call = newCall(userByEmail(f.get("email")), f.get("phone"), f.get("subject"), f.get("GMS_Resource_Group"));
                return obj("_id", str(call, "id"), "_access_number", str(call, "accessNumber"));
            }
        }
        Instant start = parseTime(f.get("_desired_time"));
        if (!isFree(found, key, start))
            throw new Fail(400, "Requested time is not available");
        JsonObject booking = book(key, start, f, f.get("_customer_number"));
        return obj("_id", str(booking, "id"), "_desired_time", str(booking, "start"));
    }

    private Object gmsEmail(String name, JsonObject parts) {
        serviceByPath("/genesys/1/service/email/" + name);
        if (!parts.has("fromAddress") || !parts.has("text"))
            throw new Fail(400, "fromAddress and text are required");
        list("emails").add(with(parts, "id", newId(), "mailbox", name));
        JsonArray reply = new JsonArray();
        reply.add(obj("interactionId", str(parts, "id"), "statusCode", 200));
        return reply;
    }

    // ---- operator, pages, images ----

    /** GET /operator/state, GET /operator/files/{n}, GET /operator/user/{email}, POST /operator/call/{id}/end, POST /operator/chat/{id}/{join|message|typing|end}. */
    private Object operator(String method, String[] seg, Form f) {
        if (seg[1].equals("state"))
            return with(state.deepCopy(), "chats", chats.all());
        if (seg[1].equals("files") && seg.length == 3)
            return files.get(Integer.parseInt(seg[2]));
        if (seg[1].equals("user") && seg.length == 3 && userByEmail(seg[2]) != null)
            return userByEmail(seg[2]);
        if (seg[1].equals("call") && seg.length == 4 && seg[3].equals("end") && find(list("calls"), "id", seg[2]) != null)
            return with(find(list("calls"), "id", seg[2]), "status", "ENDED");
        if (seg[1].equals("chat") && seg.length == 4 && method.equals("POST"))
            return chats.operator(seg[2], seg[3], f);
        throw new Fail(404, "Unknown operator request");
    }

    /** The SSO start page sends the browser to the identity page, which sets the cookies email and token2 and returns to Auth.aspx. */
    private Object sso(HttpExchange ex, String path, Form f) throws IOException {
        JsonObject sso = find(data.getAsJsonArray("sso"), "SSOCode", f.get("ssoCode"));
        if (path.equals("/Auth.aspx"))
            return "<html><body><h1>Signed in</h1></body></html>";
        if (sso == null)
            throw new Fail(404, "Unknown SSO code " + f.get("ssoCode"));
        String back = f.getOrDefault("localCallBackUrl", str(sso, "localCallBackUrl")).replace("{self}", self());
        if (path.equals("/sso/SAMLAuthRequestInit.aspx"))
            return redirect(ex, str(sso, "remoteEndPointUrl").replace("{self}", self()) + "?ssoCode=" + encode(f.get("ssoCode")) + "&localCallBackUrl=" + encode(back));
        JsonObject user = userByEmail(f.get("email"));
        if (user == null || !str(user, "ssoCode").equals(f.get("ssoCode")))
            return "<html><body><h1>Single sign-on</h1>" + (f.get("email").isEmpty() ? "" : "<p>Unknown user</p>")
                    + "<form action=\"/sso/idp\"><input type=\"hidden\" name=\"ssoCode\" value=\"" + html(f.get("ssoCode")) + "\">"
                    + "<input type=\"hidden\" name=\"localCallBackUrl\" value=\"" + html(back) + "\">"
                    + "<input name=\"email\" type=\"email\"><button>Sign in</button></form></body></html>";
        // No SAML message passes here: a SAML identity provider sends a signed assertion back to
        // the service, but this page takes the typed e-mail with its SSO code as proof, sets the
        // email and token2 cookies itself and redirects to the callback address.
        String token2 = "sso-" + UUID.randomUUID();
        ssoTokens.put(token2, user);
        ex.getResponseHeaders().add("Set-Cookie", "email=" + str(user, "email") + "; Path=/");
        ex.getResponseHeaders().add("Set-Cookie", "token2=" + token2 + "; Path=/");
        return redirect(ex, back);
    }

    /** A file to download: a short text for a .txt name, else 1 KB or more of its name repeated. */
    private Object file(HttpExchange ex, String name) throws IOException {
        if (name.endsWith(".txt"))
            return "Your notice " + name;
        send(ex, 200, "application/octet-stream", (name + "\n").repeat(1024 / (name.length() + 1) + 1).getBytes(StandardCharsets.UTF_8));
        return null;
    }

    private Object redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/html", new byte[0]);
        return null;
    }

    private Object page(String path, Form f) {
        JsonObject user = tokens.get(f.get("token"));
        if (path.startsWith("/nice/chat/"))
            return "<html><body><h1>Chat</h1><p>" + html(str(user(f.get("token")), "firstName")) + ", service " + html(f.get("idService"))
                    + ": an agent will join shortly.</p><button onclick=\"window.close()\">End chat</button></body></html>";
        return "<html><body><h1>" + html(path.substring(5)) + "</h1><p>" + (user == null ? "Please sign in again."
                : "Hello " + html(str(user, "firstName")) + " (" + html(f.get("lang")) + ")") + "</p></body></html>";
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /** A small PNG whose colours come from its name. */
    static byte[] png(String file) throws IOException {
        BufferedImage image = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 160; y++)
            for (int x = 0; x < 320; x++)
                image.setRGB(x, y, (file.hashCode() & 0xFFFFFF) ^ ((x / 40 + y / 40) % 2 == 0 ? 0 : 0x202020));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
