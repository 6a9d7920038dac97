/*
 * STAND-IN for the SDK's server and the game's server (neither is rebuilt here): a small HTTP
 * server on the loopback port of the "ralrino.server" setting. It serves every URL that ServerUrls
 * names, the invite record URL that MyActivity posts to and the friends' pictures under /picture/.
 * The invite record comes over https: the JVM's https.proxyHost setting points at this server's
 * TLS side, which takes the proxy's CONNECT, answers as game-server.example with the certificate
 * that the build makes (target/standin.p12, password "standin") and hands the request on. Its
 * answers are computed from the requests and its own state: accounts, sessions by cookie, guests
 * by their login page, orders, invite records, and signatures made and checked with the project's
 * own ParamSigner. The pay mode, the store-mode version and the notice are chosen when it starts.
 *
 * On its own: java standin.StandInServer, with the system properties standin.payMode ("on" or
 * "off"), standin.payVersion, standin.notice and standin.noticeHref.
 */
package standin;

import com.ralrino.sdk.data.ServerUrls;
import com.ralrino.sign.ParamSigner;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Every route's answer is built inside handle while it holds this server's lock, so the maps,
 * counters and orders need no other locking; the TLS tunnels only copy bytes and touch none of
 * that state.
 */
public class StandInServer {

    static class Account {
        String name, password, uuid, from;
    }

    static class Session {
        Account account;
        String token;
    }

    static class Order {
        String uuid, productId;
        boolean paid;
    }

    public final String payMode;
    public final String payVersion;
    private final String noticeContent;
    private final String noticeHref;

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> pages = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    /** The invite records that the game posted, oldest first. */
    public final List<Map<String, String>> invites = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private int lastId = 1000;
    private HttpServer http;
    private ServerSocket tls;
    private Thread tunnels;

    /** noticeContent null: the server has no notice. */
    public StandInServer(String payMode, String payVersion, String noticeContent, String noticeHref) {
        this.payMode = payMode;
        this.payVersion = payVersion;
        this.noticeContent = noticeContent;
        this.noticeHref = noticeHref;
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(System.getProperty("standin.payMode", "off"),
                System.getProperty("standin.payVersion", "0"), System.getProperty("standin.notice"),
                System.getProperty("standin.noticeHref", ""));
        server.start();
        System.out.println("stand-in server on " + ServerUrls.base + " (pay mode " + server.payMode + ", version "
                + server.payVersion + "); Ctrl-C ends it");
    }

