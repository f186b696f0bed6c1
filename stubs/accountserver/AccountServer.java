package accountserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the account server: a small in-memory HTTP server for every path that the account
 * module calls. App paths answer the envelope {code, message, data, errorExtend} (code 0 is
 * success); each "-crypt" path does the same as its plain form. The codes and captchas it makes
 * are printed and can be read back with code() and captchaAnswer().
 * Start: java accountserver.AccountServer, on the port of the property "xn.port" (8290).
 */
public class AccountServer {
    public static final int DEFAULT_PORT = 8290;
    static final long MINUTE = 60_000L;

    public static class Contact {
        public String id;
        public String userName;
        public String phone;
        public String email;
    }

    public static class Account {
        public String id;
        public String username;
        public String nickname;
        public String avatarUrl;
        public String phone;
        public String email;
        public String password;
        public String thirdId;
        public long lockedUntil;
        public int wrongCodes;
        public int wrongCaptchas;
        public final List<Contact> contacts = new ArrayList<>();
        public final Set<String> fingers = new LinkedHashSet<>();

        Map<String, Object> res() {
            Map<String, Object> res = new LinkedHashMap<>();
            res.put("xuanniaoId", id);
            res.put("username", username);
            res.put("nickname", nickname);
            res.put("avatarUrl", avatarUrl);
            res.put("phone", phone);
            res.put("email", email);
            res.put("existPassword", password != null);
            return res;
        }
    }

    public static class Token {
        final Account account;
        long expiresAt;

        Token(Account account, long expiresAt) {
            this.account = account;
            this.expiresAt = expiresAt;
        }
    }

    /** A failed request: its code, message and errorExtend. */
    static class Refusal extends RuntimeException {
        final int code;
        final Map<String, Object> extend;

        Refusal(int code, String message) {
            this(code, message, null);
        }

        Refusal(int code, String message, Map<String, Object> extend) {
            super(message);
            this.code = code;
            this.extend = extend;
        }
    }

    public final HttpServer http;
    public final String base;
    public final List<Account> accounts = new ArrayList<>();
    public final List<String> addresses = new ArrayList<>();
    public final Map<String, String> policies = new HashMap<>();
    public final Map<String, String> keys = new HashMap<>();
    public final Map<String, byte[]> uploads = new HashMap<>();
    /** The captcha switch of the cloud config. */
    public boolean captureOpen;
    /** Whether a captcha's answer is handed out with it, so that the app can pass it itself. */
    public boolean autoCaptcha = true;
    /** Codes sent to one target per day; more are refused. */
    public int codeLimit = 5;
    /** Captchas one client may fetch in a minute; more are refused. */
    public int captchaLimit = 10;

    final Map<String, String> codes = new HashMap<>();
    final Map<String, Integer> codeCounts = new HashMap<>();
    final Map<String, String> captchas = new HashMap<>();
    final Map<String, List<Long>> captchaTimes = new HashMap<>();
    public final Map<String, Token> accessTokens = new HashMap<>();
    final Map<String, Account> refreshTokens = new HashMap<>();
    final Map<String, String[]> authCodes = new HashMap<>();
    final Map<String, Object[]> pendingUploads = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    final Gson gson = new Gson();

