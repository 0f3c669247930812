/*
 * Stand-in for the platform's API and push servers, which can't be had here: a small HTTP server on
 * a loopback port that answers the paths the SDK's request classes use, building each answer from
 * what the request sent. Tests and the example start it.
 */
package com.callalin.stubserver;

import com.callalin.core.requestpostman.constants.NXToyServerURL;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;
import com.callalin.core.requestpostman.request.NXToyPushRequest;
import com.callalin.core.requestpostman.request.NXToyStoreRequest;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Every path goes to answer, which records the request, finds its Handler by exact path in routes
 * and writes a JSON object. On success that object holds errorCode 0 and an empty errorText, with
 * the handler's value under result or a TopLevel's fields beside them. A Failure gives its own
 * code and text, any other RuntimeException gives code 400, and the HTTP status is 200 either way.
 * The route methods run from the constructor and keep state in per-instance maps: e-mail accounts
 * with npsn counting up from 100000001, push policies per uuid and migration tokens.
 */
public class StubPlatformServer {

    /** Wrong or unknown requests are answered with this code. */
    public static final int ERROR_BAD_REQUEST = 400;
    public static final int ERROR_NOT_FOUND = 404;

    /** What one request sent. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final String body;

        Request(HttpExchange exchange, String body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
            }
            this.body = body;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        /** The body as a JSON object ({} when there is none). */
        public JsonObject json() {
            return body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        }
    }

    /** Thrown by a handler to answer with an error code and text. */
    public static class Failure extends RuntimeException {
        final int code;

        public Failure(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    /** Builds the "result" of an answer from the request; null gives no "result". */
    public interface Handler {
        Object handle(Request request);
    }

    /** A handler's answer whose fields stand beside errorCode rather than under "result". */
    public static class TopLevel {
        final Map<String, Object> fields;

        public TopLevel(Map<String, Object> fields) {
            this.fields = fields;
        }
    }

    private final HttpServer server;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private final Gson gson = new Gson();

    public StubPlatformServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        routePolicies();
        routePush();
        routeEmailAccounts();
        routeBanners();
        routePlates();
        routeDataMigration();
    }

    /** The policies of each type, and the phone numbers that agreed to be collected (2505). */
    private static final Map<String, int[]> POLICIES = Map.of("terms", new int[]{2502, 2505});
    private final Map<String, Boolean> phoneAgreements = new ConcurrentHashMap<>();

    private void routePolicies() {
        route("/sdk/policy/get", request -> {
            int[] codes = POLICIES.get(request.json().get("type").getAsString());
            if (codes == null) {
                throw new Failure(ERROR_BAD_REQUEST, "unknown policy type");
            }
            List<Map<String, Object>> policy = new ArrayList<>();
            for (int code : codes) {
                policy.add(Map.of("code", code));
            }
            return Map.of("policy", policy);
        });
        route("/sdk/policy/validate", request -> {
            JsonObject params = request.json().getAsJsonObject("params");
            switch (request.json().get("policyCode").getAsInt()) {
                case 2502: {
                    // Purchases: a buyer under 20 (the consent screen's limit) needs a guardian's
                    // consent (2503), others confirm (2504).
                    String yyyyMM = params.get("yyyyMM").getAsString();
                    int year = Integer.parseInt(yyyyMM.substring(0, 4));
                    int month = Integer.parseInt(yyyyMM.substring(4));
                    LocalDate now = LocalDate.now();
                    int months = (now.getYear() - year) * 12 + now.getMonthValue() - month;
                    return Map.of("code", months < 20 * 12 ? 2503 : 2504);
                }
                case 2505: {
                    String phone = params.get("phone").getAsString();
                    switch (params.get("method").getAsString()) {
                        case "put":
                            phoneAgreements.put(phone, true);
                            return null;
                        case "delete":
                            phoneAgreements.remove(phone);
                            return null;
                        default:
                            return Map.of("code", phoneAgreements.containsKey(phone) ? 2501 : 2505);
                    }
                }
                default:
                    throw new Failure(ERROR_BAD_REQUEST, "unknown policy");
            }
        });
        Handler pushAgreement = request -> Map.of("createdAt",
                LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        route("/sdk/push/on", pushAgreement);
        route("/sdk/push/off", pushAgreement);
    }

    /** The push server (version 2): a token is registered with the country and locale it names. */
    private void routePush() {
        route("/push/v2/token", request -> {
            JsonObject body = request.json();
            String pushKey = body.get("pushKey").getAsString();
            if (pushKey.isEmpty()) {
                throw new Failure(ERROR_BAD_REQUEST, "no push key");
            }
            return Map.of("pushKey", pushKey,
                    "countryCode", body.get("countryCode").getAsString(),
                    "localeCode", body.get("localeCode").getAsString());
        });
        // Receive (ack) and click reports name the platform's push id and Firebase's message id.
        Handler pushEvent = request -> {
            if (request.json().get("pushId").getAsString().isEmpty()) {
                throw new Failure(ERROR_BAD_REQUEST, "no push id");
            }
            return null;
        };
        route("/push/v2/ack", pushEvent);
        route("/push/v2/click", pushEvent);
        // Push policies, kept per device (uuid); a device never set has push off.
        route("/push/v2/policy/get", request -> {
            JsonObject policies = pushPolicies.get(deviceOf(request));
            return policies != null ? policies : Map.of("push", false);
        });
        route("/push/v2/policy/set", request -> {
            JsonObject policies = request.json().getAsJsonObject("policies");
            if (policies == null) {
                throw new Failure(ERROR_BAD_REQUEST, "no policies");
            }
            pushPolicies.put(deviceOf(request), policies);
            return policies;
        });
    }

    private final Map<String, JsonObject> pushPolicies = new ConcurrentHashMap<>();

    private static String deviceOf(Request request) {
        String uuid = request.json().get("uuid").getAsString();
        if (uuid.isEmpty()) {
            throw new Failure(ERROR_BAD_REQUEST, "no uuid");
        }
        return uuid;
    }

    /** E-mail login answers: no such account, and a password that does not match. */
    public static final int ERROR_NO_ACCOUNT = 1203;
    public static final int ERROR_WRONG_PASSWORD = 1405;
    public static final int ERROR_NOT_LOGGED_IN = 401;

    /** An e-mail account signed up here; each login gives it a new token. */
    private static class EmailAccount {
        final long npsn;
        final String password;
        volatile String npToken;

        EmailAccount(long npsn, String password) {
            this.npsn = npsn;
            this.password = password;
        }
    }

    private final Map<String, EmailAccount> emailAccounts = new ConcurrentHashMap<>();
    private final AtomicLong nextNpsn = new AtomicLong(100000001L);

    private void routeEmailAccounts() {
        route("/sdk/email/isRegistered", request ->
                Map.of("isRegistered", emailAccounts.containsKey(userID(request)) ? 1 : 0));
        route("/sdk/email/signUp", request -> {
            EmailAccount account = new EmailAccount(nextNpsn.getAndIncrement(), request.json().get("passwd").getAsString());
            if (emailAccounts.putIfAbsent(userID(request), account) != null) {
                throw new Failure(ERROR_BAD_REQUEST, "The e-mail address is already registered.");
            }
            return login(account, 1);
        });
        route("/sdk/email/login", request -> login(loggingIn(request), 0));
        route("/sdk/email/npsn", request -> Map.of("npSN", loggingIn(request).npsn));
        route("/sdk/email/resetPassword", request -> {
            account(userID(request));
            return null;
        });
        route("/sdk/email/userInfo", request -> {
            // The user is the one whose npsn header and latest token (in the npparams header,
            // hex of the JSON) match.
            long npsn = Long.parseLong(request.header("npsn"));
            JsonElement token = npparams(request).get("npToken");
            for (Map.Entry<String, EmailAccount> entry : emailAccounts.entrySet()) {
                EmailAccount account = entry.getValue();
                if (account.npsn == npsn && token != null && token.getAsString().equals(account.npToken)) {
                    return new TopLevel(Map.of("email", entry.getKey(), "extend", Map.of("id", "email-" + npsn)));
                }
            }
            throw new Failure(ERROR_NOT_LOGGED_IN, "The session is not logged in.");
        });
    }

    private static String userID(Request request) {
        return request.json().get("userID").getAsString();
    }

    private EmailAccount account(String userID) {
        EmailAccount account = emailAccounts.get(userID);
        if (account == null) {
            throw new Failure(ERROR_NO_ACCOUNT, "No account is registered with this e-mail address.");
        }
        return account;
    }

    private EmailAccount loggingIn(Request request) {
        EmailAccount account = account(userID(request));
        if (!account.password.equals(request.json().get("passwd").getAsString())) {
            throw new Failure(ERROR_WRONG_PASSWORD, "The password does not match.");
        }
        return account;
    }

    private static Map<String, Object> login(EmailAccount account, int isNewUser) {
        account.npToken = UUID.randomUUID().toString();
        return Map.of("npSN", account.npsn, "npToken", account.npToken, "isNewUser", isNewUser, "loginResultType", 0);
    }

    private static JsonObject npparams(Request request) {
        String hex = request.header("npparams");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * The banners of each group: 1 the starting banners (one per land type: a page outside the
     * app, a web board in the app, information for the game), 0 the ending banner. Other groups
     * hold none.
     */
    private static final Map<Integer, List<Map<String, Object>>> BANNERS = Map.of(
            1, List.of(
                    banner(101, "Double gold weekend", 0, "https://event.example/gold", null),
                    banner(102, "Read the notice", 3, "https://board.example/notice/102", null),
                    banner(103, "Get your gift", 1, null, "gift=103")),
            0, List.of(
                    banner(201, "Claim tomorrow's reward", 1, null, "reward=201")));

    private static Map<String, Object> banner(int sn, String buttonText, int landType, String landURL, String landInfo) {
        Map<String, Object> banner = new LinkedHashMap<>();
        banner.put("sn", sn);
        banner.put("imgURL", "https://img.example/banner/" + sn + ".png");
        banner.put("buttonText", buttonText);
        banner.put("landType", landType);
        banner.put("landURL", landURL);
        banner.put("landInfo", landInfo);
        // The image leads where the button does.
        banner.put("imgLandType", landType);
        banner.put("imgLandURL", landURL);
        banner.put("imgLandInfo", landInfo);
        return banner;
    }

    private void routeBanners() {
        route("/sdk/banner/list", request ->
                Map.of("bannerList", BANNERS.getOrDefault(request.json().get("groupCode").getAsInt(), List.of())));
        // A click is accepted for a banner of the group it names.
        route("/sdk/banner/click", request -> {
            JsonObject body = request.json();
            int sn = body.get("sn").getAsInt();
            for (Map<String, Object> banner : BANNERS.getOrDefault(body.get("groupCode").getAsInt(), List.of())) {
                if (banner.get("sn").equals(sn)) {
                    return null;
                }
            }
            throw new Failure(ERROR_NOT_FOUND, "no banner " + sn + " in group " + body.get("groupCode").getAsString());
        });
    }

    /**
     * Base plates by group (0: customer service, 1: links), the terms of the base plate and the
     * game's info; the rating's contents come in the request's language (acceptLanguage), as the
     * game info screen matches them against its strings.
     */
    private void routePlates() {
        route("/sdk/plate/get", request -> {
            int group = request.json().get("group").getAsInt();
            switch (group) {
                case 0:
                    return Map.of("title", "Customer Service", "items", List.of(
                            plateItem("notice", "Notice", Map.of()),
                            plateItem("faq", "FAQ", Map.of()),
                            plateItem("cc", "Customer Center", Map.of()),
                            plateItem("forum", "Forum", Map.of("forumId", 7)),
                            plateItem("terms", "Terms", Map.of()),
                            plateItem("account", "My Account", Map.of()),
                            plateItem("gameinfo", "Game Info", Map.of()),
                            plateItem("push_sms", "Push Settings", Map.of()),
                            plateItem("game_data_migration_backup", "Back Up Game Data", Map.of()),
                            plateItem("game_data_migration_restore", "Restore Game Data", Map.of())));
                case 1:
                    return Map.of("title", "Links", "items", List.of(
                            plateItem("url", "Events", Map.of("url", "https://www.example.com/events")),
                            plateItem("url_extern", "Homepage", Map.of("url", "https://www.example.com/")),
                            plateItem("meta_js", "Coupon", Map.of("coupon", "WELCOME"))));
                default:
                    throw new Failure(ERROR_NOT_FOUND, "no base plate of group " + group);
            }
        });
        route("/sdk/terms/get", request -> {
            if (!request.json().get("type").getAsString().equals("baseplate")) {
                throw new Failure(ERROR_BAD_REQUEST, "unknown terms type");
            }
            return Map.of("terms", List.of(Map.of("termID", 1, "title", "Terms of Service"),
                    Map.of("termID", 2, "title", "Privacy Policy")));
        });
        route("/sdk/gameinfo/get", request -> {
            boolean korean = String.valueOf(request.header("acceptLanguage")).startsWith("ko");
            return Map.of("title", "Example Quest", "grbRating", 15,
                    "grbField", korean ? List.of("폭력성", "언어") : List.of("Violence", "Language"),
                    "company", "Example Games Inc.", "companyNo", "120-81-00000");
        });
    }

    /** A migration token that is unknown or was used already. */
    public static final int ERROR_INVALID_MIGRATION_TOKEN = 1801;

    /** The npsn each migration token backed up; a restore uses its token up. */
    private final Map<String, Long> migrationTokens = new ConcurrentHashMap<>();
    private final Random random = new Random();

    private void routeDataMigration() {
        route("/sdk/migration/backup", request -> {
            StringBuilder token = new StringBuilder();
            String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
            for (int i = 0; i < 16; i++) {
                token.append(letters.charAt(random.nextInt(letters.length())));
            }
            migrationTokens.put(token.toString(), Long.parseLong(request.header("npsn")));
            return Map.of("mgToken", token.toString());
        });
        route("/sdk/migration/validate", request -> {
            migrationToken(request);
            return null;
        });
        route("/sdk/migration/restore", request -> {
            migrationTokens.remove(migrationToken(request));
            return null;
        });
    }

    private String migrationToken(Request request) {
        String token = request.json().get("mgToken").getAsString();
        if (!migrationTokens.containsKey(token)) {
            throw new Failure(ERROR_INVALID_MIGRATION_TOKEN, "This code is not valid or has already been used.");
        }
        return token;
    }

    private static Map<String, Object> plateItem(String code, String name, Map<String, Object> meta) {
        return Map.of("code", code, "name", name, "meta", meta);
    }

    /** Starts on a free loopback port and points the SDK's requests at it. */
    public static StubPlatformServer start() throws IOException {
        StubPlatformServer stub = new StubPlatformServer();
        stub.server.start();
        String url = stub.getUrl();
        NXToyServerURL.setServerEnvironments(NXToyServerURL.ServerEnvironments.Local);
        NXToyBoltRequest.LOCAL_URL_WITHOUT_PATH = url;
        NXToyPushRequest.LOCAL_URL_WITHOUT_PATH = url;
        NXToyStoreRequest.LOCAL_URL_WITHOUT_PATH = url;
        return stub;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** The requests received so far, oldest first. */
    public synchronized List<Request> getRequests() {
        return new ArrayList<>(requests);
    }

    /** The requests sent to one path, in the order they came. */
    public synchronized List<Request> getRequests(String path) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    private void answer(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange, readBody(exchange.getRequestBody()));
        synchronized (this) {
            requests.add(request);
        }

        Map<String, Object> answer = new LinkedHashMap<>();
        Handler handler = routes.get(request.path);
        try {
            if (handler == null) {
                throw new Failure(ERROR_NOT_FOUND, "unknown path " + request.path);
            }
            Object result = handler.handle(request);
            answer.put("errorCode", 0);
            answer.put("errorText", "");
            if (result instanceof TopLevel) {
                answer.putAll(((TopLevel) result).fields);
            } else if (result != null) {
                answer.put("result", result);
            }
        } catch (Failure failure) {
            answer.put("errorCode", failure.code);
            answer.put("errorText", failure.getMessage());
        } catch (RuntimeException e) {
            answer.put("errorCode", ERROR_BAD_REQUEST);
            answer.put("errorText", "bad request: " + e);
        }

        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            body.write(buffer, 0, read);
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }
}