    public synchronized StandInServer start() throws IOException {
        URI base = URI.create(ServerUrls.base);
        http = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 50);
        route(ServerUrls.versionUrl, this::version);
        route(ServerUrls.svmUrl, this::version);
        route(ServerUrls.apiUrl + "notice", this::notice);
        route(ServerUrls.apiUrl, this::account);
        route(ServerUrls.passportUrl, this::passport);
        route(ServerUrls.signinUrl, this::signIn);
        route(ServerUrls.signupUrl, this::signUp);
        route(ServerUrls.tryPlayUrl, this::tryPlay);
        route(ServerUrls.facebookInfoUrl, this::facebookInfo);
        route(ServerUrls.signoutUrl, this::signOut);
        route(ServerUrls.createOrderAltUrl, this::createOrder);
        route(ServerUrls.orderIdUrl, this::orderId);
        route(ServerUrls.payUrl, this::payPage);
        route(ServerUrls.googlePlayNotifyUrl, this::googlePlayNotify);
        http.createContext("/picture/", exchange -> handle(exchange, this::picture));
        http.createContext("/fb/invite", exchange -> handle(exchange, this::invite));
        http.start();
        tls = new ServerSocket(Integer.getInteger("https.proxyPort", base.getPort() + 1), 50,
                InetAddress.getByName(base.getHost()));
        tunnels = new Thread(this::tunnels);
        tunnels.setDaemon(true);
        tunnels.start();
        return this;
    }

    public synchronized void stop() {
        http.stop(0);
        try {
            tls.close();
            tunnels.join(); // the port is free once its accept has returned
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    // ---- the TLS side

    private void tunnels() {
        try {
            char[] password = "standin".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("target/standin.p12")) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            while (!tls.isClosed()) {
                Socket socket = tls.accept();
                Thread tunnel = new Thread(() -> tunnel(context, socket));
                tunnel.setDaemon(true);
                tunnel.start();
            }
        } catch (Exception e) {
            if (!tls.isClosed()) {
                e.printStackTrace();
            }
        }
    }

    /** One proxy connection: CONNECT, then TLS, whose plain requests go on to the HTTP side. */
    private void tunnel(SSLContext context, Socket socket) {
        URI base = URI.create(ServerUrls.base);
        try (Socket proxy = socket; Socket plain = new Socket(base.getHost(), base.getPort())) {
            InputStream in = proxy.getInputStream();
            int last = 0;
            while (last != 0x0d0a0d0a) { // the CONNECT request ends with an empty line
                int c = in.read();
                if (c < 0) {
                    return;
                }
                last = last << 8 | c;
            }
            proxy.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // The host that the CONNECT line names is never read: every tunnel ends at this
            // server's HTTP side.
            SSLSocket secure = (SSLSocket) context.getSocketFactory().createSocket(proxy, null, proxy.getPort(), true);
            secure.setUseClientMode(false);
            Thread back = new Thread(() -> copy(plain, secure));
            back.setDaemon(true);
            back.start();
            copy(secure, plain);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // the other side closed
        }
    }

    // ---- requests and answers

    interface Route {
        String answer(Request request) throws Exception;
    }

    static class Request {
        HttpExchange exchange;
        Map<String, String> params = new HashMap<>();
        Map<String, String> cookies = new HashMap<>();

        String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        void setCookie(String name, String value) {
            exchange.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/; HttpOnly");
        }
    }

    private void route(String url, Route route) {
        String path = URI.create(url).getPath();
        http.createContext(path, exchange -> {
            if (exchange.getRequestURI().getPath().equals(path)) {
                handle(exchange, route);
            } else {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    private void handle(HttpExchange exchange, Route route) throws IOException {
        Request request = new Request();
        request.exchange = exchange;
        parseForm(exchange.getRequestURI().getRawQuery(), request.params);
        parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), request.params);
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        for (String pair : cookie == null ? new String[0] : cookie.split(";")) {
            String[] nameValue = pair.trim().split("=", 2);
            if (nameValue.length == 2) {
                request.cookies.put(nameValue[0], nameValue[1]);
            }
        }
        String body;
        try {
            synchronized (this) {
                body = route.answer(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (body == null) {
            return; // the route replied itself
        }
        String type = body.startsWith("<") ? "text/html" : body.startsWith("{") ? "application/json" : "text/plain";
        reply(exchange, 200, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] nameValue = pair.split("=", 2);
            into.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length == 2 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String answer(String status, String message, JSONObject data) throws Exception {
        JSONObject json = new JSONObject().put("status", status).put("message", message);
        if (data != null) {
            json.put("data", data);
        }
        return json.toString();
    }

    private static String failure(String message) throws Exception {
        return answer("failure", message, null);
    }

    /** True when the request's "signature" is ParamSigner's over the named parameters. */
    private static boolean signed(Request request, String... names) {
        Map<String, String> map = new TreeMap<>();
        for (String name : names) {
            map.put(name, request.param(name));
        }
        return ParamSigner.sign(map).equals(request.param("signature"));
    }

    private String newId() {
        return String.valueOf(++lastId);
    }

    // ---- the SDK's URLs

    private String version(Request request) throws Exception {
        if (!signed(request, "app_id")) {
            return failure("Bad signature");
        }
        return answer("success", "", new JSONObject().put("vm", payMode).put("v", payVersion));
    }

    private String notice(Request request) throws Exception {
        if (noticeContent == null) {
            return failure("No notice");
        }
        return answer("success", "", new JSONObject().put("content", noticeContent).put("href", noticeHref));
    }

    private Session session(Request request) {
        return sessions.get(request.cookies.get("sid"));
    }

    private String signInAs(Request request, Account account, int isNew, String message) throws Exception {
        Session session = new Session();
        session.account = account;
        session.token = UUID.randomUUID().toString().replace("-", "");
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, session);
        request.setCookie("sid", sid);
        return answer("success", message, new JSONObject().put("uuid", account.uuid).put("new", isNew));
    }

    private Account newAccount(String name, String password, String from) {
        Account account = new Account();
        account.name = name;
        account.password = password;
        account.uuid = newId();
        account.from = from;
        accounts.put(name, account);
        return account;
    }

    private String account(Request request) throws Exception {
        Session session = session(request);
        if (session == null) {
            return failure("Please log in");
        }
        request.setCookie("sid", request.cookies.get("sid"));
        Map<String, String> data = new TreeMap<>();
        data.put("account_status", "active");
        data.put("uuid", session.account.uuid);
        data.put("token", session.token);
        data.put("username", session.account.name);
        data.put("platform", "android");
        data.put("from", session.account.from);
        // Account status, platform and wallet are fixed values here, the same for every account.
        data.put("wallet", "0");
        JSONObject json = new JSONObject(data);
        json.put("signature", ParamSigner.sign(data));
        return answer("success", "Welcome back", json);
    }

    private String passport(Request request) throws Exception {
        if (!signed(request, "app_id", "device_type", "device_id", "version")) {
            reply(request.exchange, 403, "text/plain", "bad signature".getBytes(StandardCharsets.UTF_8));
            return null;
        }
        String page = UUID.randomUUID().toString();
        pages.put(page, request.param("device_id"));
        request.setCookie("page", page);
        return "<html><body>"
                + "<input id='a' placeholder='account'><input id='p' type='password' placeholder='password'>"
                + "<input id='c' type='password' placeholder='confirm'><input id='e' placeholder='email'>"
                + "<button onclick=\"Morefun.onLogin(a.value, p.value)\">Sign in</button>"
                + "<button onclick=\"Morefun.onRegister(a.value, p.value, c.value, e.value)\">Register</button>"
                + "<button onclick=\"Morefun.tryPlay()\">Play as guest</button>"
                + "<button onclick=\"Morefun.FB_Login(a.value, 1, a.value)\">Facebook</button>"
                + "</body></html>";
    }

    private String signIn(Request request) throws Exception {
        if (!signed(request, "account", "password")) {
            return failure("Bad signature");
        }
        Account account = accounts.get(request.param("account"));
        // Guest and Facebook accounts have a null password, so they can come back only through
        // their own routes, never by password.
        if (account == null || account.password == null || !account.password.equals(request.param("password"))) {
            return failure("Wrong account or password");
        }
        return signInAs(request, account, 0, "Signed in");
    }

    private String signUp(Request request) throws Exception {
        if (!signed(request, "account", "password", "confirm_password", "email")) {
            return failure("Bad signature");
        }
        if (request.param("account").isEmpty() || request.param("password").isEmpty()) {
            return failure("Account and password are needed");
        }
        if (!request.param("password").equals(request.param("confirm_password"))) {
            return failure("The passwords differ");
        }
        if (accounts.containsKey(request.param("account"))) {
            return failure("The account is taken");
        }
        return signInAs(request, newAccount(request.param("account"), request.param("password"), "passport"), 1, "Registered");
    }

    private String tryPlay(Request request) throws Exception {
        // The guest is tied, through the page cookie, to the device id that the passport page was
        // opened with, so the same device always gets the same guest account.
        String device = pages.get(request.cookies.get("page"));
        if (device == null) {
            return failure("Please open the login page again");
        }
        Account guest = accounts.get("guest-" + device);
        if (guest != null) {
            return signInAs(request, guest, 0, "Welcome back, guest");
        }
        return signInAs(request, newAccount("guest-" + device, null, "guest"), 1, "Welcome, guest");
    }

    private String facebookInfo(Request request) throws Exception {
        if (!signed(request, "account") || request.param("account").isEmpty()) {
            return failure("Bad signature");
        }
        // No Facebook check is made: any non-empty signed account value gets the fb- account of
        // that name, or makes it.
        Account account = accounts.get("fb-" + request.param("account"));
        if (account != null) {
            return signInAs(request, account, 0, "Signed in with Facebook");
        }
        return signInAs(request, newAccount("fb-" + request.param("account"), null, "facebook"), 1, "Signed in with Facebook");
    }

    private String signOut(Request request) throws Exception {
        if (sessions.remove(request.cookies.get("sid")) == null) {
            return failure("Not signed in");
        }
        return answer("success", "Signed out", null);
    }

    private String createOrder(Request request) throws Exception {
        if (!signed(request, "app_id", "uuid", "token", "product_id", "device_type", "tag")) {
            return failure("Bad signature");
        }
        for (Session session : sessions.values()) {
            if (session.account.uuid.equals(request.param("uuid")) && session.token.equals(request.param("token"))) {
                Order order = new Order();
                order.uuid = session.account.uuid;
                order.productId = request.param("product_id");
                String id = newId();
                orders.put(id, order);
                return answer("success", "Order created", new JSONObject().put("order_id", id));
            }
        }
        return failure("Please log in again");
    }

    private String orderId(Request request) throws Exception {
        // This needs no signature or session, and the order it files has no owner or product, so
        // googlePlayNotify then compares against the notice's own product_id.
        String id = newId();
        orders.put(id, new Order());
        return answer("success", "", new JSONObject().put("id", id));
    }

    private String payPage(Request request) throws Exception {
        if (!signed(request, "app_id", "uuid", "token", "product_id", "device_type", "tag", "order_id", "extInfo")
                || !orders.containsKey(request.param("order_id"))) {
            reply(request.exchange, 403, "text/plain", "bad order".getBytes(StandardCharsets.UTF_8));
            return null;
        }
        String pay = JSONObject.quote(new JSONObject().put("order_id", request.param("order_id"))
                .put("product_id", request.param("product_id")).toString());
        return "<html><body><p>Order " + request.param("order_id") + ": " + request.param("product_id") + "</p>"
                + "<button onclick='Morefun.onCallGooglePay(" + pay + ")'>Google Play</button>"
                + "<button onclick=\"Morefun.onClose('close')\">Close</button></body></html>";
    }

    private String googlePlayNotify(Request request) throws Exception {
        Order order = orders.get(request.param("order_id"));
        String product = new JSONObject(request.param("originalJson").isEmpty() ? "{}" : request.param("originalJson")).optString("productId");
        // For example, an order that createOrder made for product p1 is paid only by a notice
        // whose originalJson has productId p1, and only once; a second notice answers fail.
        String expected = order == null ? null : order.productId != null ? order.productId : request.param("product_id");
        if (order == null || order.paid || !product.equals(expected)) {
            return "fail";
        }
        order.paid = true;
        return "ok";
    }

    /** True once the order was paid through the Google Play notify URL. */
    public synchronized boolean isPaid(String orderId) {
        Order order = orders.get(orderId);
        return order != null && order.paid;
    }

    // ---- the game's URLs

    private String picture(Request request) throws Exception {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        // The colour comes from the path's hash, so one friend's picture is always the same plain
        // 32 by 32 square; no real photo is served.
        graphics.setColor(new Color(request.exchange.getRequestURI().getPath().hashCode() & 0xFFFFFF));
        graphics.fillRect(0, 0, 32, 32);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        reply(request.exchange, 200, "image/png", png.toByteArray());
        return null;
    }

    private String invite(Request request) throws Exception {
        // Every parameter is kept as sent, with no signature or field check.
        invites.add(new HashMap<>(request.params));
        return answer("success", "Invite recorded", null);
    }
}