    public AccountServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        base = "http://localhost:" + http.getAddress().getPort();
        addresses.add(base);
        policies.put("en", "Privacy policy: the account server keeps your profile to sign you in.");
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        AccountServer server = new AccountServer(Integer.getInteger("xn.port", DEFAULT_PORT));
        System.out.println("account server on " + server.base);
    }

    public void stop() {
        http.stop(0);
    }

    /** The last code sent for the scene to the phone or e-mail. */
    public synchronized String code(String scene, String target) {
        return codes.get(scene + ":" + target);
    }

    public synchronized String captchaAnswer(String ticket) {
        return captchas.get(ticket);
    }

    public synchronized Account account(String phoneOrEmail) {
        for (Account a : accounts) {
            if (phoneOrEmail.equals(a.phone) || phoneOrEmail.equals(a.email) || phoneOrEmail.equals(a.username)) {
                return a;
            }
        }
        return null;
    }

    /** Signs the account of the phone in, making it when there is none: the LoginRes map. */
    public synchronized Map<String, Object> signIn(String phone) {
        Account account = account(phone);
        if (account == null) {
            account = newAccount();
            account.phone = phone;
        }
        return login(account, false);
    }

    /** Makes an access token expire now, as time would. */
    public synchronized void expire(String accessToken) {
        accessTokens.get(accessToken).expiresAt = System.currentTimeMillis();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replace("-crypt", "");
        byte[] raw = ex.getRequestBody().readAllBytes();
        String body = new String(raw, StandardCharsets.UTF_8);
        try {
            synchronized (this) {
                if (path.startsWith("/upload/")) {
                    upload(ex, path.substring(8), raw);
                } else if (path.equals("/oauth/authorize")) {
                    reply(ex, 200, authorize(ex, query(ex)));
                } else if (path.equals("/client/token")) {
                    Map<String, Object> token = token(query(ex));
                    reply(ex, token.containsKey("error") ? 400 : 200, token);
                } else {
                    Map<String, Object> out = new LinkedHashMap<>();
                    out.put("code", 0);
                    out.put("message", "success");
                    out.put("data", app(ex, path, params(body), query(ex)));
                    reply(ex, 200, out);
                }
            }
        } catch (Refusal r) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("code", r.code);
            out.put("message", r.getMessage());
            out.put("errorExtend", r.extend);
            reply(ex, 200, out);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, Map.of("message", String.valueOf(e)));
        }
    }

    /** The request's params, out of the session wrapper when they come in one. */
    private JsonObject params(String body) {
        JsonElement json = body.isEmpty() ? null : JsonParser.parseString(body);
        if (json == null || !json.isJsonObject()) {
            return new JsonObject();
        }
        JsonObject obj = json.getAsJsonObject();
        if (obj.has("sessionId") && obj.has("data") && obj.get("data").isJsonObject()) {
            return obj.getAsJsonObject("data");
        }
        return obj;
    }

    private Object app(HttpExchange ex, String path, JsonObject p, Map<String, String> q) {
        switch (path) {
            case "/app/address/list":
                return addresses;
            case "/app/cloud/config":
                return Map.of("captureOpen", captureOpen);
            case "/app/policy/get": {
                String lang = q.getOrDefault("language", "en").split("-")[0];
                return Map.of("content", policies.getOrDefault(lang, policies.get("en")));
            }
            case "/sdk/config/apply-key":
                try {
                    KeyFactory.getInstance("RSA").generatePublic(
                            new X509EncodedKeySpec(Base64.getDecoder().decode(str(p, "publicKey"))));
                } catch (Exception e) {
                    throw new Refusal(400000, "invalid public key");
                }
                keys.put(str(p, "keyId"), str(p, "publicKey"));
                return null;
            case "/sdk/verification/acquire-captcha":
                return captcha(str(p, "sceneCode") + ":" + str(p, "clientId"));
            case "/sdk/verification/acquire-code":
                return acquireCode(p);
            case "/sdk/verification/verify-code":
                checkCode(str(p, "sceneCode"), target(p), str(p, "verificationCode"));
                return null;
            case "/sdk/login/login-by-verificationcode":
                return loginByCode(p);
            case "/sdk/login/login-by-password-with-captcha":
                return loginByPassword(p);
            case "/sdk/login/login-by-third": {
                String token = str(p, "thirdToken");
                if (token == null || token.isEmpty()) {
                    throw new Refusal(400000, "third-party token is empty");
                }
                String thirdId = p.get("thirdType").getAsInt() + ":" + token;
                Account account = null;
                for (Account a : accounts) {
                    if (thirdId.equals(a.thirdId)) {
                        account = a;
                    }
                }
                boolean created = account == null;
                if (created) {
                    account = newAccount();
                    account.thirdId = thirdId;
                }
                return login(account, created);
            }
            case "/sdk/login/refresh-token": {
                Account account = refreshTokens.remove(str(p, "refreshToken"));
                if (account == null) {
                    throw new Refusal(400006, "refresh token invalid, sign in again");
                }
                return login(account, false).get("token");
            }
            default:
                return signedIn(ex, path, p);
        }
    }

    /** The paths that need the access token of a signed-in account. */
    private Object signedIn(HttpExchange ex, String path, JsonObject p) {
        Account account = account(ex, true);
        switch (path) {
            case "/sdk/login/logout":
                accessTokens.remove(bearer(ex));
                return null;
            case "/sdk/account/get-profile":
                return account.res();
            case "/sdk/account/update-profile":
                if (p.has("nickname")) {
                    account.nickname = str(p, "nickname");
                }
                if (p.has("avatarUrl")) {
                    account.avatarUrl = str(p, "avatarUrl");
                }
                return null;
            case "/sdk/account/generate-avatar-url": {
                String id = UUID.randomUUID().toString();
                pendingUploads.put(id, new Object[]{account, p.get("byteCount").getAsLong()});
                return Map.of("uploadUrl", base + "/upload/" + id,
                        "avatarUrl", base + "/avatar/" + id + "." + str(p, "extension"));
            }
            case "/sdk/account/bind-phone-email":
                checkCode("BIND", str(p, "phone"), str(p, "verificationCode"));
                account.phone = str(p, "phone");
                return null;
            case "/sdk/password/verify":
                if (account.password == null || !account.password.equals(str(p, "password"))) {
                    throw new Refusal(400100, "wrong password");
                }
                return null;
            case "/sdk/login/finger-bind":
            case "/sdk/login/finger-unbind": {
                if (!account.id.equals(str(p, "palmAccountId"))) {
                    throw new Refusal(400000, "not this account");
                }
                String finger = str(p, "deviceId") + ":" + str(p, "finger");
                boolean done = path.endsWith("bind") && !path.endsWith("unbind")
                        ? account.fingers.add(finger) : account.fingers.remove(finger);
                if (!done) {
                    throw new Refusal(400000, "no change to the fingerprint keys");
                }
                return null;
            }
            case "/app/contact/list":
                return Map.of("contacts", account.contacts);
            case "/app/contact/new":
            case "/app/contact/update": {
                Contact contact = gson.fromJson(p, Contact.class);
                if (contact.userName == null || contact.userName.trim().isEmpty()) {
                    throw new Refusal(400000, "the contact's name is required");
                }
                if (path.endsWith("new")) {
                    contact.id = UUID.randomUUID().toString();
                    account.contacts.add(contact);
                    return null;
                }
                for (int i = 0; i < account.contacts.size(); i++) {
                    if (account.contacts.get(i).id.equals(contact.id)) {
                        account.contacts.set(i, contact);
                        return null;
                    }
                }
                throw new Refusal(400000, "no such contact");
            }
            default:
                throw new Refusal(404, "no such path: " + path);
        }
    }

    private String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth == null ? null : auth.replace("Bearer ", "");
    }

    private Account account(HttpExchange ex, boolean app) {
        Token token = accessTokens.get(bearer(ex));
        if (token == null) {
            throw new Refusal(app ? 400001 : 40104, "not signed in");
        }
        if (token.expiresAt <= System.currentTimeMillis()) {
            throw new Refusal(40055, "access token expired");
        }
        return token.account;
    }

    private Map<String, Object> captcha(String client) {
        long now = System.currentTimeMillis();
        List<Long> times = captchaTimes.computeIfAbsent(client, k -> new ArrayList<>());
        times.removeIf(t -> t <= now - MINUTE);
        if (times.size() >= captchaLimit) {
            throw new Refusal(400407, "too many captchas, try later", Map.of("endTime", times.get(0) + MINUTE));
        }
        times.add(now);
        String answer = digits(4);
        String ticket = UUID.randomUUID().toString();
        captchas.put(ticket, answer);
        System.out.println("captcha " + ticket + " = " + answer);
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("captchaTicket", ticket);
        res.put("captchaCode", autoCaptcha ? answer : "");
        res.put("captchaBase64", image(answer));
        return res;
    }

    /** True when the ticket's answer is the one given; a right answer uses the ticket up. */
    private boolean solved(JsonObject p) {
        String ticket = str(p, "captchaTicket");
        String answer = ticket == null ? null : captchas.get(ticket);
        if (answer == null || !answer.equals(str(p, "captchaCode"))) {
            return false;
        }
        captchas.remove(ticket);
        return true;
    }

    private Object acquireCode(JsonObject p) {
        String scene = str(p, "sceneCode");
        boolean bind = "BIND".equals(scene);
        String ticket = str(p, "captchaTicket");
        if (bind && (ticket == null || !captchas.containsKey(ticket))) {
            throw new Refusal(400409, "captcha expired");
        }
        if (!solved(p)) {
            throw new Refusal(bind ? 400408 : 400100, "wrong captcha");
        }
        String target = target(p);
        if (target == null || target.isEmpty()) {
            throw new Refusal(400000, "phone or e-mail is required");
        }
        int sent = codeCounts.getOrDefault(target, 0);
        if (sent >= codeLimit) {
            boolean phone = str(p, "phone") != null;
            throw new Refusal(phone ? 400408 : 400409, "too many codes sent today");
        }
        codeCounts.put(target, sent + 1);
        String code = digits(6);
        codes.put(scene + ":" + target, code);
        System.out.println("code " + scene + " " + target + " = " + code);
        return Map.of("endTime", System.currentTimeMillis() + MINUTE);
    }

    private void checkCode(String scene, String target, String code) {
        String expected = codes.get(scene + ":" + target);
        if (expected == null || !expected.equals(code)) {
            throw new Refusal(400100, "wrong verification code");
        }
        codes.remove(scene + ":" + target);
    }

    private Map<String, Object> loginByCode(JsonObject p) {
        String target = target(p);
        Account account = target == null ? null : account(target);
        long now = System.currentTimeMillis();
        if (account != null && account.lockedUntil > now) {
            throw new Refusal(400410, "account locked");
        }
        try {
            checkCode("LOGIN", target, str(p, "verificationCode"));
        } catch (Refusal wrong) {
            if (account != null && ++account.wrongCodes >= 5) {
                account.wrongCodes = 0;
                account.lockedUntil = now + 10 * MINUTE;
                throw new Refusal(400410, "account locked");
            }
            throw wrong;
        }
        boolean created = account == null;
        if (created) {
            account = newAccount();
            if (str(p, "phone") != null) {
                account.phone = target;
            } else {
                account.email = target;
            }
        }
        account.wrongCodes = 0;
        return login(account, created);
    }

    /**
     * The password comes RSA-encrypted under the app's embedded key, whose private half this
     * stand-in does not hold: it checks that a 1024-bit block came, not the password in it.
     */
    private Map<String, Object> loginByPassword(JsonObject p) {
        String name = str(p, "phone") != null ? str(p, "phone") : str(p, "email") != null ? str(p, "email") : str(p, "username");
        Account account = name == null ? null : account(name);
        if (account == null) {
            throw new Refusal(400003, "no such account");
        }
        long now = System.currentTimeMillis();
        if (account.lockedUntil > now) {
            throw new Refusal(400411, "account locked", Map.of("endTime", account.lockedUntil));
        }
        if (str(p, "captchaTicket") == null) {
            throw new Refusal(400005, "captcha required", Map.of("needCaptcha", true));
        }
        if (!solved(p)) {
            if (++account.wrongCaptchas >= 3) {
                account.wrongCaptchas = 0;
                throw new Refusal(400002, "too many wrong captchas", Map.of("endTime", now + 10 * MINUTE));
            }
            throw new Refusal(400004, "wrong captcha", Map.of("needCaptcha", true));
        }
        byte[] block;
        try {
            block = Base64.getDecoder().decode(String.valueOf(str(p, "password")));
        } catch (IllegalArgumentException e) {
            block = new byte[0];
        }
        if (account.password == null || block.length != 128) {
            throw new Refusal(400100, "wrong password");
        }
        account.wrongCaptchas = 0;
        return login(account, false);
    }

    private Account newAccount() {
        Account account = new Account();
        account.id = UUID.randomUUID().toString();
        account.username = "user" + digits(8);
        account.nickname = account.username;
        accounts.add(account);
        return account;
    }

    private Map<String, Object> login(Account account, boolean created) {
        String access = "at-" + UUID.randomUUID();
        String refresh = "rt-" + UUID.randomUUID();
        accessTokens.put(access, new Token(account, System.currentTimeMillis() + 120 * MINUTE));
        refreshTokens.put(refresh, account);
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("accessToken", access);
        token.put("refreshToken", refresh);
        token.put("eventType", created ? 1 : 0);
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("account", account.res());
        res.put("token", token);
        return res;
    }

    private Map<String, Object> authorize(HttpExchange ex, Map<String, String> q) {
        Map<String, Object> out = new LinkedHashMap<>();
        Account account;
        try {
            account = account(ex, false);
        } catch (Refusal r) {
            if (r.code == 40055) {
                out.put("code", r.code);
                out.put("message", r.getMessage());
            } else {
                out.put("errorCode", r.code);
                out.put("error_description", r.getMessage());
            }
            return out;
        }
        String client = q.get("client_id");
        if (client == null || client.isEmpty()) {
            out.put("errorCode", 40101);
            out.put("error_description", "client_id is required");
            return out;
        }
        String code = UUID.randomUUID().toString();
        authCodes.put(code, new String[]{account.id, client});
        out.put("code", code);
        out.put("state", q.get("state"));
        out.put("open_id", openId(account.id, client));
        return out;
    }

    /**
     * An app's token, for an authorization code (grant "authorization_code") or for the
     * signed-in user's access token (grant "access_token").
     */
    private Map<String, Object> token(Map<String, String> q) {
        String client = q.get("client_id");
        String accountId = null;
        if ("authorization_code".equals(q.get("grant_type"))) {
            String[] grant = authCodes.remove(q.get("code"));
            if (grant != null && grant[1].equals(client)) {
                accountId = grant[0];
            }
        } else if ("access_token".equals(q.get("grant_type"))) {
            Token token = accessTokens.get(q.get("access_token"));
            if (token != null && token.expiresAt > System.currentTimeMillis()) {
                accountId = token.account.id;
            }
        }
        if (accountId == null || client == null) {
            return Map.of("error", "invalid_grant");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("access_token", "app-" + UUID.randomUUID());
        out.put("token_type", "Bearer");
        out.put("expires_in", 7200);
        out.put("open_id", openId(accountId, client));
        return out;
    }

    private String openId(String accountId, String client) {
        return UUID.nameUUIDFromBytes((accountId + ":" + client).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private void upload(HttpExchange ex, String id, byte[] bytes) throws IOException {
        Object[] pending = pendingUploads.remove(id);
        if (!"PUT".equals(ex.getRequestMethod()) || pending == null || bytes.length == 0
                || bytes.length != (long) pending[1]) {
            reply(ex, 400, Map.of("message", "upload refused"));
            return;
        }
        uploads.put(id, bytes);
        reply(ex, 200, Map.of("message", "stored"));
    }

    private String target(JsonObject p) {
        return str(p, "phone") != null ? str(p, "phone") : str(p, "email");
    }

    private static String str(JsonObject p, String key) {
        JsonElement e = p.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    private String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            s.append(random.nextInt(10));
        }
        return s.toString();
    }

    /** The digits drawn in a 3x5 dot font, scaled up, as a Base64 PNG. */
    private static String image(String text) {
        int[] font = {31599, 11415, 29671, 29647, 23497, 31183, 31215, 29257, 31727, 31695};
        int scale = 6;
        BufferedImage img = new BufferedImage((text.length() * 4 + 1) * scale, 7 * scale, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                int cx = x / scale - 1, cy = y / scale - 1, glyph = cx / 4, col = cx % 4;
                boolean on = cx >= 0 && cy >= 0 && cy < 5 && glyph < text.length() && col < 3
                        && (font[text.charAt(glyph) - '0'] >> (14 - cy * 3 - col) & 1) == 1;
                img.setRGB(x, y, on ? 0x202060 : 0xF0F0F0);
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void reply(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
