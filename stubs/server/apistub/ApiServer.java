package apistub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Stand-in for the app's API server (the real one is not available here): serves the 16 addresses of ApiUrls
// on 127.0.0.1 with state kept from what the app sends and from the offers in offers.json.
public class ApiServer {

    private static class User {
        String mobile, apiKey, referral, referrer, regId;
        JSONObject userInfo, deviceInfo;
        int balance, referrals, reviewCount;
        final Set<String> done = new HashSet<>();
        final Set<String> apps = new HashSet<>();
        final List<JSONObject> earnings = new ArrayList<>();
        final List<JSONObject> recharges = new ArrayList<>();
    }

    private final HttpServer server;
    private final int latestVersion, minVersion;
    private final JSONObject data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> deviceNumbers = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> usersByMobile = new HashMap<>();

    public ApiServer(int port) throws IOException {
        this(port, 0, 0);
    }

    // latestVersion: newest version code (an older app is offered an update); minVersion: older apps must update.
    public ApiServer(int port, int latestVersion, int minVersion) throws IOException {
        this.latestVersion = latestVersion;
        this.minVersion = minVersion;
        try (InputStream in = ApiServer.class.getResourceAsStream("/apistub/offers.json")) {
            data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The code last sent to this number, as the SMS would bring it. */
    public synchronized String codeFor(String mobile) {
        return codes.get(mobile);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int latest = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        int min = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        ApiServer apiServer = new ApiServer(port, latest, min);
        apiServer.start();
        System.out.println("API stand-in listening on " + apiServer.getBaseUrl());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        JSONObject out;
        int httpCode = 200;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            for (Map.Entry<String, String> e : query.entrySet()) if (!body.has(e.getKey())) body.put(e.getKey(), e.getValue());
            out = route(path, body, ex.getRequestHeaders());
            if (out == null) {
                httpCode = 404;
                out = fail(101, "Unknown address: /" + path);
            }
        } catch (JSONException e) {
            out = failSafe("Malformed request: " + e.getMessage());
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(httpCode, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JSONObject route(String path, JSONObject body, Headers headers) throws JSONException {
        if (path.equals("request_sms")) return requestSms(body, headers);
        if (path.equals("register")) return register(body, headers);
        String auth = headers.getFirst("Authorization");
        User user = auth == null ? null : users.get(auth.replaceFirst("^Token token=", ""));
        if (auth != null && user == null) return fail(104, "Your session is no longer valid. Please sign in again.");
        switch (path) {
            case "faq": return ok().put("faqs", data.getString("faqs"));
            case "about_us": return ok().put("about_us", data.getString("about_us"));
            case "terms_conditions": return ok().put("terms_conditions", data.getString("terms_conditions"));
            case "check_update": return checkUpdate(headers.getFirst("Apk-Version"));
        }
        if (!path.equals("offers") && !path.startsWith("validate_offer/") && !path.matches(
                "update_task|claim_review|recharge|wallet|history|referral_profile|sync_apps|firebase_register")) return null;
        if (user == null) return fail(104, "Please sign in first.");
        switch (path) {
            case "offers": return offers(user, body.optLong("offer_id", 0));
            case "update_task": return completeTask(user, body.optString("task_id"), false);
            case "claim_review": return completeTask(user, body.optString("task_id"), true);
            case "recharge": return recharge(user, body);
            case "wallet": return ok().put("wallet_balance", user.balance);
            case "history": return history(user);
            case "referral_profile": return referralProfile(user);
            case "sync_apps": return syncApps(user, body);
            case "firebase_register":
                user.regId = body.optString("reg_id", null);
                return ok();
            default: return validateOffer(user, path.substring("validate_offer/".length()), body);
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", true);
    }

    private static JSONObject fail(int code, String message) throws JSONException {
        return new JSONObject().put("status", false).put("error_msg", message)
                .put("error", new JSONObject().put("code", code).put("message", message));
    }

    private static JSONObject failSafe(String message) {
        try {
            return fail(101, message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String deviceKey(Headers headers) {
        return headers.getFirst("Android-Id") + "/" + headers.getFirst("Device-Id");
    }

    private String randomString(String alphabet, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    private JSONObject requestSms(JSONObject body, Headers headers) throws JSONException {
        String mobile = body.optString("mobile_num").trim();
        if (!mobile.matches("[6-9][0-9]{9}")) return fail(101, "Please enter a valid 10 digit mobile number");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile, code);
        deviceNumbers.put(deviceKey(headers), mobile);
        System.out.println("SMS code for " + mobile + ": " + code);
        JSONObject sms = data.getJSONObject("sms_settings");
        return ok().put("manual_sms_entry_option", sms.getBoolean("manual_sms_entry_option"))
                .put("manual_sms_entry_apps_check", sms.getJSONArray("manual_sms_entry_apps_check"));
    }

    private JSONObject register(JSONObject body, Headers headers) throws JSONException {
        JSONObject userInfo = body.optJSONObject("user");
        String mobile = body.optString("mobile_num", null);
        if (mobile == null && userInfo != null && codes.containsKey(userInfo.optString("user_name"))) mobile = userInfo.optString("user_name");
        if (mobile == null) mobile = deviceNumbers.get(deviceKey(headers));
        String code = mobile == null ? null : codes.get(mobile);
        if (code == null) return fail(101, "Please request a verification code first");
        if (!code.equals(body.optString("sms_verification_code").trim())) return fail(101, "The verification code is not correct");
        codes.remove(mobile);
        User user = usersByMobile.get(mobile);
        if (user == null) {
            user = new User();
            user.mobile = mobile;
            user.apiKey = randomString("0123456789abcdef", 32);
            do user.referral = randomString("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6); while (findByReferral(user.referral) != null);
            String referrerCode = userInfo == null ? "" : userInfo.optString("referrer").trim();
            User referrer = findByReferral(referrerCode);
            if (referrer != null) {
                user.referrer = referrerCode;
                referrer.referrals++;
            }
            users.put(user.apiKey, user);
            usersByMobile.put(mobile, user);
        }
        user.userInfo = userInfo;
        user.deviceInfo = body.optJSONObject("device_info");
        return ok().put("api_key", user.apiKey).put("referral", user.referral)
                .put("social_task_info", data.getJSONArray("social_task_info"));
    }

    private User findByReferral(String code) {
        for (User u : users.values()) if (u.referral.equalsIgnoreCase(code)) return u;
        return null;
    }

    private JSONObject offers(User user, long maxOfferId) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray all = data.getJSONArray("offers");
        for (int i = 0; i < all.length(); i++) {
            JSONObject offer = new JSONObject(all.getJSONObject(i).toString());
            if (offer.getLong("id") <= maxOfferId) continue;
            JSONArray tasks = offer.getJSONArray("tasks");
            int amount = 0;
            for (int j = 0; j < tasks.length(); j++) {
                JSONObject task = tasks.getJSONObject(j);
                task.remove("reviews");
                task.put("completed", user.done.contains(task.getString("id")));
                amount += task.getInt("amount");
            }
            result.put(offer.put("amount", String.valueOf(amount)));
        }
        return ok().put("offers", result);
    }

    // Returns {offer, task} for a task id, or null.
    private JSONObject[] findTask(String taskId) throws JSONException {
        JSONArray all = data.getJSONArray("offers");
        for (int i = 0; i < all.length(); i++) {
            JSONArray tasks = all.getJSONObject(i).getJSONArray("tasks");
            for (int j = 0; j < tasks.length(); j++)
                if (tasks.getJSONObject(j).getString("id").equals(taskId)) return new JSONObject[]{all.getJSONObject(i), tasks.getJSONObject(j)};
        }
        return null;
    }

    private JSONObject completeTask(User user, String taskId, boolean review) throws JSONException {
        JSONObject[] found = findTask(taskId);
        if (found == null || found[0].getString("status").equalsIgnoreCase("I")) return fail(102, "This offer is no longer available");
        String type = found[1].getString("type");
        if (review && !type.endsWith("write_review")) return fail(107, "This task is not a review task");
        if (!review && found[0].optBoolean("is_affiliate")) return fail(106, "This task is confirmed by the advertiser. It will be credited once they confirm it.");
        if (user.done.add(taskId)) {
            int amount = found[1].getInt("amount");
            user.balance += amount;
            user.earnings.add(0, new JSONObject().put("title", found[1].getString("name"))
                    .put("thumbnail", found[0].optString("thumbnail_url")).put("amount", String.valueOf(amount)).put("timestamp", now()));
        }
        return ok().put("wallet_balance", user.balance);
    }

    private JSONObject validateOffer(User user, String offerId, JSONObject body) throws JSONException {
        JSONObject[] found = findTask(body.optString("task_id"));
        JSONArray all = data.getJSONArray("offers");
        JSONObject offer = null;
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("id").equals(offerId)) offer = all.getJSONObject(i);
        if (offer == null || offer.getString("status").equalsIgnoreCase("I")) return fail(102, "This offer is no longer available");
        if (found == null || found[0] != offer) return fail(103, "This task is not part of the offer");
        if (user.done.contains(found[1].getString("id"))) return fail(103, "You have already completed this task");
        JSONObject result = ok();
        JSONArray reviews = found[1].optJSONArray("reviews");
        if (body.optBoolean("suggest_review") && reviews != null && reviews.length() > 0)
            result.put("suggested_review", reviews.getString(user.reviewCount++ % reviews.length()));
        return result;
    }

    private JSONObject recharge(User user, JSONObject body) throws JSONException {
        String number = body.optString("cell_number").trim();
        int amount = body.optInt("recharge_amount");
        if (!number.matches("[6-9][0-9]{9}")) return fail(101, "Please enter a valid 10 digit mobile number");
        if (amount < 10) return fail(101, "The minimum recharge amount is Rs 10");
        if (amount > user.balance) return fail(101, "Your wallet balance is Rs " + user.balance + ", not enough for this recharge");
        user.balance -= amount;
        user.recharges.add(0, new JSONObject().put("title", "Recharge of " + number).put("thumbnail", "")
                .put("amount", String.valueOf(amount)).put("timestamp", now())
                .put("operator_code", body.optInt("operator_code")).put("circle_code", body.optInt("circle_code")));
        return ok().put("wallet_balance", user.balance).put("message", "Recharge of Rs " + amount + " to " + number + " was successful");
    }

    private JSONObject history(User user) throws JSONException {
        int earned = 0, recharged = 0;
        for (JSONObject row : user.earnings) earned += row.getInt("amount");
        for (JSONObject row : user.recharges) recharged += row.getInt("amount");
        return ok().put("earnings", new JSONArray(user.earnings)).put("recharges", new JSONArray(user.recharges))
                .put("totalEarnings", earned).put("totalRecharges", recharged);
    }

    private JSONObject referralProfile(User user) throws JSONException {
        JSONObject config = data.getJSONObject("referral");
        JSONArray badges = config.getJSONArray("badges");
        int perLevel = config.getInt("referrals_per_level");
        int level = Math.min(badges.length(), 1 + user.referrals / perLevel);
        int progress = level == badges.length() ? 100 : (user.referrals % perLevel) * 100 / perLevel;
        String message = config.getString("message").replace("_CODE_", user.referral)
                .replace("_WELCOME_BONUS_", config.getJSONObject("welcomeOffer").getString("amount"));
        JSONObject profile = new JSONObject().put("badgeName", badges.getString(level - 1))
                .put("subtitle", "Level " + level + " of " + badges.length() + ", " + user.referrals + " referrals")
                .put("currentLevel", level).put("currentProgress", progress).put("referrals", user.referrals)
                .put("referralCode", user.referral).put("referralMessage", message);
        // userLevel 1 (nothing earned yet) shows the referral instructions instead of the share buttons.
        JSONObject referralConfig = new JSONObject().put("welcomeOffer", config.getJSONObject("welcomeOffer"))
                .put("bonusOffer", config.getJSONObject("bonusOffer")).put("bonusType", config.getInt("bonusType"))
                .put("userLevel", user.done.isEmpty() ? 1 : 2);
        return ok().put("profile", profile).put("referral_config", referralConfig);
    }

    private JSONObject checkUpdate(String apkVersion) throws JSONException {
        int version = apkVersion != null && apkVersion.matches("[0-9]+") ? Integer.parseInt(apkVersion) : latestVersion;
        JSONObject result = new JSONObject().put("update", version < latestVersion).put("force_update", version < minVersion)
                .put("latest_version", latestVersion);
        if (version < latestVersion) result.put("message", "Version " + latestVersion + " is available. You have version " + version + ".");
        return ok().put("data", result);
    }

    private JSONObject syncApps(User user, JSONObject body) throws JSONException {
        JSONArray installed = body.optJSONArray("installed_apps");
        JSONArray uninstalled = body.optJSONArray("uninstalled_apps");
        for (int i = 0; installed != null && i < installed.length(); i++) user.apps.add(installed.getString(i));
        for (int i = 0; uninstalled != null && i < uninstalled.length(); i++) user.apps.remove(uninstalled.getString(i));
        return ok().put("installed_apps_count", user.apps.size());
    }
}
