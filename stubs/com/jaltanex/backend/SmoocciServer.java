// Stand-in for the Smoocci REST backend (api/v1): an in-memory HTTP server on a loopback port,
// run inside the app's JVM for tests; users, answers, blocks, chat quota and uploads live in memory.
package com.jaltanex.backend;

import com.google.firebase.database.FirebaseDatabase;
import com.jaltanex.smoocci.firebase.FirebaseStorage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmoocciServer {

    private static final long REFILL_SECONDS = 24 * 60 * 60;
    private static final int PAGE_SIZE = 10;
    private static final String NO_IMAGE = "uploads/none.jpg";
    private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private static class Account {
        long id;
        String email;
        String password;
        String fbId = "";
        String name = "";
        int age;
        int gender;
        int orientation;
        int zodiac;
        Double lat;
        Double lng;
        String city = "";
        String country;
        String bigImage = NO_IMAGE;
        String smallImage = NO_IMAGE;
        String deviceId;
        String pushDeviceType;
        String pushToken;
        String pushUuid;
        Map<Integer, Integer> answers = new TreeMap<>();
        Map<Long, String> blocked = new HashMap<>();
        Set<String> chatGroups = new HashSet<>();
        int chats = FirebaseStorage.MAX_AVAILABLE_CHAT_COUNT;
        long expiredTime;
        Map<String, Integer> purchases = new HashMap<>();
        boolean vip;
    }

    private static class City {
        String name;
        String country;
        double lat;
        double lng;
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final JSONObject mStatus = new JSONObject();
    private final List<String> mRequests = new ArrayList<>();
    private final Map<Long, Account> mAccounts = new TreeMap<>();
    private final Map<String, byte[]> mFiles = new HashMap<>();
    private final Set<String> mKnownGroups = new HashSet<>();
    private final Set<Long> mBlockedByModerator = new HashSet<>();
    private final List<City> mCities = new ArrayList<>();
    private final JSONArray mStartQuestions;
    private final JSONArray mQuestions;
    private final JSONArray mShop;
    private long mNextId = 1;
    private int mFileCounter = 1;

    public static SmoocciServer start() {
        return new SmoocciServer(null);
    }

    public static SmoocciServer start(long demoDateSeconds) {
        return new SmoocciServer(demoDateSeconds);
    }

    private SmoocciServer(Long demoDate) {
        try {
            if (demoDate == null) {
                mStatus.put("status", "release");
            } else {
                mStatus.put("status", "demo").put("date", demoDate.longValue());
            }
            for (String line : readResource("/data/cities.csv").split("\n")) {
                String[] f = line.trim().split(",");
                if (f.length == 4) {
                    City c = new City();
                    c.name = f[0];
                    c.country = f[1];
                    c.lat = Double.parseDouble(f[2]);
                    c.lng = Double.parseDouble(f[3]);
                    mCities.add(c);
                }
            }
            JSONObject questions = new JSONObject(readResource("/data/questions.json"));
            mStartQuestions = questions.getJSONArray("start_questions");
            mQuestions = questions.getJSONArray("questions");
            mShop = new JSONArray(readResource("/data/shop.json"));

            mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public synchronized void blockUser(long userId) {
        mBlockedByModerator.add(userId);
    }

    public synchronized List<String> getRequests() {
        return new ArrayList<>(mRequests);
    }

    // ---------------------------------------- HTTP ----------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/api/v1/")) {
                JSONObject answer;
                synchronized (this) {
                    String api = path.substring("/api/v1/".length());
                    mRequests.add(method + " " + api);
                    answer = dispatch(method, api, ex.getRequestURI().getRawQuery(),
                            ex.getRequestHeaders().getFirst("Content-Type"), body);
                }
                if (answer == null) {
                    send(ex, 404, null, null);
                } else {
                    send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else {
                byte[] file;
                synchronized (this) {
                    file = "GET".equals(method) ? mFiles.get(path.substring(1)) : null;
                }
                send(ex, file == null ? 404 : 200, "image/jpeg", file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, null, null);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        if (data == null) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    private JSONObject dispatch(String method, String api, String rawQuery, String contentType, byte[] body)
            throws JSONException {
        List<String[]> query = parseQuery(rawQuery);
        JSONObject p = new JSONObject();
        for (String[] kv : query) {
            p.put(kv[0], kv[1]);
        }
        JSONObject json = new JSONObject();
        Map<String, byte[]> files = new HashMap<>();
        if (!"GET".equals(method) || api.equals("chat/is-new")) {
            if (contentType != null && contentType.startsWith("multipart/")) {
                parseMultipart(contentType, body, p, files);
            } else if (body.length > 0) {
                try {
                    json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    json = new JSONObject();
                }
                for (String key : keys(json)) {
                    p.put(key, json.get(key));
                }
            }
        }

        switch (api) {
            case "app/status":
                return mStatus;
            case "user/signup":
                return signup(p, files);
            case "user/login": {
                Account a = byEmail(p.optString("email"));
                if (a == null || a.password == null || !a.password.equals(p.optString("password", null))) {
                    return fail("Wrong email or password");
                }
                return userAnswer(account(a.id));
            }
            case "user/check-facebook-email": {
                Account a = byEmail(p.optString("fb_email"));
                return a == null ? new JSONObject().put("success", false) : userAnswer(account(a.id));
            }
            case "user/validate-email":
                return ok().put("not_used", byEmail(p.optString("email")) == null);
            case "user/reset-password":
                return byEmail(p.optString("email")) == null ? fail("No user with this email") : ok();
            case "user/update-data":
                return updateData(p, files);
            case "user/get-info": {
                JSONArray users = new JSONArray();
                for (String[] kv : query) {
                    Account a = kv[0].equals("user_ids[]") ? account(toLong(kv[1])) : null;
                    if (a != null) {
                        users.put(user(a));
                    }
                }
                return ok().put("users_info", users);
            }
            case "user/get-cards":
                return cards(p);
            case "user/get-answers": {
                Account a = account(p);
                return a == null ? noUser() : ok().put("answers", answersOf(a));
            }
            case "user/delete-interest": {
                Account a = account(p);
                if (a == null) {
                    return noUser();
                }
                a.answers.remove(p.optInt("question_id", -1));
                return ok();
            }
            case "user/block": {
                Account a = account(p);
                if (a == null) {
                    return noUser();
                }
                a.blocked.put(p.optLong("blocked_id", -1), p.optString("group_id"));
                return ok();
            }
            case "user/is-blocked":
                return new JSONObject().put("success", !mBlockedByModerator.contains(p.optLong("user_id", -1)));
            case "user/set-push-token": {
                Account a = account(p);
                if (a == null) {
                    return noUser();
                }
                a.pushDeviceType = p.optString("device_type");
                a.pushToken = p.optString("token");
                a.pushUuid = p.optString("uuid");
                return ok();
            }
            case "question/get-start-questions":
                return questions(p, mStartQuestions);
            case "question/get":
                return questions(p, mQuestions);
            case "question/save-answer": {
                Account a = account(p);
                if (a == null) {
                    return noUser();
                }
                int questionId = p.optInt("question_id", -1);
                int answerId = p.optInt("answer_id", -1);
                if (findAnswer(questionId, answerId) == null) {
                    return fail("Unknown answer");
                }
                a.answers.put(questionId, answerId);
                return ok();
            }
            case "chat/is-new": {
                boolean isNew = mKnownGroups.add(p.optString("group_id"));
                return ok().put("forOpponentIsNewChat", isNew);
            }
            case "chat/change-available-chats": {
                Account a = account(p);
                if (a == null) {
                    return noUser();
                }
                if (a.chatGroups.add(p.optString("group_id")) && a.chats > 0) {
                    if (a.expiredTime == 0) {
                        a.expiredTime = System.currentTimeMillis() / 1000 + REFILL_SECONDS;
                    }
                    a.chats--;
                    writeChats(a);
                }
                return ok();
            }
            case "chat/get-expired-time": {
                Account a = account(p);
                return a == null ? noUser() : ok().put("expired_time", a.expiredTime);
            }
            case "chat/send-push":
                return ok();
            case "chat/remove":
                if (p.has("group_id")) {
                    FirebaseDatabase.getInstance()
                            .getReference("Recent/" + p.optString("user_id") + "/" + p.optString("group_id"))
                            .setValue(null);
                }
                return ok();
            case "shop/get":
                return ok().put("shop", mShop);
            case "buy/chat": {
                Account a = account(p);
                if (a == null) {
                    return noUser();
                }
                String sku = p.optString("sku");
                int chats = 0;
                for (int i = 0; i < mShop.length(); i++) {
                    JSONArray items = mShop.getJSONObject(i).getJSONArray("items");
                    for (int k = 0; k < items.length(); k++) {
                        if (items.getJSONObject(k).getString("sku").equals(sku)) {
                            chats = items.getJSONObject(k).optInt("chats", 0);
                        }
                    }
                }
                if (chats <= 0) {
                    return fail("Unknown product");
                }
                a.chats += chats;
                a.purchases.merge(sku, 1, Integer::sum);
                writeChats(a);
                return ok();
            }
            case "buy/vip-account": {
                Account a = account(p);
                if (a == null) {
                    return noUser();
                }
                a.vip = true;
                a.purchases.merge(p.optString("sku"), 1, Integer::sum);
                return ok();
            }
            default:
                return null;
        }
    }

    // ---------------------------------------- Endpoints ----------------------------------------------------

    private JSONObject signup(JSONObject p, Map<String, byte[]> files) throws JSONException {
        String email = p.optString("email", null);
        if (email != null && !email.isEmpty() && byEmail(email) != null) {
            return fail("This email is already taken");
        }
        Account a = new Account();
        a.id = mNextId++;
        a.email = email;
        a.password = p.optString("password", null);
        a.fbId = p.optString("fb_id", "");
        a.deviceId = p.optString("device_id", null);
        applyProfile(a, p, files);
        mAccounts.put(a.id, a);
        writeChats(a);
        return userAnswer(a);
    }

    private JSONObject updateData(JSONObject p, Map<String, byte[]> files) throws JSONException {
        Account a = account(p);
        if (a == null) {
            return noUser();
        }
        if (p.has("new_pass")) {
            if (a.password == null || !a.password.equals(p.optString("old_pass", null))) {
                return fail("Wrong password");
            }
            a.password = p.getString("new_pass");
        }
        applyProfile(a, p, files);
        return ok();
    }

    private void applyProfile(Account a, JSONObject p, Map<String, byte[]> files) {
        a.name = p.optString("name", a.name);
        a.age = p.optInt("age", a.age);
        a.gender = p.optInt("gender", a.gender);
        a.orientation = p.optInt("sex_orientation", a.orientation);
        a.zodiac = p.optInt("zodiac", a.zodiac);
        double lat = p.optDouble("lat");
        double lng = p.optDouble("lng");
        if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
            a.lat = lat;
            a.lng = lng;
            locate(a);
        }
        if (files.containsKey("image0")) {
            a.bigImage = saveFile(a.id, "big", files.get("image0"));
        }
        if (files.containsKey("image1")) {
            a.smallImage = saveFile(a.id, "small", files.get("image1"));
        }
    }

    private JSONObject cards(JSONObject p) throws JSONException {
        Account me = account(p);
        if (me == null) {
            return noUser();
        }
        String show = p.optString("show", "all");
        int offset = p.optInt("offset", 0);
        int index = 0;
        JSONArray users = new JSONArray();
        for (Account u : mAccounts.values()) {
            if (u == me || me.blocked.containsKey(u.id) || u.blocked.containsKey(me.id)) {
                continue;
            }
            if (show.equals("city") && (me.city.isEmpty() || !me.city.equals(u.city))) {
                continue;
            }
            if (show.equals("country") && (me.country == null || !me.country.equals(u.country))) {
                continue;
            }
            if (index++ < offset) {
                continue;
            }
            if (users.length() == PAGE_SIZE) {
                break;
            }
            users.put(user(u).put("conformity", conformity(me, u)).put("answers", answersOf(u)));
        }
        return ok().put("users", users);
    }

    private JSONObject questions(JSONObject p, JSONArray all) throws JSONException {
        Account a = account(p);
        if (a == null) {
            return noUser();
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (!a.answers.containsKey(all.getJSONObject(i).getInt("question_id"))) {
                list.put(all.getJSONObject(i));
            }
        }
        return ok().put("questions", list);
    }

    // ---------------------------------------- Helpers ----------------------------------------------------

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true);
    }

    private static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message);
    }

    private static JSONObject noUser() throws JSONException {
        return fail("No such user");
    }

    private JSONObject userAnswer(Account a) throws JSONException {
        return ok().put("token", String.valueOf(a.id)).put("user", user(a));
    }

    // The client reads a user under these keys both nested in a login answer and flat in lists.
    private JSONObject user(Account a) throws JSONException {
        return new JSONObject()
                .put("id", a.id)
                .put("name", a.name)
                .put("age", a.age)
                .put("gender", a.gender)
                .put("sexOrientation", a.orientation)
                .put("zodiac", a.zodiac)
                .put("city", a.city)
                .put("facebookId", a.fbId)
                .put("big_image", a.bigImage)
                .put("small_image", a.smallImage);
    }

    private JSONArray answersOf(Account a) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<Integer, Integer> e : a.answers.entrySet()) {
            JSONObject answer = findAnswer(e.getKey(), e.getValue());
            if (answer != null) {
                list.put(new JSONObject()
                        .put("question_id", e.getKey())
                        .put("answer_id", e.getValue())
                        .put("answer", answer.getString("answer"))
                        .put("icon", answer.getString("icon")));
            }
        }
        return list;
    }

    private static double conformity(Account a, Account b) {
        int common = 0;
        int same = 0;
        for (Map.Entry<Integer, Integer> e : a.answers.entrySet()) {
            Integer other = b.answers.get(e.getKey());
            if (other != null) {
                common++;
                if (other.equals(e.getValue())) {
                    same++;
                }
            }
        }
        return common == 0 ? 0 : (double) same / common;
    }

    private JSONObject findAnswer(int questionId, int answerId) throws JSONException {
        for (JSONArray all : new JSONArray[] {mStartQuestions, mQuestions}) {
            for (int i = 0; i < all.length(); i++) {
                JSONObject q = all.getJSONObject(i);
                if (q.getInt("question_id") != questionId) {
                    continue;
                }
                JSONArray answers = q.getJSONArray("answers");
                for (int k = 0; k < answers.length(); k++) {
                    if (answers.getJSONObject(k).getInt("answer_id") == answerId) {
                        return answers.getJSONObject(k);
                    }
                }
            }
        }
        return null;
    }

    private Account account(JSONObject p) {
        return account(p.optLong("user_id", -1));
    }

    /** Looks the user up and refills the chat quota once its clock has run out. */
    private Account account(long id) {
        Account a = mAccounts.get(id);
        if (a != null && a.expiredTime != 0 && System.currentTimeMillis() / 1000 >= a.expiredTime) {
            a.chats = Math.max(a.chats, FirebaseStorage.MAX_AVAILABLE_CHAT_COUNT);
            a.expiredTime = 0;
            writeChats(a);
        }
        return a;
    }

    private Account byEmail(String email) {
        for (Account a : mAccounts.values()) {
            if (a.email != null && !email.isEmpty() && a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    private static void writeChats(Account a) {
        FirebaseDatabase.getInstance().getReference("AvailableChats/" + a.id + "/count")
                .setValue(Integer.valueOf(a.chats));
    }

    private String saveFile(long userId, String kind, byte[] data) {
        String path = "uploads/u" + userId + "_" + kind + "_" + (mFileCounter++) + ".jpg";
        mFiles.put(path, data);
        return path;
    }

    private void locate(Account a) {
        City best = null;
        double bestDistance = Double.MAX_VALUE;
        for (City c : mCities) {
            double dLat = c.lat - a.lat;
            double dLng = (c.lng - a.lng) * Math.cos(Math.toRadians(a.lat));
            double distance = dLat * dLat + dLng * dLng;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = c;
            }
        }
        if (best != null) {
            a.city = best.name;
            a.country = best.country;
        }
    }

    private static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static List<String> keys(JSONObject json) {
        List<String> list = new ArrayList<>();
        json.keys().forEachRemaining(list::add);
        return list;
    }

    private static String readResource(String name) throws IOException {
        InputStream is = SmoocciServer.class.getResourceAsStream(name);
        if (is == null) {
            throw new IOException("Missing resource " + name);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        }
    }

    /** Query pairs in order, decoded as a server decodes form data ('+' is a space). */
    private static List<String[]> parseQuery(String rawQuery) {
        List<String[]> list = new ArrayList<>();
        if (rawQuery == null) {
            return list;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                list.add(new String[] {decode(pair.substring(0, eq)), decode(pair.substring(eq + 1))});
            }
        }
        return list;
    }

    private static String decode(String s) {
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i++) {
            int hi = i + 2 < in.length ? Character.digit(in[i + 1], 16) : -1;
            int lo = i + 2 < in.length ? Character.digit(in[i + 2], 16) : -1;
            if (in[i] == '%' && hi >= 0 && lo >= 0) {
                out.write(hi * 16 + lo);
                i += 2;
            } else if (in[i] == '+') {
                out.write(' ');
            } else {
                out.write(in[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Text parts go into fields (the text "null" stands for a missing value), file parts into files. */
    private static void parseMultipart(String contentType, byte[] body, JSONObject fields, Map<String, byte[]> files)
            throws JSONException {
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return;
        }
        String boundary = contentType.substring(b + "boundary=".length()).split(";")[0].trim().replace("\"", "");
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, first, 0);
        if (pos < 0) {
            return;
        }
        pos += first.length;
        while (pos + 2 <= body.length && body[pos] == '\r' && body[pos + 1] == '\n') {
            int start = pos + 2;
            int end = indexOf(body, delimiter, start);
            int headerEnd = indexOf(body, blank, start);
            if (end < 0 || headerEnd < 0 || headerEnd > end) {
                return;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
            byte[] content = Arrays.copyOfRange(body, headerEnd + blank.length, end);
            Matcher name = NAME.matcher(headers);
            if (name.find()) {
                if (FILENAME.matcher(headers).find()) {
                    files.put(name.group(1), content);
                } else {
                    String value = new String(content, StandardCharsets.UTF_8);
                    if (!value.equals("null")) {
                        fields.put(name.group(1), value);
                    }
                }
            }
            pos = end + delimiter.length;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int k = 0; k < pattern.length; k++) {
                if (data[i + k] != pattern[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
