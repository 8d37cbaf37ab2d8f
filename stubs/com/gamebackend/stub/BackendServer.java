/*
 * Stand-in for the game's backend, which can't be had: the Bamboo and Zhuzi API hosts of
 * com.selteto.common.net.config.Host, the analytics receiver at ta_server_url, and the advert match
 * host of com.welnevia.advert.Network (its matchUrl, taken from zhuzi_url when that is configured).
 * One plain JDK HTTP server on 127.0.0.1 answers each path the app calls with the envelope its
 * callers parse, {"code":0,"msg":"success","data":{...}} (code 0 is success; the log-data endpoint
 * answers code 1, as HttpCall expects there), built from the request and a little state kept in
 * memory: accounts, tokens, orders, inherit ids, QR keys, play budgets, error reports and analytics
 * events. It checks no signature header and decodes no encrypted parameter (did, game_info, ...);
 * requests to a loopback host are sent unsigned anyway. Unknown paths answer HTTP 404.
 *
 * The shipped assets/app_config.json points bamboo_url, zhuzi_url and ta_server_url at
 * http://127.0.0.1:17080. main() starts the server there (or on the port given as its argument);
 * tests call startForTests(), which starts it in-process on that port once and resets its state.
 */
package com.gamebackend.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {
    public static final int DEFAULT_PORT = 17080;

    public static final int CODE_OK = 0;
    /** Success on the log-data endpoints. */
    public static final int CODE_LOG_DATA_OK = 1;
    public static final int CODE_BAD_PARAM = 10001;
    public static final int CODE_NOT_LOGGED_IN = 10002;
    public static final int CODE_NOT_FOUND = 10004;
    public static final int CODE_CONFLICT = 10009;
    /** The QR key was already used to sign in (BambooFragmentManager shows "already used"). */
    public static final int CODE_QRCODE_USED = 100015;
    /** The QR key expired (BambooFragmentManager shows "expired"). */
    public static final int CODE_QRCODE_EXPIRED = 100016;

    public static final String QRCODE_WAITING = "waiting";
    public static final String QRCODE_SCANNED = "scanned";
    public static final String QRCODE_CONFIRMED = "confirmed";
    public static final String QRCODE_EXPIRED = "expired";

    public static final String ORDER_CREATED = "created";
    public static final String ORDER_PAID = "paid";

    private static BackendServer shared;

    private final SecureRandom random = new SecureRandom();

    private HttpServer server;
    private ExecutorService executor;
    private int port;

    // State, guarded by this.
    private final Map<String, List<ReceivedRequest>> requests = new LinkedHashMap<>();
    private final List<JSONObject> errorReports = new ArrayList<>();
    private final List<JSONObject> taEvents = new ArrayList<>();
    private final List<JSONObject> logEntries = new ArrayList<>();
    private final Map<String, Account> accountsByChannelUser = new HashMap<>();
    private final Map<Long, Account> accountsById = new HashMap<>();
    private final Map<String, Account> accountsByToken = new HashMap<>();
    private final Map<String, Account> lastLoginByApp = new HashMap<>();
    private final Map<String, Long> inheritOwners = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, Qrcode> qrcodes = new LinkedHashMap<>();
    private final Map<String, Long> deviceLaunches = new HashMap<>();
    private final Map<String, Long> deviceActivations = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> appConfig = new LinkedHashMap<>();
    private long lastUserId;
    private long lastOrderNo;
    private Long playBudgetSeconds;
    private Version latestVersion;
    private int refuseLoginCode;
    private String refuseLoginMsg;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BackendServer backend = new BackendServer();
        backend.start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        System.out.println("backend stand-in listening on " + backend.baseUrl());
    }

    /**
     * The server tests share: started on {@link #DEFAULT_PORT} on the first call (the port the
     * shipped app_config.json names), its state reset on every call.
     */
    public static synchronized BackendServer startForTests() {
        if (shared == null) {
            shared = new BackendServer();
        }
        // Test classes run in parallel JVMs: one may hold the port until its class ends, so a bind
        // refused for that reason is retried for a while.
        long deadline = System.currentTimeMillis() + 5 * 60_000L;
        while (!shared.isRunning()) {
            try {
                shared.start(DEFAULT_PORT);
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw new UncheckedIOException("cannot listen on 127.0.0.1:" + DEFAULT_PORT, e);
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new UncheckedIOException("cannot listen on 127.0.0.1:" + DEFAULT_PORT, e);
                }
            } catch (IOException e) {
                throw new UncheckedIOException("cannot listen on 127.0.0.1:" + DEFAULT_PORT, e);
            }
        }
        shared.reset();
        return shared;
    }

    public synchronized void start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already listening on " + baseUrl());
        }
        HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-stub");
            thread.setDaemon(true);
            return thread;
        });
        created.setExecutor(executor);
        created.createContext("/", this::handle);
        created.start();
        server = created;
        this.port = created.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            executor.shutdownNow();
            executor = null;
        }
    }

    public synchronized boolean isRunning() {
        return server != null;
    }

    public synchronized int getPort() {
        return port;
    }

    public synchronized String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** Forgets every account, order, key, report, event, recorded request and setting. */
    public synchronized void reset() {
        requests.clear();
        errorReports.clear();
        taEvents.clear();
        logEntries.clear();
        accountsByChannelUser.clear();
        accountsById.clear();
        accountsByToken.clear();
        lastLoginByApp.clear();
        inheritOwners.clear();
        orders.clear();
        qrcodes.clear();
        deviceLaunches.clear();
        deviceActivations.clear();
        files.clear();
        appConfig.clear();
        lastUserId = 0;
        lastOrderNo = 0;
        playBudgetSeconds = null;
        latestVersion = null;
        refuseLoginCode = 0;
        refuseLoginMsg = null;
    }

    // ---- for tests ----

    /** The requests received on a path, oldest first. */
    public synchronized List<ReceivedRequest> requests(String path) {
        List<ReceivedRequest> list = requests.get(path);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** The reports received on /log/error, each the JSON object sent. */
    public synchronized List<JSONObject> errorReports() {
        return copies(errorReports);
    }

    /** The records received on /sync, each with the batch's "#app_id" added. */
    public synchronized List<JSONObject> taEvents() {
        return copies(taEvents);
    }

    /** The log entries received on /log-data/create-list. */
    public synchronized List<JSONObject> logEntries() {
        return copies(logEntries);
    }

    /**
     * The version /app/upgrade/do offers to any older app; downloadPath is a path of this server
     * (see {@link #serveFile}). Without it, no update is offered.
     */
    public synchronized void setLatestVersion(int versionCode, String versionName, String downloadPath,
                                              boolean forceUpgrade, String remark) {
        latestVersion = new Version(versionCode, versionName, downloadPath, forceUpgrade, remark == null ? "" : remark);
    }

    /** Serves content on GET path, with byte ranges ("bytes=N-") for resumed downloads. */
    public synchronized void serveFile(String path, byte[] content) {
        files.put(path, content.clone());
    }

    /** The next /login is refused with this code (non-zero) and message. */
    public synchronized void refuseNextLogin(int code, String msg) {
        if (code == CODE_OK) {
            throw new IllegalArgumentException("a refusal needs a non-zero code");
        }
        refuseLoginCode = code;
        refuseLoginMsg = msg;
    }

    /**
     * Every account's play budget in seconds, counted from its first sign-in; null (the default)
     * means play is not limited.
     */
    public synchronized void setPlayBudgetSeconds(Long seconds) {
        playBudgetSeconds = seconds;
    }

    /** Marks an order paid, as the channel's payment notice would; false for an unknown order. */
    public synchronized boolean markOrderPaid(String orderId) {
        Order order = orders.get(orderId);
        if (order == null) {
            return false;
        }
        order.status = ORDER_PAID;
        return true;
    }

    /**
     * Issues a QR sign-in key for another device (device_id, device_mode), as that device's login
     * screen would show it; it expires after ttlSeconds (0 makes it expired at once).
     */
    public synchronized String issueQrcode(String deviceId, String deviceMode, long ttlSeconds) {
        long now = System.currentTimeMillis();
        Qrcode qrcode = new Qrcode(randomHex(16), deviceId, deviceMode, String.valueOf(now / 1000L),
                randomHex(16), now + ttlSeconds * 1000L);
        qrcodes.put(qrcode.key, qrcode);
        return qrcode.key;
    }

    /** waiting, scanned, confirmed or expired; null for an unknown key. */
    public synchronized String qrcodeStatus(String key) {
        Qrcode qrcode = qrcodes.get(key);
        return qrcode == null ? null : qrcode.currentStatus();
    }

    /** A field /appConfig/get answers (e.g. addiction_name, checkAgreement). */
    public synchronized void setAppConfig(String key, String value) {
        appConfig.put(key, value);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] bodyBytes = readAll(exchange.getRequestBody());
            String body = new String(bodyBytes, StandardCharsets.UTF_8);
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                parseForm(body, params);
            }
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    headers.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue().get(0));
                }
            }
            byte[] file;
            synchronized (this) {
                requests.computeIfAbsent(path, k -> new ArrayList<>())
                        .add(new ReceivedRequest(method, path, params, headers, body));
                file = "GET".equals(method) ? files.get(path) : null;
            }
            if (file != null) {
                sendFile(exchange, file);
                return;
            }
            Answer answer;
            try {
                answer = route(path, params, body);
            } catch (JSONException e) {
                answer = new Answer(500, CODE_BAD_PARAM, e.getMessage(), null);
            }
            byte[] out = answer.envelope().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(answer.status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        }
    }

    private synchronized Answer route(String path, Map<String, String> p, String body) throws JSONException {
        switch (path) {
            case "/login":
                return login(p);
            case "/user/inherit":
                return inherit(p);
            case "/user/erase":
                return erase(p);
            case "/user/playLog/get":
                return playLog(p);
            case "/order/create":
                return createOrder(p);
            case "/order/query":
                return queryOrder(p);
            case "/app/upgrade/do":
                return upgrade(p);
            case "/qrcode/get":
                return getQrcode(p);
            case "/qrcode/save":
                return saveQrcode(p);
            case "/role/save":
                return saveRole(p);
            case "/appConfig/get":
                return ok(new JSONObject(appConfig));
            case "/ta/device/launch":
                return deviceLaunch(p);
            case "/device/active":
                return deviceActive(p);
            case "/analytics/event/report":
                return advertEvent(p);
            case "/log/error":
                return errorReport(body);
            case "/sync":
                return taSync(body);
            case "/log-data/create-list":
                return logData(body);
            default:
                return new Answer(404, 404, "no such path: " + path, null);
        }
    }

    // ---- accounts ----

    /** data: the channel login data, URL-encoded JSON {channel_user_id, token, account_type}. */
    private Answer login(Map<String, String> p) throws JSONException {
        if (refuseLoginCode != CODE_OK) {
            Answer refused = fail(refuseLoginCode, refuseLoginMsg == null ? "login refused" : refuseLoginMsg);
            refuseLoginCode = CODE_OK;
            refuseLoginMsg = null;
            return refused;
        }
        String appId = p.getOrDefault("app_id", "");
        String data = p.getOrDefault("data", "");
        if (appId.isEmpty()) {
            return fail(CODE_BAD_PARAM, "app_id missing");
        }
        if (data.isEmpty()) {
            return fail(CODE_BAD_PARAM, "login data missing");
        }
        JSONObject login;
        try {
            login = new JSONObject(data);
        } catch (JSONException e) {
            return fail(CODE_BAD_PARAM, "login data malformed");
        }
        String channelUserId = login.optString("channel_user_id");
        String channelToken = login.optString("token");
        String accountType = login.optString("account_type");
        if (channelUserId.isEmpty() || channelToken.isEmpty() || accountType.isEmpty()) {
            return fail(CODE_BAD_PARAM, "login data needs channel_user_id, token and account_type");
        }
        String channel = p.getOrDefault("sdk_channel", "");
        String key = appId + "/" + channel + "/" + channelUserId;
        Account account = accountsByChannelUser.get(key);
        boolean isNew = account == null;
        if (isNew) {
            long userId = ++lastUserId;
            account = new Account(key, appId, userId, openIdOf(appId, userId), channelUserId, System.currentTimeMillis());
            accountsByChannelUser.put(key, account);
            accountsById.put(userId, account);
        }
        account.accountType = accountType;
        if (account.token != null) {
            accountsByToken.remove(account.token);
        }
        account.token = randomHex(16);
        accountsByToken.put(account.token, account);
        lastLoginByApp.put(appId, account);
        return ok(new JSONObject()
                .put("user_id", account.userId)
                .put("open_id", account.openId)
                .put("token", account.token)
                .put("is_new", isNew)
                .put("is_white", false)
                .put("channel_user_id", account.channelUserId)
                .put("account_type", account.accountType)
                .put("extra", "")
                .put("ctime", account.createdMs)
                .put("bamboo_account_ctime", formatTime(account.createdMs)));
    }

    /** Binds inherit_id to the signed-in account named by the common user_id and open_id. */
    private Answer inherit(Map<String, String> p) throws JSONException {
        String inheritId = p.getOrDefault("inherit_id", "");
        if (inheritId.isEmpty()) {
            return fail(CODE_BAD_PARAM, "inherit_id missing");
        }
        Account account = signedIn(p);
        if (account == null) {
            return fail(CODE_NOT_LOGGED_IN, "not logged in");
        }
        Long owner = inheritOwners.get(inheritId);
        if (owner != null && owner != account.userId) {
            return fail(CODE_CONFLICT, "inherit id already bound to another account");
        }
        if (account.inheritId != null && !account.inheritId.equals(inheritId)) {
            inheritOwners.remove(account.inheritId);
        }
        account.inheritId = inheritId;
        inheritOwners.put(inheritId, account.userId);
        return ok(new JSONObject()
                .put("inherit_id", inheritId)
                .put("user_id", account.userId)
                .put("open_id", account.openId));
    }

    /** Deletes the account named by user_id, open_id and channel_user_id; its next login is new. */
    private Answer erase(Map<String, String> p) throws JSONException {
        Account account = signedIn(p);
        if (account == null) {
            return fail(CODE_NOT_LOGGED_IN, "not logged in");
        }
        if (!account.channelUserId.equals(p.getOrDefault("channel_user_id", ""))) {
            return fail(CODE_NOT_FOUND, "no such account");
        }
        accountsByChannelUser.remove(account.key);
        accountsById.remove(account.userId);
        if (account.token != null) {
            accountsByToken.remove(account.token);
        }
        if (account.inheritId != null) {
            inheritOwners.remove(account.inheritId);
        }
        lastLoginByApp.values().removeIf(a -> a == account);
        return ok(new JSONObject().put("user_id", account.userId));
    }

    /**
     * The request names no user (its did is encrypted afresh each time), so this stand-in, which
     * serves one device, answers for the app's last signed-in account: remain_time is the seconds
     * left of the play budget, or null when play is not limited or nobody signed in.
     */
    private Answer playLog(Map<String, String> p) throws JSONException {
        String appId = p.getOrDefault("app_id", "");
        if (appId.isEmpty()) {
            return fail(CODE_BAD_PARAM, "app_id missing");
        }
        Account account = lastLoginByApp.get(appId);
        JSONObject data = new JSONObject();
        if (account == null || playBudgetSeconds == null) {
            data.put("remain_time", JSONObject.NULL);
        } else {
            long played = (System.currentTimeMillis() - account.createdMs) / 1000L;
            data.put("user_id", account.userId);
            data.put("remain_time", Math.max(0L, playBudgetSeconds - played));
        }
        return ok(data);
    }

    // ---- orders ----

    private Answer createOrder(Map<String, String> p) throws JSONException {
        Account account = signedIn(p);
        if (account == null) {
            return fail(CODE_NOT_LOGGED_IN, "not logged in");
        }
        String cpOrderId = p.getOrDefault("cp_order_id", "");
        String itemId = p.getOrDefault("item_id", "");
        if (cpOrderId.isEmpty() || itemId.isEmpty()) {
            return fail(CODE_BAD_PARAM, "cp_order_id and item_id are required");
        }
        BigDecimal money;
        try {
            money = new BigDecimal(p.getOrDefault("money", ""));
        } catch (NumberFormatException e) {
            return fail(CODE_BAD_PARAM, "money is not a number");
        }
        if (money.signum() <= 0) {
            return fail(CODE_BAD_PARAM, "money must be positive");
        }
        long now = System.currentTimeMillis();
        String orderId = String.format(Locale.US, "%s%d%06d", account.appId, now / 1000L, ++lastOrderNo);
        Order order = new Order(orderId, account.userId, cpOrderId, itemId, p.getOrDefault("item_name", ""),
                money.toPlainString(), p.getOrDefault("currency", ""), now);
        orders.put(orderId, order);
        return ok(order.toJson());
    }

    private Answer queryOrder(Map<String, String> p) throws JSONException {
        String orderId = p.getOrDefault("order_id", "");
        if (orderId.isEmpty()) {
            return fail(CODE_BAD_PARAM, "order_id missing");
        }
        Order order = orders.get(orderId);
        String userId = p.get("user_id");
        if (order == null || (userId != null && !userId.equals(String.valueOf(order.userId)))) {
            return fail(CODE_NOT_FOUND, "no such order");
        }
        return ok(order.toJson());
    }

    // ---- app update ----

    /** An empty data object means no update (UpdateApp reads nothing then). */
    private Answer upgrade(Map<String, String> p) throws JSONException {
        if (p.getOrDefault("bundle_id", "").isEmpty()) {
            return fail(CODE_BAD_PARAM, "bundle_id missing");
        }
        long current;
        try {
            current = Long.parseLong(p.getOrDefault("version_id", ""));
        } catch (NumberFormatException e) {
            return fail(CODE_BAD_PARAM, "version_id is not a number");
        }
        Version latest = latestVersion;
        if (latest == null || latest.code <= current) {
            return ok(new JSONObject());
        }
        byte[] file = latest.path == null ? null : files.get(latest.path);
        return ok(new JSONObject()
                .put("version", latest.name)
                .put("version_id", latest.code)
                .put("download_url", latest.path == null ? "" : baseUrl() + latest.path)
                .put("size", file == null ? "" : sizeText(file.length))
                .put("remark", latest.remark)
                .put("is_force_upgrade", latest.force ? 1 : 0)
                .put("force_upgrade_time", latest.force ? formatTime(System.currentTimeMillis()) : ""));
    }

    // ---- QR sign-in ----

    private Answer getQrcode(Map<String, String> p) throws JSONException {
        String key = p.getOrDefault("key", "");
        if (key.isEmpty()) {
            return fail(CODE_BAD_PARAM, "key missing");
        }
        Qrcode qrcode = qrcodes.get(key);
        if (qrcode == null) {
            return fail(CODE_NOT_FOUND, "no such qrcode");
        }
        Answer unusable = unusable(qrcode);
        if (unusable != null) {
            return unusable;
        }
        return ok(new JSONObject()
                .put("key", qrcode.key)
                .put("device_id", qrcode.deviceId)
                .put("device_mode", qrcode.deviceMode)
                .put("ts", qrcode.ts)
                .put("nonce", qrcode.nonce)
                .put("status", qrcode.currentStatus()));
    }

    /**
     * Finds the key by its nonce, device_id and ts. Without a token parameter it marks the key
     * scanned; with one (the confirmation) the token must be a signed-in account's, and the key is
     * then used up.
     */
    private Answer saveQrcode(Map<String, String> p) throws JSONException {
        String nonce = p.getOrDefault("nonce", "");
        String deviceId = p.getOrDefault("device_id", "");
        String ts = p.getOrDefault("ts", "");
        if (nonce.isEmpty() || deviceId.isEmpty() || ts.isEmpty()) {
            return fail(CODE_BAD_PARAM, "device_id, ts and nonce are required");
        }
        Qrcode qrcode = null;
        for (Qrcode candidate : qrcodes.values()) {
            if (candidate.nonce.equals(nonce) && candidate.deviceId.equals(deviceId) && candidate.ts.equals(ts)) {
                qrcode = candidate;
            }
        }
        if (qrcode == null) {
            return fail(CODE_NOT_FOUND, "no such qrcode");
        }
        Answer unusable = unusable(qrcode);
        if (unusable != null) {
            return unusable;
        }
        if (!p.containsKey("token")) {
            qrcode.status = QRCODE_SCANNED;
            return ok(new JSONObject().put("key", qrcode.key).put("status", qrcode.status));
        }
        Account account = accountsByToken.get(p.get("token"));
        if (account == null) {
            return fail(CODE_NOT_LOGGED_IN, "not logged in");
        }
        qrcode.status = QRCODE_CONFIRMED;
        return ok(new JSONObject()
                .put("key", qrcode.key)
                .put("status", qrcode.status)
                .put("user_id", account.userId)
                .put("open_id", account.openId));
    }

    private Answer unusable(Qrcode qrcode) {
        String status = qrcode.currentStatus();
        if (QRCODE_CONFIRMED.equals(status)) {
            return fail(CODE_QRCODE_USED, "qrcode already used");
        }
        if (QRCODE_EXPIRED.equals(status)) {
            return fail(CODE_QRCODE_EXPIRED, "qrcode expired");
        }
        return null;
    }

    // ---- roles, devices, advert events ----

    /** user_id here is the channel user id, app_id the channel app id. */
    private Answer saveRole(Map<String, String> p) throws JSONException {
        String roleId = p.getOrDefault("role_id", "");
        String serverId = p.getOrDefault("server_id", "");
        String userId = p.getOrDefault("user_id", "");
        if (roleId.isEmpty() || serverId.isEmpty() || userId.isEmpty()) {
            return fail(CODE_BAD_PARAM, "role_id, server_id and user_id are required");
        }
        return ok(new JSONObject()
                .put("role_id", roleId)
                .put("server_id", serverId)
                .put("user_id", userId)
                .put("role_level", p.getOrDefault("role_level", "")));
    }

    /** Keyed by distinct_id (the did is encrypted afresh each time): its first launch time. */
    private Answer deviceLaunch(Map<String, String> p) throws JSONException {
        String distinctId = p.getOrDefault("distinct_id", "");
        if (distinctId.isEmpty()) {
            return fail(CODE_BAD_PARAM, "distinct_id missing");
        }
        long launched = deviceLaunches.computeIfAbsent(distinctId, k -> System.currentTimeMillis());
        return ok(new JSONObject()
                .put("distinct_id", distinctId)
                .put("bamboo_device_launch", formatTime(launched)));
    }

    /** On the ta_server_url host: the server's clock and the device's first activation, in ms. */
    private Answer deviceActive(Map<String, String> p) throws JSONException {
        String deviceId = p.getOrDefault("device_id", "");
        if (deviceId.isEmpty()) {
            return fail(CODE_BAD_PARAM, "device_id missing");
        }
        long now = System.currentTimeMillis();
        long active = deviceActivations.computeIfAbsent(deviceId, k -> now);
        return ok(new JSONObject()
                .put("device_id", deviceId)
                .put("server_ms", now)
                .put("device_active_ms", active));
    }

    /** The match host's attribution event report. */
    private Answer advertEvent(Map<String, String> p) throws JSONException {
        String eventName = p.getOrDefault("event_name", "");
        if (eventName.isEmpty()) {
            return fail(CODE_BAD_PARAM, "event_name missing");
        }
        return ok(new JSONObject()
                .put("event_name", eventName)
                .put("amount", p.getOrDefault("amount", "0")));
    }

    // ---- reports and analytics ----

    /** The JSON object ErrorLogInterceptor sends (zz_app_id, zz_tag, zz_msg, ...). */
    private Answer errorReport(String body) throws JSONException {
        JSONObject report;
        try {
            report = new JSONObject(body);
        } catch (JSONException e) {
            return fail(CODE_BAD_PARAM, "report is not JSON");
        }
        if (report.optString("zz_app_id").isEmpty() || !report.has("zz_msg")) {
            return fail(CODE_BAD_PARAM, "zz_app_id and zz_msg are required");
        }
        errorReports.add(report);
        return ok(new JSONObject().put("id", errorReports.size()));
    }

    /** POST <ta_server_url>/sync: {"#app_id", "data":[records]}. */
    private Answer taSync(String body) throws JSONException {
        JSONArray records;
        String appId;
        try {
            JSONObject batch = new JSONObject(body);
            appId = batch.optString("#app_id");
            records = batch.getJSONArray("data");
        } catch (JSONException e) {
            return new Answer(400, CODE_BAD_PARAM, "batch is not {\"#app_id\", \"data\":[...]}", null);
        }
        if (appId.isEmpty()) {
            return new Answer(400, CODE_BAD_PARAM, "#app_id missing", null);
        }
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (record != null) {
                taEvents.add(new JSONObject(record.toString()).put("#app_id", appId));
            }
        }
        return ok(new JSONObject().put("received", records.length()));
    }

    /** log_write_data=<JSON array>, sent without URL encoding by HttpClient.logMulti. */
    private Answer logData(String body) throws JSONException {
        String prefix = "log_write_data=";
        String value = body.startsWith(prefix) ? body.substring(prefix.length()) : "";
        JSONArray entries;
        try {
            entries = new JSONArray(value);
        } catch (JSONException e) {
            try {
                entries = new JSONArray(URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (JSONException | IllegalArgumentException e2) {
                return fail(CODE_BAD_PARAM, "log_write_data is not a JSON array");
            }
        }
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null) {
                logEntries.add(entry);
            }
        }
        return new Answer(200, CODE_LOG_DATA_OK, "success", new JSONObject().put("count", entries.length()));
    }

    // ---- helpers ----

    /** The account named by the common params user_id and open_id, or null. */
    private Account signedIn(Map<String, String> p) {
        long userId;
        try {
            userId = Long.parseLong(p.getOrDefault("user_id", ""));
        } catch (NumberFormatException e) {
            return null;
        }
        Account account = accountsById.get(userId);
        return account != null && account.openId.equals(p.get("open_id")) ? account : null;
    }

    private static Answer ok(JSONObject data) {
        return new Answer(200, CODE_OK, "success", data);
    }

    private static Answer fail(int code, String msg) {
        return new Answer(200, code, msg, null);
    }

    private void sendFile(HttpExchange exchange, byte[] file) throws IOException {
        Headers out = exchange.getResponseHeaders();
        out.set("Content-Type", "application/octet-stream");
        out.set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        int status = 200;
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            try {
                from = Integer.parseInt(range.substring(6, range.length() - 1));
            } catch (NumberFormatException ignored) {
                from = 0;
            }
            if (from >= file.length) {
                out.set("Content-Range", "bytes */" + file.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            if (from > 0) {
                status = 206;
                out.set("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
            }
        }
        exchange.sendResponseHeaders(status, file.length - from);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(file, from, file.length - from);
        }
    }

    /** a=1&b=2 into params; a value that is not valid URL encoding is kept as sent. */
    private static void parseForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.putIfAbsent(name, value);
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        return buffer.toByteArray();
    }

    private static List<JSONObject> copies(List<JSONObject> list) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject object : list) {
            try {
                result.add(new JSONObject(object.toString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return hex(value);
    }

    private static String openIdOf(String appId, long userId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((appId + ":" + userId).getBytes(StandardCharsets.UTF_8));
            return hex(digest).substring(0, 32);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format(Locale.US, "%02x", b));
        }
        return builder.toString();
    }

    private static String sizeText(long bytes) {
        return bytes < 1024L * 1024L
                ? String.format(Locale.US, "%.2fKB", bytes / 1024f)
                : String.format(Locale.US, "%.2fMB", bytes / 1024f / 1024f);
    }

    private static String formatTime(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
    }

    private static final class Answer {
        final int status;
        final int code;
        final String msg;
        final JSONObject data;

        Answer(int status, int code, String msg, JSONObject data) {
            this.status = status;
            this.code = code;
            this.msg = msg;
            this.data = data;
        }

        String envelope() {
            try {
                JSONObject envelope = new JSONObject().put("code", code).put("msg", msg == null ? "" : msg);
                if (data != null) {
                    envelope.put("data", data);
                }
                return envelope.toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final class Account {
        final String key;
        final String appId;
        final long userId;
        final String openId;
        final String channelUserId;
        final long createdMs;
        String accountType;
        String token;
        String inheritId;

        Account(String key, String appId, long userId, String openId, String channelUserId, long createdMs) {
            this.key = key;
            this.appId = appId;
            this.userId = userId;
            this.openId = openId;
            this.channelUserId = channelUserId;
            this.createdMs = createdMs;
        }
    }

    private static final class Order {
        final String orderId;
        final long userId;
        final String cpOrderId;
        final String itemId;
        final String itemName;
        final String money;
        final String currency;
        final long createdMs;
        String status = ORDER_CREATED;

        Order(String orderId, long userId, String cpOrderId, String itemId, String itemName, String money,
              String currency, long createdMs) {
            this.orderId = orderId;
            this.userId = userId;
            this.cpOrderId = cpOrderId;
            this.itemId = itemId;
            this.itemName = itemName;
            this.money = money;
            this.currency = currency;
            this.createdMs = createdMs;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("order_id", orderId)
                    .put("cp_order_id", cpOrderId)
                    .put("item_id", itemId)
                    .put("item_name", itemName)
                    .put("money", money)
                    .put("currency", currency)
                    .put("user_id", userId)
                    .put("status", status)
                    .put("ctime", createdMs);
        }
    }

    private static final class Qrcode {
        final String key;
        final String deviceId;
        final String deviceMode;
        final String ts;
        final String nonce;
        final long expiresMs;
        String status = QRCODE_WAITING;

        Qrcode(String key, String deviceId, String deviceMode, String ts, String nonce, long expiresMs) {
            this.key = key;
            this.deviceId = deviceId;
            this.deviceMode = deviceMode;
            this.ts = ts;
            this.nonce = nonce;
            this.expiresMs = expiresMs;
        }

        String currentStatus() {
            if (!QRCODE_CONFIRMED.equals(status) && System.currentTimeMillis() >= expiresMs) {
                return QRCODE_EXPIRED;
            }
            return status;
        }
    }

    private static final class Version {
        final int code;
        final String name;
        final String path;
        final boolean force;
        final String remark;

        Version(int code, String name, String path, boolean force, String remark) {
            this.code = code;
            this.name = name;
            this.path = path;
            this.force = force;
            this.remark = remark;
        }
    }
}
